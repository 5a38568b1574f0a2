/*
 * Builds a debug screen at run time, with one inflated row per addItem call. A row shows a
 * checkbox tied to a boolean preference, a text field with a save button tied to a string
 * preference, or a command button. A command button lowercases its row name and calls the Commands
 * method of that name by reflection. It passes this activity and, when the row has a Setup, the
 * Bundle that Setup returns. File commands start the picker with one of this class's two request
 * codes, and onActivityResult reports the result. Results with any other code show an alert
 * listing the returned extras.
 */
package com.zenbetra.gothere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Debugging activity.
 */
@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal"})
public class DebugActivity extends MyActivity implements View.OnClickListener, FilePickerActivity.Client {
    // request codes
    private static final int CODE_PICKER_OPEN = 7776;
    // The two picker codes must differ so onActivityResult can tell an open result from a save
    // result.
    private static final int CODE_PICKER_SAVE = 7777;

    /** Preferences shared with other pieces of the application. */
    private SharedPreferences mPrefs;

    /** Title text. */
    private TextView titleText;

    /** Debugging value panel. */
    private LinearLayout contentPanel;

    /**
     * Constructs an instance of the class.
     */
    public DebugActivity() {
        super(R.layout.activity_debug);
    }

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);

        Util.init(this);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        titleText = (TextView)findViewById(R.id.title);
        contentPanel = (LinearLayout)findViewById(R.id.content);

        showDebug();
    }

    /** Constructs the debugging panel. */
    private void showDebug() {
        titleText.setText(R.string.title_debug);

        // The name is the preference key for checkbox rows. For button rows, lowercased, it is the
        // Commands method name, so DEBUG_REGIS runs debug_regis and SAVE_FILE runs save_file with
        // the Bundle from its Setup.
        addItem("DEBUG_ADD", "checkbox");
        addItem("DEBUG_GO", "checkbox");
        addItem("DEBUG_REGIS", "button");
        addItem("DEBUG_POPULATE", "button");
        addItem("SAVE_FILE", "button", new Setup() {
            public Bundle setup() {
                // TYPE, REQUEST_CODE and the other extra keys are inherited from
                // FilePickerActivity.Client, which this activity implements.
                Bundle extras = setupPicker();
                extras.putString(TYPE, TYPE_SAVE);
                extras.putInt(REQUEST_CODE, CODE_PICKER_SAVE);
                return extras;
            }
        });
        addItem("OPEN_FILE", "button", new Setup() {
            public Bundle setup() {
                Bundle extras = setupPicker();
                extras.putString(TYPE, TYPE_OPEN);
                extras.putInt(REQUEST_CODE, CODE_PICKER_OPEN);
                return extras;
            }
        });
        addItem("FEEDBACK", "button");
    }

    /**
     * Create a generic set of prompt management extras.
     *
     * @return The bundle of extras.
     */
    @SuppressWarnings("WeakerAccess")
    public Bundle setupPicker() {
        Bundle extras = new Bundle();
        // Holds the shared picker defaults: start directory, STICKY set and the .txt extension.
        // Each caller then adds the type and request code.
        extras.putString(INITIAL_DIR, Util.getExtFileDir().getPath());
        extras.putBoolean(STICKY, true);
        extras.putString(EXTENSION, ".txt");
        return extras;
    }

    /** Interface for classes that can do early setup. */
    public interface Setup {
        /**
         * After obtaining configuration, do some basic setup.
         * @return A bundle containing information to pass to the activity. Can be <code>null</code> if it doesn't need a bundle.
         */
        Bundle setup();
    }

    /**
     * Construct an instance of a debugging preference.
     *
     * @param prefName The preference name.
     * @param prefType One of the values described.
     */
    private void addItem(final String prefName, final String prefType) {
        addItem(prefName, prefType, null);
    }

    /**
     * Construct an instance of a debugging preference.
     *
     * @param prefName The preference name.
     * @param prefType One of the values described.
     * @param setup Optionally, a class for setting things up before the command runs.
     */
    @SuppressWarnings("WeakerAccess")
    private void addItem(final String prefName, final String prefType, final Setup setup) {
        // The row is inflated with no parent and is attached only by the addView call below.
        View itemView = getLayoutInflater().inflate(R.layout.item_debug, null);

        final TextView nameText = (TextView) itemView.findViewById(R.id.name);
        final CheckBox checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
        final EditText edittext = (EditText) itemView.findViewById(R.id.edittext);
        final Button button = (Button) itemView.findViewById(R.id.button);

        nameText.setText(prefName);
        //noinspection ConstantConditions
        switch (prefType) {
            case "checkbox":
                // Clearing the listener first keeps the initial check from writing the preference
                // back. The real listener is attached after the switch.
                checkbox.setOnCheckedChangeListener(null);
                checkbox.setChecked(mPrefs.getBoolean(prefName, false));

                checkbox.setVisibility(View.VISIBLE);
                edittext.setVisibility(View.GONE);
                button.setVisibility(View.GONE);
                break;
            case "text":
                // A missing key gives null, which the text field shows as empty.
                edittext.setText(mPrefs.getString(prefName, null));

                checkbox.setVisibility(View.GONE);
                edittext.setVisibility(View.VISIBLE);
                button.setVisibility(View.VISIBLE);
                break;
            case "button":
                button.setText(prefName);

                checkbox.setVisibility(View.GONE);
                edittext.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
                break;
        }
        contentPanel.addView(itemView);

        // Both listeners are attached for every row type, but only the visible control can fire.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mPrefs.edit().putBoolean(prefName, checkbox.isChecked()).apply();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text rows only save the typed string and never reach the command lookup.
                if (prefType.equals("text")) {
                    mPrefs.edit().putString(prefName, edittext.getText().toString()).apply();
                    return;
                }

                Bundle extras = null;
                if (setup != null) {
                    extras = setup.setup();
                }

                // the command is the Commands method named after the lower-cased item name
                String cmd = prefName.toLowerCase(Locale.ROOT);
                try {
                    // A null Bundle, from no Setup or from a Setup that returns null, picks the
                    // one-argument overload. Otherwise the (Context, Bundle) overload is used. For
                    // example, OPEN_FILE calls open_file(this, extras) and DEBUG_POPULATE calls
                    // debug_populate(this). invoke gets null as its target because the methods are
                    // static.
                    if (extras == null) {
                        Class<Commands> c = Commands.class;
                        Class<?>[] params = new Class<?>[]{Context.class};
                        Method method = c.getMethod(cmd, params);
                        method.invoke(null, DebugActivity.this);
                    } else {
                        Class<Commands> c = Commands.class;
                        Class<?>[] params = new Class<?>[]{Context.class, Bundle.class};
                        Method method = c.getMethod(cmd, params);
                        method.invoke(null, DebugActivity.this, extras);
                    }
                } catch (Exception e) {
                    Util.log(e);
                    Util.toast(DebugActivity.this, Util.getMessage(e));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int reqCode, int result, Intent data) {
        //noinspection ConstantConditions
        switch (reqCode) {
            case CODE_PICKER_OPEN:
                // Any result other than RESULT_OK is reported as cancelled. The picker returns the
                // chosen file as a string under RESULT_FILE.
                if (result == Activity.RESULT_OK) {
                    String fileNameUri = data.getStringExtra(RESULT_FILE);
                    Util.toast(this, "the file is %s", fileNameUri);
                } else {
                    Util.toast(this, "cancelled");
                }
                break;
            case CODE_PICKER_SAVE:
                if (result == Activity.RESULT_OK) {
                    String fileNameUri = data.getStringExtra(RESULT_FILE);
                    Util.toast(this, "the file is %s", fileNameUri);
                } else {
                    Util.toast(this, "cancelled");
                }
                break;
            default:
                StringBuilder sb = new StringBuilder();
                Throwable err;
                // A missing intent becomes its own error. Otherwise each extra is listed on its
                // own line as key->value.
                if (data == null) {
                    String msg = "No intent returned";
                    sb.append(msg);
                    err = new Exception(msg);
                } else {
                    Bundle extras = data.getExtras();
                    if (extras == null) extras = new Bundle();
                    for (String key : extras.keySet()) {
                        if (sb.length() > 0) sb.append("\n");
                        sb.append(key).append("->").append(extras.get(key));
                    }
                    // The ERROR extra, when present, is the throwable shown with the alert. When
                    // it is absent, the alert gets null.
                    err = (Throwable)extras.get(ERROR);
                }

                Util.showAlert(this, sb.toString(), err);
        }
    }
}
