/*
 * Exercises PlaceActivity, the screen that creates or edits one place, through its save, remove,
 * address-check and current-location buttons, and checks the outcome in the places provider. Each
 * test runs with the billing stub set to purchased and resets it afterwards. start keeps the
 * latest ActivityController in ctl so a test can drive lifecycle steps such as pause. Passing an
 * item URI under the vnd.android.cursor.item/place extra opens that place for editing, and null
 * opens an empty form.
 */
package com.zenbetra.gothere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenbetra.gothere.db.PlacesContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StoreBilling;

@RunWith(RobolectricTestRunner.class)
public class PlaceActivityTest {
    /**
     * Each start replaces it, so lifecycle calls reach only the most recently started activity.
     */
    private ActivityController<PlaceActivity> ctl;

    @Before
    public void paid() {
        StoreBilling.setPurchased(true);
    }

    @After
    public void unpaid() {
        StoreBilling.setPurchased(false);
    }

    private PlaceActivity start(Uri edit) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlaceActivity.class);
        if (edit != null) i.putExtra("vnd.android.cursor.item/place", edit);
        ctl = Robolectric.buildActivity(PlaceActivity.class, i).setup();
        PlaceActivity a = ctl.get();
        // Buttons are not clicked until the purchase check has answered and the here button has
        // become clickable.
        T.idle(() -> a.isPurchased() && a.findViewById(R.id.place_here).isClickable());
        return a;
    }

    private static String text(PlaceActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void type(PlaceActivity a, int id, String text) {
        EditText e = (EditText) a.findViewById(id);
        // Focus is requested first so the field counts as the one being edited; the here test
        // relies on which field had focus.
        e.requestFocus();
        e.setText(text);
    }

    private static Cursor rows() {
        // Ordering by _id puts the first inserted place first.
        return RuntimeEnvironment.getApplication().getContentResolver().query(PlacesContentProvider.CONTENT_URI,
                new String[] {"name", "address", "latlon"}, null, null, "_id");
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void saveInsertsThenUpdates() {
        PlaceActivity a = start(null);
        type(a, R.id.place_name, "Home");
        type(a, R.id.place_address, "10 Main St");
        a.findViewById(R.id.place_add).performClick();
        // A successful save of a new place finishes the activity and leaves exactly one row.
        assertTrue(a.isFinishing());
        Cursor c = rows();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Home", c.getString(0));

        // The table starts empty in each test, so the first insert gets _id 1.
        Uri uri = PlacesContentProvider.getItemUri(1);
        ContentValues ord = new ContentValues();
        ord.put("ord", 3);
        // ord is changed outside the activity so the final check sees a value the activity never
        // set itself.
        RuntimeEnvironment.getApplication().getContentResolver().update(uri, ord, null, null);
        PlaceActivity b = start(uri);
        assertEquals("10 Main St", text(b, R.id.place_address));
        type(b, R.id.place_address, "12 Main St");
        b.findViewById(R.id.place_add).performClick();
        c = rows();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("12 Main St", c.getString(1));
        c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {"ord"}, null, null, null);
        c.moveToFirst();
        assertEquals(3, c.getInt(0)); // an edit keeps the place's order
    }

    @Test
    public void saveRules() {
        PlaceActivity a = start(null);
        type(a, R.id.place_address, "5 Elm Street");
        a.findViewById(R.id.place_add).performClick();
        assertFalse(text(a, R.id.place_name).isEmpty()); // blank name took the date

        PlaceActivity b = start(null);
        type(b, R.id.place_name, "Nowhere");
        b.findViewById(R.id.place_add).performClick();
        // A missing address raises an alert and keeps the activity open.
        assertEquals(b.getString(R.string.addr_empty), alert());
        assertFalse(b.isFinishing());

        T.place("Home", "1 Main St", null, 1, 1);
        PlaceActivity c = start(null);
        type(c, R.id.place_name, "Home");
        type(c, R.id.place_address, "2 Main St");
        c.findViewById(R.id.place_add).performClick();
        // A new place that uses an existing name is refused with place_exists.
        assertEquals(c.getString(R.string.place_exists), alert());

        Uri work = T.place("Work", "3 Main St", null, 2, 1);
        PlaceActivity d = start(work);
        type(d, R.id.place_name, "Home");
        d.findViewById(R.id.place_add).performClick();
        // Renaming Work to the taken name Home is refused with place_exists2, and the name field
        // goes back to Work.
        assertEquals(d.getString(R.string.place_exists2), alert());
        assertEquals("Work", text(d, R.id.place_name));
    }

    @Test
    public void removeDeletesAndLeavingSaves() {
        Uri home = T.place("Home", "1 Main St", null, 1, 1);
        PlaceActivity a = start(home);
        a.findViewById(R.id.place_remove).performClick();
        assertEquals(0, rows().getCount());

        PlaceActivity b = start(null);
        type(b, R.id.place_name, "Gym");
        type(b, R.id.place_address, "9 Oak Ave");
        // Pausing with filled fields stores the place without pressing add.
        ctl.pause();
        assertEquals(1, rows().getCount());
    }

    @Test
    public void checkAddressOffersMatches() {
        PlaceActivity a = start(null);
        type(a, R.id.place_address, "Harbor Port Willow");
        a.findViewById(R.id.place_check).performClick();
        Spinner s = (Spinner) a.findViewById(R.id.place_choose);
        T.idle(() -> s.getVisibility() == View.VISIBLE);
        // Four entries: a header with the match count 2, the typed text, then the two matches, so
        // position 3 is the second match.
        assertEquals(4, s.getCount());
        assertEquals(a.getString(R.string.address_count, 2), s.getItemAtPosition(0));
        assertEquals("Harbor Port Willow", s.getItemAtPosition(1));
        // the user picks the second match (Robolectric's spinner reports no view: hand it the adapter's)
        s.getOnItemSelectedListener().onItemSelected(s, s.getAdapter().getView(3, null, s), 3, 3);
        // Choosing a match hides the spinner and replaces the typed address with the full one.
        assertEquals(View.GONE, s.getVisibility());
        assertEquals("250 Harbor Avenue, Port Willow, WA 98101, USA", text(a, R.id.place_address));

        type(a, R.id.place_address, "Atlantis");
        a.findViewById(R.id.place_check).performClick();
        // An address with no match gives only a toast with the count 0.
        T.idle(() -> a.getString(R.string.address_count, 0).equals(T.toast()));
    }

    @Test
    public void hereFillsLastFixAndReverseAddress() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A last known fix exists before start, so here can fill the coordinates at once.
        shadowOf(lm).simulateLocation(fix(48.8566, 2.3522));
        PlaceActivity a = start(null);
        a.findViewById(R.id.place_address).requestFocus(); // the user was in the address field
        a.findViewById(R.id.place_here).performClick();
        // Coordinates appear as latitude, comma and space, then longitude; the address follows
        // later from the reverse lookup, and the coordinates stay unchanged.
        assertEquals("48.8566, 2.3522", text(a, R.id.place_latlon));
        T.idle(() -> text(a, R.id.place_address).equals("14 Rue des Orchards, 75004 Paris, France"));
        assertEquals("48.8566, 2.3522", text(a, R.id.place_latlon));
    }

    @Test
    public void hereRequestsFreshFixAndCancels() {
        PlaceActivity a = start(null);
        a.findViewById(R.id.place_here).performClick();
        // With no fix available, here shows the wait view, and a second click cancels the request.
        assertEquals(View.VISIBLE, a.findViewById(R.id.place_wait).getVisibility());
        a.findViewById(R.id.place_here).performClick(); // cancel
        assertEquals(View.GONE, a.findViewById(R.id.place_wait).getVisibility());

        a.findViewById(R.id.place_here).performClick();
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // A fix arriving after a fresh request fills the coordinates and hides the wait view.
        shadowOf(lm).simulateLocation(fix(47.6062, -122.3321));
        T.idle(() -> text(a, R.id.place_latlon).equals("47.6062, -122.3321"));
        assertEquals(View.GONE, a.findViewById(R.id.place_wait).getVisibility());
    }

    static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
