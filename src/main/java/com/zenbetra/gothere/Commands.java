/*
 * Static debugging commands run from the debug screen. Each takes a Context, and the two file
 * commands also take a Bundle of picker extras. The debug screen finds them by reflection on their
 * lowercase names. The logger and preference commands prompt through PromptDialog and act only in
 * the listener callbacks, after the user confirms. The other commands edit the default shared
 * preferences, insert a random place through the places provider, start the file picker for a
 * result, or show a test alert.
 */
package com.zenbetra.gothere;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;

import com.zenbetra.gothere.db.PlacesContentProvider;

import java.util.Map;

/** Commands. */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Commands {
    /**
     * Toggle a logging flag.
     *
     * @param context The context.
     */
    public static void debug_logger(final Context context) {
        // Input that is only whitespace counts as no input. A false return from Util.logger,
        // meaning the name was not accepted, gives a short toast.
        PromptDialog.promptDialog(context, R.string.prompt_logger, InputType.TYPE_CLASS_TEXT, "", new PromptDialog.PromptDialogListener() {
            @Override
            public void action(String name) {
                if (null != name) {
                    name = name.trim();
                    if (0 == name.length()) name = null;
                }
                if (null != name) {
                    boolean ok = Util.logger(name);
                    if (!ok) {
                        Util.toast(context, R.string.nope);
                    }
                }
            }

            @Override
            public void cancel() {
            }
        });
    }

    /**
     * Show and set a preference.
     *
     * @param context The context.
     */
    public static void debug_setter(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Two prompts run in a row. The first asks for a preference key. The second shows that
        // key's current value as type letter, colon, value, and takes the new value in the same
        // form.
        PromptDialog.promptDialog(context, R.string.prompt_name, InputType.TYPE_CLASS_TEXT, "", new PromptDialog.PromptDialogListener() {
            @Override
            public void action(String name) {
                if (null != name) {
                    name = name.trim();
                    if (0 == name.length()) name = null;
                }
                if (null != name) {
                    final String name_ = name;
                    Map<String, ?> prefsAll = prefs.getAll();
                    Object obj = prefsAll.get(name);
                    StringBuilder sb = new StringBuilder();
                    // The type letter is the first letter of the stored object's class simple
                    // name. An Integer 5 shows as I:5, a Boolean true as B:true and a String x as
                    // S:x. A missing key shows as ?:.
                    if (null == obj) sb.append("?:");
                    else {
                        String clazz = obj.getClass().getSimpleName();
                        sb.append(clazz.substring(0, 1));
                        sb.append(":");
                        sb.append(obj.toString());
                    }
                    PromptDialog.promptDialog(context, R.string.prompt_value, InputType.TYPE_CLASS_TEXT, sb.toString(), new PromptDialog.PromptDialogListener() {
                        @Override
                        public void action(String val) {
                            if (null != val) {
                                val = val.trim();
                                if (0 == val.length()) val = null;
                            }
                            if (null != val) {
                                // Only the first colon splits, so S:a:b stores the string a:b, and
                                // input with no colon does nothing. Only the whole input was
                                // trimmed, so I: 5 keeps a leading space, which Integer.parseInt
                                // rejects.
                                String[] parse = val.split(":", 2);
                                if (2 == parse.length) {
                                    String type = parse[0];
                                    val = parse[1];

                                    SharedPreferences.Editor edit = prefs.edit();
                                    // noinspection ConstantConditions
                                    try {
                                        switch (type) {
                                            case "I":
                                                // A parse error for I, L or F is toasted, and
                                                // nothing is stored.
                                                int ival = Integer.parseInt(val);
                                                edit.putInt(name_, ival);
                                                break;
                                            case "L":
                                                long lval = Long.parseLong(val);
                                                edit.putLong(name_, lval);
                                                break;
                                            case "F":
                                                float fval = Float.parseFloat(val);
                                                edit.putFloat(name_, fval);
                                                break;
                                            case "B":
                                                // Boolean.parseBoolean never throws: true in any
                                                // letter case gives true, and anything else gives
                                                // false.
                                                boolean bval = Boolean.parseBoolean(val);
                                                edit.putBoolean(name_, bval);
                                                break;
                                            case "S":
                                                edit.putString(name_, val);
                                                break;
                                            default:
                                                Util.toast(context, R.string.nope);
                                                break;
                                        }
                                    } catch (NumberFormatException e) {
                                        Util.toast(context, Util.getMessage(e));
                                        return;
                                    }
                                    // apply writes asynchronously. The toast echoes the key and
                                    // the value text after the type letter.
                                    edit.apply();

                                    Util.toast(context, name_ + ": " + val);
                                }
                            }
                        }

                        @Override
                        public void cancel() {
                        }
                    });

                }
            }

            @Override
            public void cancel() {
            }
        });
    }

    /**
     * Delete registration.
     *
     * @param context The context.
     */
    public static void debug_regis(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Removes the two purchase keys and the trial key. Removing a key that is absent changes
        // nothing, so this can be run again.
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("PURCHASED_OVR");
        edit.remove("PURCHASED");
        edit.remove("TRIALEXP");
        edit.apply();
    }

    /**
     * Add a random database entry.
     *
     * @param context The context.
     */
    public static void debug_populate(final Context context) {
        // Each call adds one row: a random capitalized word as name, a random address, and shown
        // set to 1.
        String placeName = Util.capitalize(Randomness.getWord());
        String placeAddress = Randomness.getAddress();

        ContentValues cv = new ContentValues();
        cv.put("name", placeName);
        cv.put("address", placeAddress);
        cv.put("shown", 1);

        context.getContentResolver().insert(PlacesContentProvider.CONTENT_URI, cv);
    }

    /**
     * Save a file.
     *
     * @param context The context.
     */
    public static void save_file(final Context context, Bundle extras) {
        // startActivityForResult needs an Activity, so any other context only gets a toast.
        if (!(context instanceof Activity)) {
            Util.toast(context, "Internal error");
            return;
        }
        Activity activity = (Activity)context;

        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtras(extras);

        // The request code comes from the extras under REQUEST_CODE, or 0 if it is absent. The
        // picker result is delivered to this activity's onActivityResult with that code.
        int reqCode = extras.getInt(FilePickerActivity.Client.REQUEST_CODE);
        activity.startActivityForResult(intent, reqCode);
    }

    /**
     * Open a file.
     *
     * @param context The context.
     */
    public static void open_file(final Context context, Bundle extras) {
        // Same steps as save_file. Only the caller's extras differ, carrying the open type and the
        // open request code.
        if (!(context instanceof Activity)) {
            Util.toast(context, "Internal error");
            return;
        }
        Activity activity = (Activity)context;

        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtras(extras);

        int reqCode = extras.getInt(FilePickerActivity.Client.REQUEST_CODE);
        activity.startActivityForResult(intent, reqCode);
    }

    /**
     * For debugging the feedback dialog.
     *
     * @param context The context.
     */
    public static void feedback(final Context context) {
        // The exception exists only to give the alert something to report.
        Exception ex = new Exception("debug feedback");
        Util.showAlert(context, "debug feedback", ex);
    }
}
