/*
 * Robolectric tests for FilePickerActivity, each building its request intent by hand and working
 * inside a JUnit temporary folder. They cover listing order and the .xml filter, moving between
 * folders, making a new folder, reopening a sticky picker in its last folder, the error result for
 * a missing extra, and saving with an added extension and an overwrite prompt. The current folder
 * is read from the picker_current text, because the list updates later, on the UI thread.
 */
package com.zenbetra.gothere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Intent ask(String type, String dir, boolean sticky) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FilePickerActivity.class);
        if (type != null) i.putExtra("fpa.client.type", type);
        if (dir != null) i.putExtra("fpa.client.iniDir", dir);
        // Only files ending in .xml are expected to be listed; folders are listed regardless.
        i.putExtra("fpa.client.extension", ".xml");
        i.putExtra("fpa.client.sticky", sticky);
        i.putExtra("fpa.client.requestCode", 5);
        return i;
    }

    private static FilePickerActivity open(Intent i) {
        FilePickerActivity p = Robolectric.buildActivity(FilePickerActivity.class, i).setup().get();
        T.idle(() -> ((ListView) p.findViewById(R.id.picker_list)).getAdapter() != null);
        return p;
    }

    private static void waitIn(FilePickerActivity p, File dir) {
        T.idle(() -> ((TextView) p.findViewById(R.id.picker_current)).getText().toString().equals(dir.getPath()));
    }

    private static java.util.List<String> listed(FilePickerActivity p) {
        ListView l = (ListView) p.findViewById(R.id.picker_list);
        java.util.List<String> out = new java.util.ArrayList<>();
        // List items are File objects, and only their names are compared, so the checks do not
        // depend on the temporary folder's path.
        for (int i = 0; i < l.getCount(); i++) out.add(((File) l.getItemAtPosition(i)).getName());
        return out;
    }

    @Test
    public void listsFoldersFirstThenMatchingFiles() throws Exception {
        File root = tmp.getRoot();
        new File(root, "b.xml").createNewFile();
        new File(root, "a.txt").createNewFile();
        new File(root, "z").mkdir();
        FilePickerActivity p = open(ask("fpa.client.type.open", root.getPath(), false));
        waitIn(p, root);
        // a.txt is dropped by the .xml filter, and folder z comes before the file even though it
        // sorts after b.xml.
        assertEquals(Arrays.asList("z", "b.xml"), listed(p));
        // open z: the shown list keeps root's entries until the UI thread shows z
        ListView l = (ListView) p.findViewById(R.id.picker_list);
        l.getAdapter().getView(0, null, l).performClick();
        // Sleeps in steps of 5 ms, at most 400 times, until the main looper has work queued, that
        // is, until the load of z has posted its result back.
        for (int i = 0; i < 400 && shadowOf(android.os.Looper.getMainLooper()).isIdle(); i++) Thread.sleep(5);
        // The adapter still holds root's two entries because the posted work has not run yet.
        assertEquals(2, l.getAdapter().getCount());
        // The picker is expected to show z's canonical path, which can differ from the temporary
        // folder's path.
        waitIn(p, new File(root, "z").getCanonicalFile());
        assertEquals(0, l.getCount());
    }

    @Test
    public void newFolderHomeBackAndStickyFolder() throws Exception {
        File root = tmp.getRoot();
        FilePickerActivity p = open(ask("fpa.client.type.save", root.getPath(), true));
        waitIn(p, root);
        // The new-folder button opens a text prompt; its OK is expected to create trips and move
        // into it.
        p.findViewById(R.id.picker_folder).performClick();
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("trips");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File trips = new File(root, "trips");
        waitIn(p, trips);
        assertTrue(trips.isDirectory());

        // the next sticky picker opens where this one was
        FilePickerActivity again = open(ask("fpa.client.type.save", root.getPath(), true));
        // A sticky picker is expected to start in the folder where the last sticky picker was, not
        // in the iniDir it was given.
        waitIn(again, trips);
        again.findViewById(R.id.picker_back).performClick();
        waitIn(again, root);
        again.findViewById(R.id.picker_folder).performClick();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel on the new-folder prompt must leave the folder unchanged, which the final listing
        // confirms by showing only trips.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        again.findViewById(R.id.picker_home).performClick();
        waitIn(again, root);
        // Both back from trips and home land in root here, because root was the initial folder.
        assertEquals(Arrays.asList("trips"), listed(again));
    }

    @Test
    public void missingInputReturnsErrorNamingIt() {
        FilePickerActivity p = Robolectric.buildActivity(FilePickerActivity.class,
                ask("fpa.client.type.open", null, false)).setup().get();
        assertTrue(p.isFinishing());
        // Result code 100 marks an error, and fpa.client.errorMsg names the missing input:
        // initialDir when there is no iniDir, and type when there is no type.
        assertEquals(100, shadowOf(p).getResultCode());
        assertEquals("initialDir", shadowOf(p).getResultIntent().getStringExtra("fpa.client.errorMsg"));
        FilePickerActivity q = Robolectric.buildActivity(FilePickerActivity.class,
                ask(null, tmp.getRoot().getPath(), false)).setup().get();
        assertEquals("type", shadowOf(q).getResultIntent().getStringExtra("fpa.client.errorMsg"));
    }

    @Test
    public void saveAddsExtensionAndConfirmsOverwrite() throws Exception {
        File root = tmp.getRoot();
        new File(root, "trip.xml").createNewFile();
        FilePickerActivity p = open(ask("fpa.client.type.save", root.getPath(), false));
        waitIn(p, root);
        ((EditText) p.findViewById(R.id.picker_bottom).findViewById(R.id.picker_filename)).setText("trip");
        p.findViewById(R.id.picker_button).performClick();
        // Saving over an existing file is held back until the OK of the overwrite dialog.
        assertFalse(p.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        T.idle(p::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        Intent r = shadowOf(p).getResultIntent();
        // trip was typed without an extension and .xml was added, which makes it the existing
        // trip.xml; ovrConfirm tells the caller that the user agreed to overwrite.
        assertEquals(new File(root, "trip.xml").getPath(), r.getStringExtra("fpa.client.resultFile"));
        assertTrue(r.getBooleanExtra("fpa.client.ovrConfirm", false));
    }
}
