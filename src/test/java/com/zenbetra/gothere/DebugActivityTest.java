/*
 * Robolectric tests for the debug screen, which is reached through the main screen's menu once the
 * application is flagged debuggable. Each test opens the screen the way a user does and finds a
 * command row by its name text. It then checks what that row's checkbox or button writes to
 * default preferences, the places provider, dialogs or toasts. Answers to prompts are typed into
 * the latest alert dialog's text field and confirmed with its OK button.
 */
package com.zenbetra.gothere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenbetra.gothere.db.PlacesContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
    private SharedPreferences prefs;

    @Before
    public void debugBuild() {
        // Set before each test so that the debug menu item, which open() asserts is visible, can
        // be reached.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The debug screen, opened from the main screen's menu as a debug build shows it. */
    private DebugActivity open() {
        MainActivity m = Robolectric.setupActivity(MainActivity.class);
        assertTrue(T.menu(m).findItem(R.id.action_debug).isVisible());
        shadowOf(m).clickMenuItem(R.id.action_debug);
        // The intent that the menu click started is replayed into a real DebugActivity, because
        // Robolectric records started activities without launching them.
        return Robolectric.buildActivity(DebugActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
    }

    private static View item(DebugActivity d, String name) {
        // Rows are matched on the text of their name view, and the first row whose texts contain
        // the given string is returned; if none matches, the test fails with the name as its
        // message.
        ViewGroup content = (ViewGroup) d.findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (T.texts(content.getChildAt(i), R.id.name).contains(name)) return content.getChildAt(i);
        throw new AssertionError(name);
    }

    private static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        T.idle(() -> !d.isShowing());
    }

    @Test
    public void checkboxesAndButtonsDoTheirCommands() {
        // PURCHASED and TRIALEXP are the keys the DEBUG_REGIS button must remove, while KEEP
        // checks that other keys are left alone.
        prefs.edit().putBoolean("PURCHASED", true).putLong("TRIALEXP", 5).putString("KEEP", "x").commit();
        DebugActivity d = open();
        item(d, "DEBUG_ADD").findViewById(R.id.checkbox).performClick();
        item(d, "DEBUG_GO").findViewById(R.id.checkbox).performClick();
        assertTrue(prefs.getBoolean("DEBUG_ADD", false) && prefs.getBoolean("DEBUG_GO", false));
        item(d, "DEBUG_REGIS").findViewById(R.id.button).performClick();
        assertFalse(prefs.contains("PURCHASED") || prefs.contains("TRIALEXP"));
        assertTrue(prefs.contains("KEEP"));
        item(d, "DEBUG_POPULATE").findViewById(R.id.button).performClick();
        // Expects the provider to start empty in each test, so a count of 1 means DEBUG_POPULATE
        // added exactly one place.
        assertEquals(1, d.getContentResolver().query(PlacesContentProvider.CONTENT_URI, null, null, null, null).getCount());
        item(d, "FEEDBACK").findViewById(R.id.button).performClick();
        assertEquals("debug feedback", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void fileButtonsPickAndToast() {
        DebugActivity d = open();
        for (String name : new String[] {"SAVE_FILE", "OPEN_FILE"}) {
            item(d, name).findViewById(R.id.button).performClick();
            ShadowActivity.IntentForResult asked = shadowOf(d).getNextStartedActivityForResult();
            assertEquals(FilePickerActivity.class.getName(), asked.intent.getComponent().getClassName());
            // Feeds back the picker's result with the chosen path in fpa.client.resultFile, and
            // the screen is expected to echo that path in a toast.
            shadowOf(d).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("fpa.client.resultFile", "/x/" + name));
            assertEquals("the file is /x/" + name, T.toast());
        }
        // another request's result without extras lists none
        d.onActivityResult(1, Activity.RESULT_OK, new Intent());
        // An unrelated request code with an empty intent is expected to show a dialog whose
        // message is empty, because there are no extras to list.
        assertEquals("", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void loggerAndSetterCommands() {
        DebugActivity d = open();
        Commands.debug_logger(d);
        // An unknown logger setting is expected to be refused with the nope string; off is then
        // given as an accepted value.
        answer("bogus");
        assertEquals(d.getString(R.string.nope), T.toast());
        Commands.debug_logger(d);
        answer("off");

        Commands.debug_setter(d);
        answer("SECONDS_X");
        // Entering only a key makes the setter prompt again, prefilled with ?:, and the follow-up
        // answer I:7 is stored as the integer 7 under that key.
        assertEquals("?:", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        answer("I:7");
        assertEquals(7, prefs.getInt("SECONDS_X", 0));
        assertEquals("SECONDS_X: 7", T.toast());
    }
}
