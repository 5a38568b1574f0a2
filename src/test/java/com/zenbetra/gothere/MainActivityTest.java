/*
 * Robolectric tests for the main screen's grid of places, from a launch with no places to taps
 * that start navigation. The StoreBilling stub reports a purchase before each test and is reset
 * after it. start() expects the wait view to be gone and the activity's purchase state to equal
 * the stub's. The checks cover row layout in portrait and landscape, navigation URIs built from an
 * address or lat/lon, the debug and autostart paths, and the context menu's edit, hide, delete and
 * premium-only items.
 */
package com.zenbetra.gothere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenbetra.gothere.db.PlacesContentProvider;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StoreBilling;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void paid() {
        // Most tests need the purchased state; a test that needs the free state switches it
        // itself, and unpaid resets it so it does not carry into the next test.
        StoreBilling.setPurchased(true);
    }

    @After
    public void unpaid() {
        StoreBilling.setPurchased(false);
    }

    private MainActivity start() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // Both conditions matter: the premium-only menu checks depend on the activity agreeing
        // with the stub about the purchase, not just on the places having loaded.
        T.idle(() -> a.findViewById(R.id.wait).getVisibility() == View.GONE && a.isPurchased() == StoreBilling.isPurchased(null));
        return a;
    }

    private static View find(View v, String name) {
        // Grid cells carry their Data as the view tag, so a depth-first walk finds a cell by place
        // name; the first match in child order is returned, or null if none matches.
        if (v.getTag() instanceof Data && ((Data) v.getTag()).getName().equals(name)) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), name);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void launcherStartsOnEmptyView() {
        // Checks that the manifest's launcher entry points at MainActivity, then starts the
        // activity from that same intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zenbetra.gothere");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        T.idle(() -> a.findViewById(R.id.wait).getVisibility() == View.GONE);
        // With no places, the empty view shows and the panel stays hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.panel).getVisibility());
    }

    @Test
    public void gridRowsFollowCountAndSkipHidden() {
        // Eight places in order 1 to 8, with P3 given 0 as its last argument, so only seven are
        // expected on the grid.
        for (int i = 1; i <= 8; i++) T.place("P" + i, "addr " + i, null, i, i == 3 ? 0 : 1);
        MainActivity a = start();
        LinearLayout panel = (LinearLayout) a.findViewById(R.id.panel);
        assertEquals(Arrays.asList("P1", "P2", "P4", "P5", "P6", "P7", "P8"), T.texts(panel, R.id.name));
        // 7 in portrait: a row of 1, then three rows of 2, with a space between rows
        assertEquals(4f, panel.getWeightSum(), 0);
        // Four rows plus three spacers make seven children and a weight sum of 4, one per row; the
        // lone first cell is expected directly, tagged with its Data rather than wrapped in a row.
        assertEquals(7, panel.getChildCount());
        assertTrue(panel.getChildAt(0).getTag() instanceof Data);
        assertEquals(2f, ((LinearLayout) panel.getChildAt(2)).getWeightSum(), 0);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void landscapeGridUsesThreeColumnsForFive() {
        for (int i = 1; i <= 5; i++) T.place("P" + i, "addr " + i, null, i, 1);
        LinearLayout panel = (LinearLayout) start().findViewById(R.id.panel);
        // a row of 2, a space, then a row of 3
        assertEquals(3, panel.getChildCount());
        // The shorter row comes first: five places in three columns split as 2 then 3, so children
        // 0 and 2 are rows and child 1 is the spacer.
        assertEquals(2f, ((LinearLayout) panel.getChildAt(0)).getWeightSum(), 0);
        assertEquals(3f, ((LinearLayout) panel.getChildAt(2)).getWeightSum(), 0);
    }

    @Test
    public void tapNavigatesWithAddressPlusJoined() {
        // The address has leading, trailing and doubled whitespace, a tab and a # sign; latlon is
        // also set, to show that the address takes precedence.
        T.place("Home", " 10  Main\tSt #2 ", "1.0,2.0", 1, 1);
        MainActivity a = start();
        T.tap(find(a.findViewById(R.id.panel), "Home"));
        Intent nav = shadowOf(a).getNextStartedActivity();
        // Each run of whitespace becomes one +, the leading and trailing runs included, and # is
        // percent-encoded as %23: " 10  Main\tSt #2 " gives "+10+Main+St+%232+".
        assertEquals("google.navigation:q=+10+Main+St+%232+", nav.getData().toString());
        // Navigation is aimed at one fixed maps package, and the main screen is expected to finish
        // after starting it.
        assertEquals("com.google.android.apps.maps", nav.getPackage());
        assertTrue(a.isFinishing());
    }

    @Test
    public void tapUsesLatlonOrAlertsWithoutData() {
        // Spot: made in the editor from "here", with the address cleared before saving
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location"))
                .simulateLocation(PlaceActivityTest.fix(47.6, -122.3));
        PlaceActivity p = Robolectric.setupActivity(PlaceActivity.class);
        // The here button is expected to become clickable once the simulated location fix is
        // available.
        T.idle(() -> p.findViewById(R.id.place_here).isClickable());
        p.findViewById(R.id.place_here).performClick();
        EditText address = (EditText) p.findViewById(R.id.place_address);
        // Using here fills the address from the fix, and clearing it leaves the saved place with
        // only its lat/lon.
        T.idle(() -> address.length() > 0);
        address.requestFocus();
        address.setText("");
        ((EditText) p.findViewById(R.id.place_name)).setText("Spot");
        p.findViewById(R.id.place_add).performClick();
        // A place with neither an address nor a lat/lon.
        T.place("Nothing", null, null, 2, 1);
        MainActivity a = start();
        T.tap(find(a.findViewById(R.id.panel), "Spot"));
        // Without an address, the lat/lon text is used as the query unchanged.
        assertEquals("google.navigation:q=47.6,-122.3", shadowOf(a).getNextStartedActivity().getData().toString());
        MainActivity b = start();
        T.tap(find(b.findViewById(R.id.panel), "Nothing"));
        // A tap on a place with no data must start nothing and show the no_data alert instead.
        assertNull(shadowOf(b).getNextStartedActivity());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.no_data), shadowOf(d).getMessage().toString());
    }

    @Test
    public void debugGoToastsInstead() {
        // The test sets the debuggable flag together with DEBUG_GO; with both set, a tap is
        // expected to toast the query instead of navigating.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("DEBUG_GO", true).commit();
        T.place("Home", "10 Main St", null, 1, 1);
        MainActivity a = start();
        T.tap(find(a.findViewById(R.id.panel), "Home"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // The toast shows the same encoding as the navigation query, with spaces turned into +.
        assertEquals("10+Main+St", T.toast());
    }

    @Test
    public void autostartCountsDownAndNavigates() {
        // SECONDS is stored as a string value, 5 here.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AUTOSTART", true).putString("SECONDS", "5").commit();
        // With two places, the autostart countdown is expected to name the first one, Work.
        T.place("Work", "1 Office Rd", null, 1, 1);
        T.place("Gym", "2 Gym Rd", null, 2, 1);
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pnl_autostart).getVisibility());
        T.idle(() -> T.texts(a.findViewById(R.id.pnl_autostart), R.id.txt_count).get(0).startsWith("Going to Work in"));
        Intent[] nav = new Intent[1];
        // The one-element array lets the lambda keep the started intent it finds.
        T.idle(() -> (nav[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals("google.navigation:q=1+Office+Rd", nav[0].getData().toString());
    }

    @Test
    public void stopCancelsAutostart() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AUTOSTART", true).putString("SECONDS", "5").commit();
        T.place("Work", "1 Office Rd", null, 1, 1);
        MainActivity a = start();
        // Stop is expected to hide the autostart panel at once.
        a.findViewById(R.id.btn_stop).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.pnl_autostart).getVisibility());
        for (int i = 0; i < 120; i++) T.idle(() -> true);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void contextMenuEditsHidesAndDeletes() {
        T.place("Home", "10 Main St", null, 1, 1);
        T.place("Work", "1 Office Rd", null, 2, 1);
        MainActivity a = start();
        T.contextItem(find(a.findViewById(R.id.panel), "Home"), a.getString(R.string.place_edit));
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent is expected to carry the place under the vnd.android.cursor.item/place
        // extra.
        assertNotNull(edit.getParcelableExtra("vnd.android.cursor.item/place"));

        T.contextItem(find(a.findViewById(R.id.panel), "Home"), a.getString(R.string.place_hide));
        // Hide keeps the row in the provider but takes Home off the grid.
        T.idle(() -> T.texts(a.findViewById(R.id.panel), R.id.name).equals(Arrays.asList("Work")));
        T.contextItem(find(a.findViewById(R.id.panel), "Work"), a.getString(R.string.place_delete));
        T.idle(() -> a.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        Cursor c = a.getContentResolver().query(PlacesContentProvider.CONTENT_URI, null, null, null, null);
        // Only Home remains, and column 5 of its row reads 0, the value the hide left.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(0, c.getInt(5));
    }

    @Test
    public void contextMenuAddAndOrderOnlyForPremium() {
        T.place("Home", "10 Main St", null, 1, 1);
        MainActivity a = start();
        // With the purchase, the Order item is expected to start OrderActivity.
        T.contextItem(find(a.findViewById(R.id.panel), "Home"), a.getString(R.string.place_order));
        assertEquals(OrderActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        StoreBilling.setPurchased(false);
        MainActivity b = start();
        // Without the purchase, the Add item is expected to start nothing.
        T.contextItem(find(b.findViewById(R.id.panel), "Home"), b.getString(R.string.place_add));
        assertNull(shadowOf(b).getNextStartedActivity());
    }
}
