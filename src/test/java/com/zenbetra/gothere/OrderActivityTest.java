/*
 * Drives OrderActivity under Robolectric against the places content provider. The list's up, down
 * and shown controls rewrite the stored order and visibility. A context menu starts PlaceActivity
 * or deletes, and the menu's export and import go through FilePickerActivity. The helpers follow
 * one flow: start waits for the list to match an expected row count, export and importOnly click a
 * menu item, and pick runs the picker that was asked for and feeds its result back. Only then are
 * toasts and files checked. names reads the provider directly, so assertions see stored state and
 * not only the screen.
 */
package com.zenbetra.gothere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenbetra.gothere.db.PlacesContentProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {
    private OrderActivity start(int rows) {
        OrderActivity a = Robolectric.setupActivity(OrderActivity.class);
        ListView list = (ListView) a.findViewById(R.id.places);
        // Both the adapter count and the laid-out child count must reach rows, because the tests
        // click child views by index and getChildAt returns null for a row that is not laid out.
        T.idle(() -> list.getCount() == rows && list.getChildCount() == rows);
        return a;
    }

    private static List<String> names(String order) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(PlacesContentProvider.CONTENT_URI, null, null, null, order);
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(c.getString(1) + (c.getInt(5) == 0 ? "-" : ""));
        return out;
    }

    private static View row(OrderActivity a, int i) {
        return ((ListView) a.findViewById(R.id.places)).getChildAt(i);
    }

    private static void three() {
        T.place("A", "1 Main St", null, 1, 1);
        T.place("B", "2 Main St", null, 2, 1);
        // Only C gets a latlon, 1.5,2.5, which is the value the export test looks for in the
        // written XML.
        T.place("C", "3 Main St", "1.5,2.5", 3, 1);
    }

    @Test
    public void upDownRewriteOrderAndCheckboxHides() {
        three();
        OrderActivity a = start(3);
        // The first row has no row above and the last none below, so those two buttons start
        // disabled.
        assertFalse(row(a, 0).findViewById(R.id.up).isEnabled());
        assertFalse(row(a, 2).findViewById(R.id.down).isEnabled());
        // Down on row 0 swaps A and B in the ord column, giving B, A, C; the redraw is awaited
        // because the next click picks its row by position.
        row(a, 0).findViewById(R.id.down).performClick();
        assertEquals(Arrays.asList("B", "A", "C"), names("ord"));
        T.idle(() -> T.texts(a.findViewById(R.id.places), R.id.name).equals(Arrays.asList("B", "A", "C")));
        // Up on row 2, now A, swaps it with C, giving B, C, A.
        row(a, 2).findViewById(R.id.up).performClick();
        assertEquals(Arrays.asList("B", "C", "A"), names("ord"));
        T.idle(() -> T.texts(a.findViewById(R.id.places), R.id.name).equals(Arrays.asList("B", "C", "A")));
        row(a, 1).findViewById(R.id.shown).performClick();
        assertEquals(Arrays.asList("B", "C-", "A"), names("ord"));
    }

    @Test
    public void contextMenuAddsEditsDeletesAndEmptyShows() {
        T.place("A", "1 Main St", null, 1, 1);
        OrderActivity a = start(1);
        assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());
        T.contextItem(row(a, 0), a.getString(R.string.place_add));
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), add.getComponent().getClassName());
        T.contextItem(row(a, 0), a.getString(R.string.place_edit));
        // Edit passes the item URI of the row with _id 1 under the extra key that PlaceActivity
        // reads.
        assertEquals(PlacesContentProvider.getItemUri(1).toString(),
                shadowOf(a).getNextStartedActivity().getParcelableExtra("vnd.android.cursor.item/place").toString());
        T.contextItem(row(a, 0), a.getString(R.string.place_delete));
        // Once the deleted row leaves the list, the empty view turns visible again.
        T.idle(() -> a.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }

    /** Run the picker that the activity asked for and hand its result back. */
    private static Intent pick(OrderActivity a, java.util.function.Consumer<FilePickerActivity> user) {
        // The order matters: the picker is built from the intent started for a result, the user
        // action runs, and only after the picker finishes are its code and intent delivered back
        // to the activity.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        FilePickerActivity p = Robolectric.buildActivity(FilePickerActivity.class, asked.intent).setup().get();
        T.idle(() -> ((ListView) p.findViewById(R.id.picker_list)).getAdapter() != null);
        user.accept(p);
        T.idle(p::isFinishing);
        shadowOf(a).receiveResult(asked.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        return shadowOf(p).getResultIntent();
    }

    private static File export(OrderActivity a, String name, int count) {
        shadowOf(a).clickMenuItem(R.id.action_export);
        Intent saved = pick(a, p -> {
            ((EditText) p.findViewById(R.id.picker_bottom).findViewById(R.id.picker_filename)).setText(name);
            p.findViewById(R.id.picker_button).performClick();
        });
        // The toast text carries the row count, so a wrong count never matches and the wait fails.
        T.idle(() -> a.getString(R.string.exported, count).equals(T.toast()));
        return new File(saved.getStringExtra("fpa.client.resultFile"));
    }

    private static void importOnly(OrderActivity a, int count) {
        shadowOf(a).clickMenuItem(R.id.action_import);
        pick(a, p -> {
            ListView files = (ListView) p.findViewById(R.id.picker_list);
            // Exactly one file must be listed, so the first export is deleted before the second,
            // leaving only places.xml to import.
            T.idle(() -> files.getChildCount() == 1);
            files.getChildAt(0).performClick();
        });
        T.idle(() -> a.getString(R.string.imported, count).equals(T.toast()));
    }

    @Test
    public void exportThenImportRoundTrips() throws Exception {
        OrderActivity e = start(0);
        File none = export(e, "none", 0);
        importOnly(e, 0);
        // An empty export and import must complete with a toast of 0 and raise no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        none.delete();

        three();
        OrderActivity a = start(3);
        File file = export(a, "places", 3);
        // The typed name has .xml appended.
        assertEquals("places.xml", file.getName());
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("<latlon>1.5,2.5</latlon>"));

        importOnly(a, 3);
        T.idle(() -> ((ListView) a.findViewById(R.id.places)).getCount() == 6);
        // Names are unique, so each imported copy of A, B and C gets a #2 suffix, and ordering by
        // name interleaves them.
        assertEquals(Arrays.asList("A", "A #2", "B", "B #2", "C", "C #2"), names("name"));
    }

    @Test
    public void exportOverExistingFileNeedsConfirmation() throws Exception {
        T.place("A", "1 Main St", null, 1, 1);
        OrderActivity a = start(1);
        shadowOf(a).clickMenuItem(R.id.action_export);
        // peek reads the picker's starting directory from fpa.client.iniDir while leaving the
        // intent queued for pick.
        File dir = new File(shadowOf(a).peekNextStartedActivityForResult().intent.getStringExtra("fpa.client.iniDir"));
        dir.mkdirs();
        File old = new File(dir, "old.xml");
        Files.write(old.toPath(), "old".getBytes());
        pick(a, p -> {
            ((EditText) p.findViewById(R.id.picker_bottom).findViewById(R.id.picker_filename)).setText("old.xml");
            p.findViewById(R.id.picker_button).performClick();
            // Choosing an existing file raises a confirmation, and its positive button allows the
            // overwrite.
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        });
        T.idle(() -> a.getString(R.string.exported, 1).equals(T.toast()));
        assertTrue(new String(Files.readAllBytes(old.toPath())).contains("<name>A</name>"));

        // a picker that gives an existing file without the confirmation is refused
        shadowOf(a).receiveResult(new Intent(a, FilePickerActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("fpa.client.resultFile", old.getPath()));
        assertEquals(a.getString(R.string.file_exists), T.toast());
    }

    @Test
    public void cancelledPickToastsCancelled() {
        OrderActivity a = start(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
        shadowOf(a).clickMenuItem(R.id.action_import);
        // Finishing the picker without setting a result comes back as a cancel and gives the
        // cancelled toast.
        pick(a, Activity::finish);
        assertEquals(a.getString(R.string.cancelled), T.toast());
    }
}
