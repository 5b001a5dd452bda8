/*
 * Exercises the provider's two tables through the application ContentResolver. It covers CRUD on
 * table and row URIs, MIME types, change notifications, unknown URIs, the insert-or-replace
 * marker, and how a row URI combines with a caller's selection. Small builders make single-column
 * ContentValues, titles reads the title column back in _id order, and Recorder is a
 * ContentObserver that logs every URI it is told about. Row ids asserted as 1 and 2 rely on each
 * test starting with empty tables.
 */
package com.gallatec.trimettransitfree.provider;

import static com.gallatec.trimettransitfree.provider.TrimetLiteProvider.MESSAGE_URI;
import static com.gallatec.trimettransitfree.provider.TrimetLiteProvider.TRANSITCARD_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrimetLiteProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues card(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        return values;
    }

    private static ContentValues dated(long dateTime) {
        ContentValues values = new ContentValues();
        values.put("date_time", dateTime);
        return values;
    }

    /**
     * Joins the title of each matching row in _id order, as in "A;B;"; an empty string means no
     * row matched.
     */
    private String titles(Uri uri, String selection, String... args) {
        StringBuilder titles = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, new String[]{"title"}, selection, args, "_id")) {
            while (cursor.moveToNext()) {
                titles.append(cursor.getString(0)).append(';');
            }
        }
        return titles.toString();
    }

    private static class Recorder extends ContentObserver {
        final List<Uri> changes = new ArrayList<>();

        Recorder() {
            // With a null Handler, onChange runs directly on the thread that sends the
            // notification, so each change is in the list as soon as the resolver call returns.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            changes.add(uri);
        }
    }

    @Test
    public void transitCardsAreInsertedQueriedUpdatedAndDeleted() {
        Uri first = resolver.insert(TRANSITCARD_URI, card("A"));
        // The appended 99 is ignored on insert; this row still receives id 2, as the next
        // assertions show.
        Uri second = resolver.insert(Uri.withAppendedPath(TRANSITCARD_URI, "99"), card("B"));
        assertEquals(ContentUris.withAppendedId(TRANSITCARD_URI, 1), first);
        assertEquals(ContentUris.withAppendedId(TRANSITCARD_URI, 2), second);
        assertEquals("A;B;", titles(TRANSITCARD_URI, null));
        // A row URI restricts the query to that id and also applies the selection: row 2 with
        // title=B matches, while row 2 with title=A does not.
        assertEquals("B;", titles(second, "title=?", "B"));
        assertEquals("", titles(second, "title=?", "A"));

        assertEquals(1, resolver.update(TRANSITCARD_URI, card("C"), "title=?", new String[]{"A"}));
        // Updating through a row URI likewise needs both the id and the selection to match the
        // row.
        assertEquals(1, resolver.update(second, card("D"), "title=?", new String[]{"B"}));
        assertEquals("C;D;", titles(TRANSITCARD_URI, null));

        assertEquals(1, resolver.delete(TRANSITCARD_URI, "title=?", new String[]{"C"}));
        assertEquals(1, resolver.delete(second, null, null));
        assertEquals("", titles(TRANSITCARD_URI, null));
    }

    @Test
    public void getTypeAnswersDirAndItemTypesOfBothTables() {
        assertEquals("vnd.android.cursor.dir/vnd.trimet_lite.transitcard", resolver.getType(TRANSITCARD_URI));
        assertEquals("vnd.android.cursor.item/vnd.trimet_lite.transitcard",
                resolver.getType(ContentUris.withAppendedId(TRANSITCARD_URI, 4)));
        assertEquals("vnd.android.cursor.dir/vnd.trimet_lite.message", resolver.getType(MESSAGE_URI));
        assertEquals("vnd.android.cursor.item/vnd.trimet_lite.message",
                resolver.getType(ContentUris.withAppendedId(MESSAGE_URI, 4)));
    }

    @Test
    public void changesAreNotifiedToObserversAndQueryCursors() {
        Recorder observer = new Recorder();
        // Passing true for descendants lets row URIs under the table URI reach this observer.
        resolver.registerContentObserver(TRANSITCARD_URI, true, observer);
        Recorder cursorObserver = new Recorder();
        Cursor cursor = resolver.query(TRANSITCARD_URI, null, null, null, null);
        // This observer only hears of changes through the notification URI that the provider sets
        // on the query's cursor.
        cursor.registerContentObserver(cursorObserver);

        Uri row = resolver.insert(TRANSITCARD_URI, card("A"));
        resolver.update(row, card("B"), null, null);
        resolver.delete(TRANSITCARD_URI, null, null);
        // Insert and row update each notify the row URI they touched, while the table-wide delete
        // notifies the table URI.
        assertEquals(List.of(row, row, TRANSITCARD_URI), observer.changes);
        // One call per write, three in all, shows each change also reaches the cursor that is
        // already open.
        assertEquals(3, cursorObserver.changes.size());
        cursor.close();
    }

    @Test
    public void nothingIsNotifiedWhenNoRowMatched() {
        Uri row = resolver.insert(MESSAGE_URI, dated(1));
        Recorder observer = new Recorder();
        resolver.registerContentObserver(MESSAGE_URI, true, observer);
        // Row 7 does not exist, so this update and the delete below both return 0, and neither
        // sends a notification.
        assertEquals(0, resolver.update(MESSAGE_URI, dated(2), "_id=?", new String[]{"7"}));
        assertEquals(0, resolver.delete(ContentUris.withAppendedId(MESSAGE_URI, 7), null, null));
        assertEquals(List.of(), observer.changes);
        assertEquals(1, resolver.delete(row, null, null));
        // Only this delete, which matches a row, notifies, and it uses the deleted row's URI.
        assertEquals(List.of(row), observer.changes);
    }

    @Test
    public void unknownUriThrowsExceptFromInsertWhichReturnsNull() {
        // The path names the transitcard table, yet the provider does not match this URI, so it
        // serves as the unknown case.
        Uri unknown = Uri.parse("content://com.example.trimettransit.provider.trimet_lite/transitcard");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, card("A"), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
        assertNull(resolver.insert(unknown, card("A")));
    }

    @Test
    public void insertOrReplaceMarkerReplacesTakenIdWherePlainInsertReturnsNull() {
        Uri row = resolver.insert(TRANSITCARD_URI, card("A"));
        ContentValues again = card("B");
        // In a fresh table the row above got id 1, so this value collides with its primary key.
        again.put("_id", 1);
        // A plain insert on a taken id fails and comes back as null rather than throwing.
        assertNull(resolver.insert(TRANSITCARD_URI, again));
        // With this marker key present, the provider replaces the existing row: the same URI comes
        // back and the table holds only B.
        again.put("__sql_insert_or_replace__", true);
        assertEquals(row, resolver.insert(TRANSITCARD_URI, again));
        assertEquals("B;", titles(TRANSITCARD_URI, null));
    }

    @Test
    public void rowUpdateKeepsToItsRowWhenTheSelectionHoldsAnOr() {
        for (Uri table : new Uri[]{TRANSITCARD_URI, MESSAGE_URI}) {
            Uri row = resolver.insert(table, dated(1));
            resolver.insert(table, dated(1));
            // Both rows have date_time 1. If the row id were joined without parentheses, as "_id=1
            // AND _id=7 OR date_time=1", both rows would match. The count of 1 shows the caller's
            // selection is grouped before the id condition is added.
            assertEquals(1, resolver.update(row, dated(2), "_id=? OR date_time=?", new String[]{"7", "1"}));
        }
    }

    @Test
    public void rowDeleteRemovesOnlyItsRowWhateverTheWhere() {
        resolver.insert(TRANSITCARD_URI, card("A"));
        Uri second = resolver.insert(TRANSITCARD_URI, card("B"));
        // The selection names A, the other row, yet the call still deletes B and returns 1, so for
        // a row URI delete the id decides which row goes.
        assertEquals(1, resolver.delete(second, "title=?", new String[]{"A"}));
        assertEquals("A;", titles(TRANSITCARD_URI, null));
    }
}
