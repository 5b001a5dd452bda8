/*
 * Drives the message table through the ContentResolver, using ContentValues taken from
 * MessageValues. It checks insert, query, update and delete on both the table URI and a row URI.
 * The rows helper flattens each result into one string, so a single assertion compares the whole
 * table's contents in _id order. The expected ids 1 and 2 depend on the table starting empty.
 */
package com.gallatec.trimettransitfree.d;

import static com.gallatec.trimettransitfree.provider.TrimetLiteProvider.MESSAGE_URI;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageValuesTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static MessageValues message(long dateTime, String text) {
        MessageValues message = new MessageValues();
        message.setDateTime(dateTime);
        message.setText(text);
        return message;
    }

    /**
     * Renders each matching row, ordered by _id, as "date_time text;", for example "1000
     * hello;2000 bye;" for the two first inserts; an empty string means no row matched.
     */
    private String rows(Uri uri, String selection, String... args) {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, new String[]{"date_time", "text"}, selection, args, "_id")) {
            while (cursor.moveToNext()) {
                rows.append(cursor.getLong(0)).append(' ').append(cursor.getString(1)).append(';');
            }
        }
        return rows.toString();
    }

    @Test
    public void messagesAreInsertedQueriedUpdatedAndDeleted() {
        Uri first = resolver.insert(MESSAGE_URI, message(1000L, "hello").getValues());
        // The 99 appended to the insert URI is not used as the id: the returned URI shows the row
        // still gets 2, the next id after the first insert.
        Uri second = resolver.insert(Uri.withAppendedPath(MESSAGE_URI, "99"), message(2000L, "bye").getValues());
        assertEquals(Uri.withAppendedPath(MESSAGE_URI, "2"), second);
        assertEquals("1000 hello;2000 bye;", rows(MESSAGE_URI, null));
        // On a row URI the selection narrows that row and does not replace the id match, so row 1
        // with text=bye yields nothing.
        assertEquals("", rows(first, "text=?", "bye"));

        assertEquals(1, resolver.update(MESSAGE_URI, message(3000L, "later").getValues(), "text=?", new String[]{"bye"}));
        // Row 1 is changed through its own URI while row 2 keeps the earlier table-wide update,
        // which gives the _id-ordered "4000 edited;3000 later;" below.
        assertEquals(1, resolver.update(first, message(4000L, "edited").getValues(), "text=?", new String[]{"hello"}));
        assertEquals("4000 edited;3000 later;", rows(MESSAGE_URI, null));

        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(1, resolver.delete(MESSAGE_URI, "text=?", new String[]{"later"}));
        assertEquals("", rows(MESSAGE_URI, null));
    }
}
