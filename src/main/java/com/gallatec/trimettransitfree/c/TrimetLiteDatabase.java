/*
 * Creates and versions a local SQLite store with two tables, transitcard and message, through
 * SQLiteOpenHelper. The helper calls onCreate when the file is first opened and onUpgrade when the
 * stored version is lower than VERSION. Every upgrade drops both tables and rebuilds them through
 * onCreate, so all saved rows are lost.
 */
package com.gallatec.trimettransitfree.c;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TrimetLiteDatabase extends SQLiteOpenHelper {
    private static final String LOG_TAG = "TrimetLiteDatabase";
    /**
     * Raising this number makes existing installs run onUpgrade, which wipes both tables.
     */
    private static final int VERSION = 3;

    public TrimetLiteDatabase(Context context) {
        super(context, "trimet_lite.db", null, VERSION);
    }

    private void afterCreate(SQLiteDatabase db) {
    }

    /**
     * IF EXISTS lets the drops succeed on a partial schema, and calling onCreate afterwards keeps
     * the rebuilt schema identical to a fresh install.
     */
    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `transitcard`");
        db.execSQL("DROP TABLE IF EXISTS `message`");
        onCreate(db);
    }

    // Upgrades discard all stored data and recreate the schema.
    private void rebuild(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(LOG_TAG, "Updating database from version " + oldVersion + " to " + newVersion + ".");
        dropTables(db);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE `transitcard` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `type` TEXT, `subtype` TEXT, `title` TEXT, `subtitle` TEXT, `json` TEXT, `date_time` LONG, `last_used` LONG)");
        db.execSQL("CREATE TABLE `message` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `date_time` LONG, `text` TEXT)");
        afterCreate(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        rebuild(db, oldVersion, newVersion);
    }
}
