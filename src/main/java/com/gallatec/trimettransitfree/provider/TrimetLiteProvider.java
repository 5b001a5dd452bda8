/*
 * Exposes the transitcard and message tables of TrimetLiteDatabase through a ContentProvider. Each
 * request URI is classified by URI_MATCHER: codes 0 and 2 address a whole table, and codes 1 and 3
 * address one row whose numeric id ends the path. delete, insert and update run inside a
 * transaction on the writable database and call notifyChange when rows changed. query reads
 * through SQLiteQueryBuilder and registers the request URI on the returned cursor, so those
 * notifications reach it. onCreate must run before any operation, since every one of them uses
 * databaseHelper.
 */
package com.gallatec.trimettransitfree.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.gallatec.trimettransitfree.c.TrimetLiteDatabase;

public class TrimetLiteProvider extends ContentProvider {
    private static final String AUTHORITY = "com.example.trimettransit.provider.trimet_lite";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * The path segment is the table name exactly as quoted, backticks included, matching the
     * patterns registered in the static block.
     */
    public static final Uri MESSAGE_URI = Uri.withAppendedPath(CONTENT_URI, "`message`");
    private static final String LOG_TAG = "TrimetLiteProvider";
    private static final String TABLE_MESSAGE = "`message`";
    private static final String TABLE_TRANSITCARD = "`transitcard`";
    public static final Uri TRANSITCARD_URI = Uri.withAppendedPath(CONTENT_URI, TABLE_TRANSITCARD);
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Assigned in onCreate and null until then.
     */
    private TrimetLiteDatabase databaseHelper;

    static {
        // Codes: 0 is the transitcard table, 1 one transitcard row, 2 the message table, 3 one
        // message row. '#' matches only a numeric segment, so a non-numeric id gets NO_MATCH and
        // every operation throws IllegalArgumentException.
        URI_MATCHER.addURI(AUTHORITY, TABLE_TRANSITCARD, 0);
        URI_MATCHER.addURI(AUTHORITY, "`transitcard`/#", 1);
        URI_MATCHER.addURI(AUTHORITY, TABLE_MESSAGE, 2);
        URI_MATCHER.addURI(AUTHORITY, "`message`/#", 3);
    }

    @Override
    public final int delete(Uri uri, String where, String[] whereArgs) {
        int affectedRows;
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            // Table URIs pass the caller's where clause through unchanged; row URIs ignore it and
            // delete by the last path segment, bound as an argument rather than spliced into the
            // SQL.
            switch (URI_MATCHER.match(uri)) {
                case 0:
                    affectedRows = db.delete(TABLE_TRANSITCARD, where, whereArgs);
                    break;
                case 1:
                    affectedRows = db.delete(TABLE_TRANSITCARD, "_id=?", new String[]{uri.getLastPathSegment()});
                    break;
                case 2:
                    affectedRows = db.delete(TABLE_MESSAGE, where, whereArgs);
                    break;
                case 3:
                    affectedRows = db.delete(TABLE_MESSAGE, "_id=?", new String[]{uri.getLastPathSegment()});
                    break;
                default:
                    // The finally block still closes the transaction before this exception reaches
                    // the caller.
                    throw new IllegalArgumentException("Unsupported URI:" + uri);
            }
        } finally {
            // The transaction is marked successful even when the operation failed.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        // Observers hear about the change only when at least one row went, and the notification
        // carries the caller's own URI.
        if (affectedRows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return affectedRows;
    }

    @Override
    public final String getType(Uri uri) {
        // Table URIs map to a cursor dir type and row URIs to a cursor item type.
        switch (URI_MATCHER.match(uri)) {
            case 0:
                return "vnd.android.cursor.dir/vnd.trimet_lite.transitcard";
            case 1:
                return "vnd.android.cursor.item/vnd.trimet_lite.transitcard";
            case 2:
                return "vnd.android.cursor.dir/vnd.trimet_lite.message";
            case 3:
                return "vnd.android.cursor.item/vnd.trimet_lite.message";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        boolean replace;
        long rowId;
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        // Callers may request INSERT OR REPLACE through this marker value.
        if (values.containsKey("__sql_insert_or_replace__")) {
            // The marker is removed from the caller's own ContentValues object before the insert,
            // so it is never taken for a column name.
            replace = values.getAsBoolean("__sql_insert_or_replace__");
            values.remove("__sql_insert_or_replace__");
        } else {
            replace = false;
        }
        try {
            db.beginTransaction();
            switch (URI_MATCHER.match(uri)) {
                // A row URI is treated like the table URI: the id in its path is ignored, and the
                // new row's id comes from the insert.
                case 0:
                case 1:
                    if (replace) {
                        // replaceOrThrow replaces an existing row with the same _id, while
                        // insertOrThrow fails on that conflict; either one throws on failure,
                        // which the catch below handles.
                        rowId = db.replaceOrThrow(TABLE_TRANSITCARD, null, values);
                    } else {
                        rowId = db.insertOrThrow(TABLE_TRANSITCARD, null, values);
                    }
                    // The returned URI names the new row; for example, row id 12 yields
                    // TRANSITCARD_URI with /12 appended.
                    uri = ContentUris.withAppendedId(TRANSITCARD_URI, rowId);
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;
                case 2:
                case 3:
                    if (replace) {
                        rowId = db.replaceOrThrow(TABLE_MESSAGE, null, values);
                    } else {
                        rowId = db.insertOrThrow(TABLE_MESSAGE, null, values);
                    }
                    uri = ContentUris.withAppendedId(MESSAGE_URI, rowId);
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI:" + uri);
            }
            return uri;
        } catch (Exception error) {
            Log.e(LOG_TAG, error.getMessage(), error);
            return null;
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public final boolean onCreate() {
        // Only the helper is built here; the database file is opened on the first
        // getReadableDatabase or getWritableDatabase call made by an operation.
        this.databaseHelper = new TrimetLiteDatabase(getContext());
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Reads use the readable database and take no transaction.
        SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case 0:
                builder.setTables(TABLE_TRANSITCARD);
                break;
            case 1:
                // SQLiteQueryBuilder ANDs this _id condition with the caller's selection; the
                // segment is numeric because '#' matched it.
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                builder.setTables(TABLE_TRANSITCARD);
                break;
            case 2:
                builder.setTables(TABLE_MESSAGE);
                break;
            case 3:
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                builder.setTables(TABLE_MESSAGE);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        // There is no grouping or having; projection and sortOrder pass through unchanged.
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI lets the cursor observe the notifyChange calls made by
        // delete, insert and update.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int affectedRows;
        long id;
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            switch (URI_MATCHER.match(uri)) {
                case 0:
                    affectedRows = db.update(TABLE_TRANSITCARD, values, selection, selectionArgs);
                    break;
                case 1:
                    id = ContentUris.parseId(uri);
                    // The id comes first and the caller's selection is wrapped in parentheses; for
                    // example, id 7 with "title=?" gives "_id=7 AND (title=?)", and selectionArgs
                    // bind only the caller's placeholders.
                    affectedRows = db.update(TABLE_TRANSITCARD, values, "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                    break;
                case 2:
                case 3:
                    // Codes 2 and 3 share this branch; matching again tells them apart, so only
                    // the row URI gets the id condition.
                    if (URI_MATCHER.match(uri) == 3) {
                        id = ContentUris.parseId(uri);
                        selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                    }
                    affectedRows = db.update(TABLE_MESSAGE, values, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI:" + uri);
            }
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        // As in delete, observers are notified only when at least one row changed.
        if (affectedRows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return affectedRows;
    }
}
