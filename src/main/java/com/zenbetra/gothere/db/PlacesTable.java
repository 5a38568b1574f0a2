/*
 * Defines the places table's names, column indexes and schema, and migrates it between database
 * versions. An upgrade renames the live table to places followed by the old version, creates the
 * current schema under the original name, copies rows with the statement registered for that
 * version pair, and drops the renamed table. Versions below 4 are first brought to 4 by a
 * recursive call, then the remaining step runs.
 */
package com.zenbetra.gothere.db;

import android.database.sqlite.SQLiteDatabase;

import com.zenbetra.gothere.Util;

import java.util.HashMap;
import java.util.Map;

public class PlacesTable {
    public static final String TAB_PLACES = "places";
    public static final String COL_ID = "_id";
    public static final String COL_NAME = "name";
    public static final String COL_ADDRESS = "address";
    public static final String COL_LATLON = "latlon";
    public static final String COL_ORDER = "ord";
    public static final String COL_SHOWN = "shown";
    /**
     * Cursor indexes matching the column order of getAll() and SQL_CREATE, so they hold for a
     * projection of getAll() or a null projection.
     */
    public static final int IND_ID = 0;
    public static final int IND_NAME = 1;
    public static final int IND_ADDRESS = 2;
    public static final int IND_LATLON = 3;
    public static final int IND_ORDER = 4;
    public static final int IND_SHOWN = 5;
    public static final int DB_VERSION = 5;

    private static final String SQL_CREATE =
            "create table " + TAB_PLACES + "(" +
            COL_ID + " integer primary key autoincrement," +
            COL_NAME + " text not null unique," +
            COL_ADDRESS + " text," +
            COL_LATLON + " text," +
            COL_ORDER + " integer," +
            COL_SHOWN + " integer"+
            ");";

    /**
     * Keyed "old-new". Only listed pairs copy rows; onUpgrade takes versions before 4 through 4.
     * Any other upgrade recreates an empty table.
     */
    private static Map<String, String> xfers = new HashMap<String, String>();

    /**
     * Each transfer ends with "from places" and onUpgrade appends the old version, so the select
     * reads the renamed table, e.g. "from places3".
     */
    private static final String xfer1_4 = String.format(
            "insert into %1$s (%2$s, %3$s, %4$s, %5$s) select %2$s, %3$s, %4$s, %5$s from %1$s",
            TAB_PLACES, COL_ID, COL_NAME, COL_ADDRESS, COL_ORDER);

    private static final String xfer3_4 = String.format(
            "insert into %1$s (%2$s, %3$s, %4$s, %5$s, %6$s) select %2$s, %3$s, %4$s, %5$s, %6$s from %1$s",
            TAB_PLACES, COL_ID, COL_NAME, COL_ADDRESS, COL_ORDER, COL_LATLON);

    /**
     * Version 5 adds shown, filled with 1 for every copied row.
     */
    private static final String xfer4_5 = String.format(
            "insert into %1$s (%2$s, %3$s, %4$s, %5$s, %6$s, %7$s) select %2$s, %3$s, %4$s, %5$s, %6$s, 1 from %1$s",
            TAB_PLACES, COL_ID, COL_NAME, COL_ADDRESS, COL_ORDER, COL_LATLON, COL_SHOWN);

    static {
        xfers.put("1-4", xfer1_4);
        xfers.put("2-4", xfer1_4);
        xfers.put("3-4", xfer3_4);
        xfers.put("4-5", xfer4_5);
    }

    public static void onCreate(SQLiteDatabase db)
    {
        Util.log("Create SQL: %s", SQL_CREATE);
        db.execSQL(SQL_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Versions before 4 have rules only to 4, so they go there first
        if (oldVersion < 4 && newVersion > 4) {
            onUpgrade(db, oldVersion, 4);
            oldVersion = 4;
        }

        // Take aside the old table by renaming it to placesN where N=oldVersion
        Util.log("Upgrade %s from %d to %d", TAB_PLACES, oldVersion, newVersion);
        String alterSql = "alter table " + TAB_PLACES + " rename to " + TAB_PLACES + oldVersion + ";";
        Util.log("Alter SQL: %s", alterSql);
        db.execSQL(alterSql);

        // Create the current schema
        onCreate(db);

        // Transfer the elements from the old table
        String xfer = xfers.get(oldVersion + "-" + newVersion);
        if (xfer != null)
        {
            // The terminating semicolon follows the version suffix, completing the old table name.
            String xferSql = xfer + oldVersion + ";";
            Util.log("Xfer SQL: %s", xferSql);
            db.execSQL(xferSql);
        }

        // Now drop the old renamed table
        String dropSql = "drop table " + TAB_PLACES + oldVersion + ";";
        Util.log("Drop SQL: %s", dropSql);
        db.execSQL(dropSql);
    }

    public static String[] getAll() {
        return new String[] {COL_ID, COL_NAME, COL_ADDRESS, COL_LATLON, COL_ORDER, COL_SHOWN };
    }

    /**
     * Orders by ord with _id breaking ties; queryID pairs with one selection argument holding the
     * id.
     */
    public static String getDefaultSort() { return COL_ORDER + "," + COL_ID; }
    public static String queryID() { return COL_ID + "=?"; }
}
