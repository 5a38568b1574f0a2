package com.zenbetra.gothere;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/** Simple one-field text prompt. */
public class PromptDialog {
    /** Click handler for the dialog. */
    public interface PromptDialogListener {
        /** Client is responsible for acting on the entered value. */
        void action(String value);

        /** Client called if the cancel button is clicked. */
        void cancel();
    }

    /**
     * Pop up a prompt dialog.
     *
     * @param context The context.
     * @param title The title of the dialog.
     * @param inputType The input type of the text field.
     * @param value The initial text of the field.
     * @param listener Click handler for the dialog.
     */
    public static void promptDialog(final Context context,
                             int title,
                             int inputType,
                             String value,
                             final PromptDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        //noinspection ResourceType
        builder.setTitle(title);

        final EditText input = new EditText(context);
        input.setInputType(inputType);
        input.setText(value);
        builder.setView(input);

        DialogInterface.OnClickListener onAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                listener.action(input.getText().toString());
            }
        };

        DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                listener.cancel();
            }
        };

        builder.setPositiveButton(android.R.string.ok, onAction);
        builder.setNegativeButton(android.R.string.cancel, onCancel);
        builder.show();
    }
}
