/*
 * Robolectric tests that drive the settings, help, about and notices screens and the options menus
 * of the main, order and help screens through real activity lifecycles. Content that loads on
 * other threads, such as the privacy text and the notices asset, is awaited with T.idle, which
 * fails the test if its condition never holds. The help and menu checks read the view tree and
 * toolbar through T's helpers. Each test builds its own activities and shares no state with the
 * others.
 */
package com.zenbetra.gothere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings, help, about, notices and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * A missing id gives a NullPointerException, and a view that is not a TextView gives a
     * ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsSummariesFollowAndSecondsAreChecked() {
        Prefs p = Robolectric.setupActivity(Prefs.class);
        CheckBoxPreference auto = (CheckBoxPreference) p.findPreference("AUTOSTART");
        EditTextPreference secs = (EditTextPreference) p.findPreference("SECONDS");
        // The seconds summary follows the autostart box: it is summary0 while the box is off, and
        // the formatted summary with 15 once the box is checked.
        assertEquals(p.getString(R.string.prefs_autostartFalseSummary), auto.getSummary());
        assertEquals(p.getString(R.string.prefs_secondsSummary0), secs.getSummary());
        auto.setChecked(true);
        assertEquals(p.getString(R.string.prefs_autostartTrueSummary), auto.getSummary());
        assertEquals(p.getString(R.string.prefs_secondsSummary, 15), secs.getSummary());
        // what the dialog's OK asks before it stores the text
        assertTrue(secs.getOnPreferenceChangeListener().onPreferenceChange(secs, "5"));
        // "5" passes and "4" is refused with an alert carrying the seconds5 text, so 5 is the
        // smallest count accepted.
        assertFalse(secs.getOnPreferenceChangeListener().onPreferenceChange(secs, "4"));
        assertEquals(p.getString(R.string.seconds5), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Text that is not a number is refused too; no dialog is checked for this case.
        assertFalse(secs.getOnPreferenceChangeListener().onPreferenceChange(secs, "soon"));
    }

    @Test
    public void helpOpensOneTopicAtATimeAndKeepsIt() {
        ActivityController<HelpActivity> c = Robolectric.buildActivity(HelpActivity.class).setup();
        HelpActivity h = c.get();
        assertTrue(T.openTopics(h).isEmpty());
        android.view.ViewGroup content = (android.view.ViewGroup) h.findViewById(R.id.content);
        // Opening the title of child 1 and then the disclosure of child 4 leaves only child 4's
        // topic open, so opening a topic closes the one before it.
        content.getChildAt(1).findViewById(R.id.title).performClick();
        content.getChildAt(4).findViewById(R.id.disclosure).performClick();
        assertEquals(Arrays.asList(h.getString(R.string.help_settings)), T.openTopics(h));
        // The open topic survives recreation, so it must be kept in the saved state.
        h = c.recreate().get();
        assertEquals(Arrays.asList(h.getString(R.string.help_settings)), T.openTopics(h));
        ((android.view.ViewGroup) h.findViewById(R.id.content)).getChildAt(4).findViewById(R.id.content).performClick();
        assertTrue(T.openTopics(h).isEmpty());
    }

    @Test
    public void aboutShowsVersionHistoryAndPrivacy() {
        AboutActivity a = Robolectric.setupActivity(AboutActivity.class);
        // These texts are fixed by the app's resources and build values, so a version bump must
        // update them.
        assertEquals("Version 100 (1.0.0)", text(a, R.id.txt_version));
        assertEquals("Release version of Go There", text(a, R.id.txt_phase));
        assertEquals("Versions:\n  - 1.0.0: first release", text(a, R.id.txt_history));
        // The privacy text arrives asynchronously; only the part before "\n\nAddresses" is
        // compared.
        T.idle(() -> text(a, R.id.txt_privacy).length() > 0);
        assertEquals("Privacy policy\n\nGo There keeps your places on your device only.", text(a, R.id.txt_privacy).split("\n\nAddresses")[0]);
        a.findViewById(R.id.btn_feedback).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees a newer start.
        assertEquals(FeedbackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutCancelShowsWhereThePolicyIs() {
        // Only create runs, so the load is still pending and cancelling its progress dialog
        // replaces the privacy text with the cancel message naming the policy URL.
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).create().get();
        a.progress.cancel();
        String where = a.getString(R.string.title_privacy_cancel, a.getString(R.string.privacy_url));
        T.idle(() -> text(a, R.id.txt_privacy).equals(where));
    }

    @Test
    public void noticesShowTheAsset() {
        ActivityController<NoticesActivity> c = Robolectric.buildActivity(NoticesActivity.class).setup();
        NoticesActivity n = c.get();
        // The notices asset is read asynchronously, so the test waits for its opening words.
        T.idle(() -> text(n, R.id.txtNotices).startsWith("Go There uses these open source libraries"));
        android.os.Bundle saved = new android.os.Bundle();
        c.saveInstanceState(saved); // as on rotation: the views' state is kept too
        assertTrue(saved.containsKey("android:viewHierarchyState"));
    }

    @Test
    public void optionsMenuPerScreen() {
        MainActivity m = Robolectric.setupActivity(MainActivity.class);
        // Waiting for txt_purch ensures the main screen has finished starting before its menu is
        // read.
        T.idle(() -> m.findViewById(R.id.txt_purch).getVisibility() == View.VISIBLE);
        Menu menu = T.menu(m);
        assertTrue(menu.findItem(R.id.action_add).isEnabled()); // empty: one place is free
        // With no places, ordering is disabled, and export and debug stay hidden on the main
        // screen.
        assertFalse(menu.findItem(R.id.action_order).isEnabled());
        assertFalse(menu.findItem(R.id.action_export).isVisible());
        assertFalse(menu.findItem(R.id.action_debug).isVisible());
        int[] items = {R.id.action_add, R.id.action_settings, R.id.action_notices, R.id.action_help, R.id.action_about};
        Class<?>[] screens = {PlaceActivity.class, Prefs.class, NoticesActivity.class, HelpActivity.class, AboutActivity.class};
        // items and screens pair by index; each click must start exactly the matching activity.
        for (int i = 0; i < items.length; i++) {
            shadowOf(m).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        }
        assertFalse(m.isFinishing());

        OrderActivity o = Robolectric.setupActivity(OrderActivity.class);
        menu = T.menu(o);
        assertTrue(menu.findItem(R.id.action_export).isVisible());
        // On the order screen itself, the order item is disabled but export shows.
        assertFalse(menu.findItem(R.id.action_order).isEnabled());
        assertTrue(menu.findItem(R.id.action_add).isEnabled());

        HelpActivity h = Robolectric.setupActivity(HelpActivity.class);
        // The item for the current screen is disabled, and picking another screen from help
        // finishes help.
        assertFalse(T.menu(h).findItem(R.id.action_help).isEnabled());
        shadowOf(h).clickMenuItem(R.id.action_about);
        assertTrue(h.isFinishing());
    }
}
