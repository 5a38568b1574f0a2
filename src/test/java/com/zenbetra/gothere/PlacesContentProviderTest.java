/*
 * Tests the places content provider and its database helper: reads, updates and deletes through
 * the collection URI and through a single-item URI, the rejection of unknown URIs, unknown columns
 * and duplicate names, and upgrades from old on-disk schemas. The upgrade tests first write a
 * places.db file at a chosen version, so PlacesDatabaseHelper finds it when it first opens and
 * runs its upgrade path on that file.
 */
package com.zenbetra.gothere;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zenbetra.gothere.db.PlacesContentProvider;
import com.zenbetra.gothere.db.PlacesDatabaseHelper;
import com.zenbetra.gothere.db.PlacesTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlacesContentProviderTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void crudOnPlacesAndOnePlace() {
        Uri home = T.place("Home", "1 Main St", null, 1, 1);
        T.place("Work", "2 Main St", null, 2, 1);
        Cursor c = cr.query(home, new String[] {"name"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Home", c.getString(0));

        ContentValues v = new ContentValues();
        v.put("shown", 0);
        // On an item URI the selection is combined with that item's id, so selecting Work through
        // Home's URI matches nothing and updates 0 rows.
        assertEquals(0, cr.update(home, v, "name=? or name=?", new String[] {"Nobody", "Work"}));
        assertEquals(1, cr.update(home, v, null, null));
        assertEquals(2, cr.update(PlacesContentProvider.CONTENT_URI, v, null, null));
        // Rows with shown set to 0 are still returned, so queries do not filter hidden places.
        assertEquals(1, cr.query(PlacesContentProvider.CONTENT_URI, null, "name=?", new String[] {"Work"}, null).getCount());
        assertEquals(0, cr.delete(home, "name=? or name=?", new String[] {"Nobody", "Work"}));
        assertEquals(1, cr.delete(home, null, null));
        // After Home's delete, only Work remains for the collection delete.
        assertEquals(1, cr.delete(PlacesContentProvider.CONTENT_URI, null, null));
        assertEquals(0, cr.query(PlacesContentProvider.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void unknownUriColumnAndDuplicateNameFail() {
        Uri home = T.place("Home", "1 Main St", null, 1, 1);
        Uri bad = Uri.parse("content://" + PlacesContentProvider.AUTHORITY + "/people");
        assertThrows(IllegalArgumentException.class, () -> cr.query(bad, null, null, null, null));
        // Insert is accepted only on the collection URI; on an item URI it is rejected.
        assertThrows(IllegalArgumentException.class, () -> cr.insert(home, new ContentValues()));
        assertThrows(IllegalArgumentException.class, () -> cr.query(PlacesContentProvider.CONTENT_URI, new String[] {"age"}, null, null, null));
        // The name column is unique, so a second Home fails as an SQL error.
        assertThrows(android.database.SQLException.class, () -> T.place("Home", "elsewhere", null, 2, 1));
    }

    private static SQLiteDatabase oldDb(int version, String create, String insert) {
        // This is the same file that the helper opens, so the helper upgrades this database and
        // does not create a new one.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("places.db").getPath();
        new java.io.File(path).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL(create);
        db.execSQL(insert);
        // The stored version decides which upgrade steps the helper runs.
        db.setVersion(version);
        db.close();
        return db;
    }

    @Test
    public void upgradesKeepRowsAsPlacesTableSays() {
        oldDb(4, "create table places(_id integer primary key autoincrement, name text not null unique, address text, latlon text, ord integer)",
                "insert into places(name, address, latlon, ord) values ('Home', '1 Main St', '1,2', 3)");
        PlacesDatabaseHelper h = new PlacesDatabaseHelper(RuntimeEnvironment.getApplication());
        Cursor c = h.getReadableDatabase().query(PlacesTable.TAB_PLACES, PlacesTable.getAll(), null, null, null, null, null);
        assertTrue(c.moveToFirst());
        // The version 4 table has no shown column; after the upgrade the name, latlon and ord 3
        // are kept and column 5 reads 1.
        assertEquals("Home|1,2|3|1", c.getString(1) + "|" + c.getString(3) + "|" + c.getInt(4) + "|" + c.getInt(5));
        h.close();
    }

    @Test
    public void upgradeFromOlderVersionGoesThroughFour() {
        // Version 1 also lacks latlon; the upgrade must keep the address and leave the file at
        // DB_VERSION.
        oldDb(1, "create table places(_id integer primary key autoincrement, name text not null unique, address text, ord integer)",
                "insert into places(name, address, ord) values ('Home', '1 Main St', 3)");
        PlacesDatabaseHelper h = new PlacesDatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = h.getReadableDatabase();
        Cursor c = db.query(PlacesTable.TAB_PLACES, PlacesTable.getAll(), null, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Home|1 Main St|3|1", c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(4) + "|" + c.getInt(5));
        assertEquals(PlacesTable.DB_VERSION, db.getVersion());
        h.close();
    }
}
