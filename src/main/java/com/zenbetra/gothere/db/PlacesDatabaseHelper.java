/*
 * Opens the places.db SQLite file and hands creation and version upgrades straight to PlacesTable,
 * so the schema and its version number live in one place.
 */
package com.zenbetra.gothere.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the places database at PlacesTable.DB_VERSION; creation and upgrades are PlacesTable's.
 */
public class PlacesDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "places.db";

    public PlacesDatabaseHelper(Context context) {
        // Passing null selects the default cursor factory; raising PlacesTable.DB_VERSION is what
        // makes SQLiteOpenHelper call onUpgrade.
        super(context, DB_NAME, null, PlacesTable.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        PlacesTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        PlacesTable.onUpgrade(db, oldVersion, newVersion);
    }
}
