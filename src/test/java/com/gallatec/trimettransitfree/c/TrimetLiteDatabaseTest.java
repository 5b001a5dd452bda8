/*
 * Checks, through Robolectric's application ContentResolver, how the provider creates and upgrades
 * its database file trimet_lite.db. The first test queries the message table so that the provider
 * opens the database. It then reads the file directly to assert the schema version and the two
 * tables. The second test writes a version-2 file, with old schemas and one row per table, before
 * any provider access, so the provider's first query must upgrade it.
 */
package com.gallatec.trimettransitfree.c;

import static com.gallatec.trimettransitfree.provider.TrimetLiteProvider.MESSAGE_URI;
import static com.gallatec.trimettransitfree.provider.TrimetLiteProvider.TRANSITCARD_URI;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrimetLiteDatabaseTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Runs an unfiltered query on the URI and returns its row count, closing the cursor through
     * try-with-resources.
     */
    private int rowCount(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void firstUseCreatesTrimetLiteDbWithBothTablesAtVersion3() {
        // This query has to come first because it makes the provider create trimet_lite.db;
        // opening the file read-only before that would find no database.
        assertEquals(0, rowCount(MESSAGE_URI));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                context.getDatabasePath("trimet_lite.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN (?, ?)",
                     new String[]{"transitcard", "message"})) {
            assertEquals(3, db.getVersion());
            // Both names are bound as arguments, so a count of 2 means transitcard and message
            // each appear in sqlite_master.
            assertEquals(2, tables.getCount());
        }
    }

    @Test
    public void olderDatabaseIsUpgradedToEmptyRecreatedTables() {
        try (SQLiteDatabase old = context.openOrCreateDatabase("trimet_lite.db", 0, null)) {
            old.execSQL("CREATE TABLE transitcard (_id INTEGER PRIMARY KEY, title TEXT)");
            old.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY, text TEXT)");
            old.execSQL("INSERT INTO transitcard (title) VALUES ('old card')");
            old.execSQL("INSERT INTO message (text) VALUES ('old message')");
            // The file is marked as version 2, below the 3 asserted in the other test, so the
            // provider's open takes its upgrade path.
            old.setVersion(2);
        }
        // Each old table held one row, so a count of zero shows the upgrade recreates the tables
        // rather than carrying the data across.
        assertEquals(0, rowCount(TRANSITCARD_URI));
        assertEquals(0, rowCount(MESSAGE_URI));
        // The old transitcard table has no json or last_used columns, so this projection only
        // works on the recreated schema.
        try (Cursor cursor = resolver.query(TRANSITCARD_URI, new String[]{"json", "last_used"}, null, null, null)) {
            assertEquals(2, cursor.getColumnCount());
        }
    }
}
