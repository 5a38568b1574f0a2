package com.zenbetra.gothere;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Simple confirmation prompt. */
public class ConfirmDialog {
    /** Click handler for the dialog. */
    public interface ConfirmDialogListener {
        /** Client is responsible for initiating the action. */
        void action();

        /** Client called if the cancel button is clicked. */
        void cancel();
    }

    /**
     * Pop up a confirmation dialog.
     *
     * @param context The context.
     * @param message The question to ask.
     * @param title The title of the dialog.
     * @param positive The text for the positive button.
     * @param negative The text for the negative button.
     * @param listener Click handler for the dialog.
     */
    public static void confirmDialog(final Context context,
                              int message,
                              int title,
                              int positive,
                              int negative,
                              final ConfirmDialogListener listener) {
        // Only the message id is resolved here; the title and button labels stay resource ids.
        confirmDialog(context, context.getString(message), title, positive, negative, listener);
    }

    /**
     * Pop up a confirmation dialog.
     *
     * @param context The context.
     * @param message The question to ask.
     * @param title The title of the dialog.
     * @param positive The text for the positive button.
     * @param negative The text for the negative button.
     * @param listener Click handler for the dialog.
     */
    public static void confirmDialog(final Context context,
                              String message,
                              int title,
                              int positive,
                              int negative,
                              final ConfirmDialogListener listener) {
        // show() returns at once. The listener is called later, on the main thread, when a button
        // is clicked.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        //noinspection ResourceType
        builder.setTitle(title);
        builder.setMessage(message);

        DialogInterface.OnClickListener onAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The listener is called without a null check, so it must not be null. AlertDialog
                // dismisses itself after either button.
                listener.action();
            }
        };

        DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                listener.cancel();
            }
        };

        //noinspection ResourceType
        builder.setPositiveButton(positive, onAction);
        //noinspection ResourceType
        builder.setNegativeButton(negative, onCancel);
        builder.show();
    }
}
