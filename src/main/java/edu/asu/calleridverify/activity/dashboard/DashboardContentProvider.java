/*
 * A ContentProvider over one SQLite table in "dashboard.db". Queries, inserts and deletes go
 * straight to that table whatever the Uri, while updates change nothing and report 0 rows.
 */
package edu.asu.calleridverify.activity.dashboard;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the dashboard messages. "_id" is the time a message was made, so several messages can
 * share it; it is an ordinary column, not the key, and every inserted row is kept.
 */
public class DashboardContentProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://edu.asu.calleridverify.dashboard/messages");
    private static final String TABLE = "messages";

    private SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Opened lazily: the database file and the table are made on the first getReadableDatabase
        // or getWritableDatabase call, not here.
        dbHelper = new SQLiteOpenHelper(getContext(), "dashboard.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER, msg_type INTEGER, msg_sender TEXT, msg_title TEXT,"
                        + " msg_body TEXT, msg_time INTEGER, msg_uuid TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order pass through unchanged; the Uri is not used to pick
        // rows.
        return dbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The returned Uri ends with the rowid that SQLite's insert gives, not the "_id" column.
        // When the insert fails, SQLiteDatabase returns -1, so the Uri ends in -1.
        return ContentUris.withAppendedId(CONTENT_URI, dbHelper.getWritableDatabase().insert(TABLE, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed; a null selection removes every row.
        return dbHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
