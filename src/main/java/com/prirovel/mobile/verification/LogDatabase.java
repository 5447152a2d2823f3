/*
 * Keeps log messages and per-report key/value parameters in two SQLite tables, both keyed by a
 * text id that groups rows into one report. A single lazily created instance, bound to the
 * application context, serves every read and write. Each reader opens a cursor, copies its rows
 * into a Java collection and closes the cursor in finally. deleteLogs removes one report's rows
 * from both tables in turn.
 */
package com.prirovel.mobile.verification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores and retrieves debug or error log messages. Messages may be organized into reports coordinated by the logId.
 */
final class LogDatabase
		extends SQLiteOpenHelper
		implements LogStore {

	/**
	 * Every insert here supplies column values, so no null-column placeholder is given to
	 * insertOrThrow.
	 */
	private static final String nullColumnHack = null;

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// created_on_utc is filled by SQLite with the current UTC timestamp because addLogMessage
		// never sets it.
		db.execSQL("CREATE TABLE IF NOT EXISTS log_message (id TEXT, created_on_utc DATETIME DEFAULT CURRENT_TIMESTAMP, message TEXT, severity INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS optional_params (id TEXT, key TEXT, value TEXT);");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only log_message is dropped; optional_params keeps its rows across an upgrade because
		// onCreate uses IF NOT EXISTS.
		db.execSQL("DROP TABLE IF EXISTS log_message");
		onCreate(db);
	}

	private static LogDatabase instance = null;

	/**
	 * Stores the application context rather than the caller's context, so the single instance does
	 * not keep an activity alive.
	 */
	static LogDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new LogDatabase(context.getApplicationContext());
		}
		return instance;
	}

	private LogDatabase(Context context) {
		// Schema version 1; raising this number makes SQLiteOpenHelper call onUpgrade on existing
		// databases.
		super(context, "PriroVel.db", null, 1);
	}

	// Log message table.

	@Override
	public final void addLogMessage(@NonNull String id, int severity, String message) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("severity", severity);
		values.put("message", message);
		// insertOrThrow raises SQLException on failure instead of returning -1 as insert does.
		db.insertOrThrow("log_message", nullColumnHack, values);
	}

	@Override
	public final List<ErrorMessage> getLogMessages() {
		List<ErrorMessage> logMessages = new ArrayList<>();
		Cursor cursor = null;
		try {
			// No selection, grouping or ordering, so every message of every report comes back in
			// SQLite's own row order.
			cursor = getReadableDatabase().query("log_message", null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					ErrorMessage entry = new ErrorMessage(
							cursor.getString(cursor.getColumnIndexOrThrow("id")),
							cursor.getInt(cursor.getColumnIndexOrThrow("severity")),
							cursor.getString(cursor.getColumnIndexOrThrow("message")),
							cursor.getString(cursor.getColumnIndexOrThrow("created_on_utc")));
					logMessages.add(entry);
					cursor.moveToNext();
				} // while
			} // if (cursor.moveToFirst)
		} // try
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return logMessages;
	}

	// Optional parameters table.

	@Override
	public final void addOptionalParam(@NonNull String id, @NonNull String key, String value) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("key", key);
		values.put("value", value);
		db.insertOrThrow("optional_params", nullColumnHack, values);
	}

	@Override
	public final List<String> getLogIds() {
		List<String> logIds = new ArrayList<>();
		Cursor cursor = null;
		try {
			// The distinct flag collapses the many parameter rows of one report into a single id.
			// Ids that have messages but no parameters are not listed.
			cursor = getReadableDatabase().query(true, "optional_params", new String[] { "id" }, null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					logIds.add(cursor.getString(cursor.getColumnIndex("id")));
					cursor.moveToNext();
				} // while
			} // if
		} // try
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return logIds;
	}

	@Override
	public final Map<String, String> getOptionalParams(@NonNull String logId) {
		Map<String, String> entries = new HashMap<>();
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().query("optional_params", null, "id = ?", new String[] { logId }, null, null, null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					// If one id holds a key twice, the value read last wins because HashMap.put
					// overwrites.
					entries.put(
							cursor.getString(cursor.getColumnIndexOrThrow("key")),
							cursor.getString(cursor.getColumnIndexOrThrow("value")));
					cursor.moveToNext();
				} // while
			} // if
		} // try
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return entries;
	}

	@Override
	public final void deleteLogs(@NonNull String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("log_message", "id=?", new String[] { id });
		// Both deletes match the same id, so messages and parameters of a report disappear
		// together; an unknown id deletes nothing.
		db.delete("optional_params", "id=?", new String[] { id });
	}

}
