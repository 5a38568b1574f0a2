package com.zenbetra.gothere.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.zenbetra.gothere.Util;

import java.util.Arrays;
import java.util.HashSet;

public class PlacesContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.zenbetra.gothere.db";
    private static final String BASE_PATH = "places";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    public static Uri getItemUri(long id)
    {
        return Uri.withAppendedPath(CONTENT_URI, Long.toString(id));
    }

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/places";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/place";

    /**
     * Distinct codes returned by sUriMatcher; a URI not registered below yields NO_MATCH, which
     * query, insert, delete and update reject with IllegalArgumentException.
     */
    private static final int PLACES = 99999;
    private static final int PLACE_ID = 99998;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        sUriMatcher.addURI(AUTHORITY, BASE_PATH, PLACES);
        // "#" matches only a numeric segment, so getLastPathSegment in the PLACE_ID branches
        // yields digits.
        sUriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", PLACE_ID);
    }

    private PlacesDatabaseHelper dbh;

    public PlacesContentProvider() {
    }

    @Override
    public boolean onCreate() {
        dbh = new PlacesDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String sort)
    {
        // Get the query builder
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Check for valid columns
        checkColumns(proj);

        // Specify the table, and any specific criteria (if any)
        qb.setTables(PlacesTable.TAB_PLACES);
        // For an item URI the id is ANDed into the builder's WHERE, so a caller's sel still
        // applies on top of it; for PLACES only sel filters.
        switch (sUriMatcher.match(uri))
        {
            case PLACE_ID:
                qb.appendWhere(PlacesTable.COL_ID +
                        "=" + uri.getLastPathSegment());
                break;
            case PLACES:
                // No added criteria
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Query
        SQLiteDatabase db = dbh.getWritableDatabase();
        // A null sort leaves row order to SQLite; PlacesTable.getDefaultSort() gives ord then _id.
        Cursor cur = qb.query(db, proj, sel, selArgs, null, null, sort);

        // And set the notification URI
        cur.setNotificationUri(getContext().getContentResolver(), uri);

        return cur;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Util.log("PCP is inserting into %s from %s", uri.toString(), values.toString());
        // Only the collection URI accepts inserts; an item URI falls to default and throws.
        int type = sUriMatcher.match(uri);
        Util.log("type: %s", type);
        SQLiteDatabase db = dbh.getWritableDatabase();
        Util.log("Database is %s", db.toString());
        switch (type) {
            case PLACES:
                Util.log("PCP will do the insert into %s", db.toString());
                // insertOrThrow raises SQLException instead of returning -1, e.g. when a row
                // reuses an existing name, which the schema declares unique; then no change is
                // notified.
                long id = db.insertOrThrow(PlacesTable.TAB_PLACES, null, values);
                Util.log("Insert ID was %d", id);
                getContext().getContentResolver().notifyChange(uri, null);
                // Built from CONTENT_URI rather than the incoming uri, so the result matches
                // PLACE_ID and works with query, delete and update.
                Uri ret = ContentUris.withAppendedId(CONTENT_URI, id);
                Util.log("Insert returning %s", ret);
                return ret;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String sel, String[] selArgs) {
        Util.log("provider delete with %s", uri);

        int type = sUriMatcher.match(uri);
        Util.log("matcher returned %d", type);

        SQLiteDatabase db = dbh.getWritableDatabase();
        int rowsDeleted = 0;

        switch (type)
        {
            case PLACES: rowsDeleted = db.delete(PlacesTable.TAB_PLACES, sel, selArgs); break;
            case PLACE_ID:
                String id = uri.getLastPathSegment();
                // Without a caller selection the id alone restricts the delete; otherwise the
                // caller's clause is parenthesised so an OR inside it cannot widen the match, e.g.
                // sel "a or b" becomes "_id=7 and (a or b)".
                if (TextUtils.isEmpty(sel))
                    rowsDeleted = db.delete(PlacesTable.TAB_PLACES,
                            PlacesTable.COL_ID + "=" + id, null);
                else
                    rowsDeleted = db.delete(PlacesTable.TAB_PLACES,
                            PlacesTable.COL_ID + "=" + id + " and (" + sel + ")", selArgs);
                break;
            default: throw new IllegalArgumentException("UnknownURI: " + uri);
        }
        // Observers are notified even when rowsDeleted is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String sel, String[] selArgs) {
        int type = sUriMatcher.match(uri);
        SQLiteDatabase db = dbh.getWritableDatabase();

        int rowsUpdated = 0;
        switch(type) {
            case PLACE_ID:
                String id = uri.getLastPathSegment();
                // Same id-and-selection combination as delete, with values giving the new column
                // contents.
                if (TextUtils.isEmpty(sel))
                    rowsUpdated = db.update(PlacesTable.TAB_PLACES, values,
                            PlacesTable.COL_ID + "=" + id, null);
                else
                    rowsUpdated = db.update(PlacesTable.TAB_PLACES, values,
                            PlacesTable.COL_ID + "=" + id + " and (" + sel + ")", selArgs);
                break;
            case PLACES:
                rowsUpdated = db.update(PlacesTable.TAB_PLACES, values, sel, selArgs);
                break;
            default:
                throw new IllegalArgumentException();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    /**
     * Rejects a projection naming any column outside PlacesTable.getAll(); a null projection,
     * meaning all columns, passes unchecked, and duplicate names collapse in the set, so
     * {"name","name"} is accepted.
     */
    private void checkColumns(String[] proj)
    {
        String[] avail = PlacesTable.getAll();
        if (proj != null)
        {
            HashSet<String> reqCols = new HashSet<String>(Arrays.asList(proj));
            HashSet<String> availCols = new HashSet<String>(Arrays.asList(avail));
            if (!availCols.containsAll(reqCols))
                throw new IllegalArgumentException("Unknown columns in projection");
        }
    }
}
