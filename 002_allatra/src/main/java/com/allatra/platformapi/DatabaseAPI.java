/*
 * Holds the pages' data in one SQLite file whose schema is built entirely by the requests.
 * updateOrInsert creates the table and any missing columns and writes the row inside one
 * transaction. selectSQL runs the page's own query and turns every row into JSON. Both requests
 * run on the caller's thread. Both always answer by sending the Handler a message with their own
 * code and a JSON object that echoes "callback" and carries errorCode. clearDB drops the tables
 * the pages made and leaves SQLite's and Android's own tables in place.
 */
package com.allatra.platformapi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pages' own database.
 * updateOrInsert {callback, table, values:{column:value}, keys:[column...]}: updates the rows of the table whose key
 * columns equal those of values, or inserts values when there are none (or no keys); the table and its columns are
 * made as needed (a column takes the type of its first value). Answers {callback, errorCode}.
 * selectSQL {callback, sql, args:[...]}: runs the query. Answers {callback, errorCode, result:{rows:[{column:value}]}}.
 * errorCode is 0 on success, 1 on failure.
 */
public class DatabaseAPI {
	public static final String TAG = DatabaseAPI.class.getSimpleName();

	/**
	 * The file has no fixed schema, so onCreate and onUpgrade do nothing at version 1.
	 */
	private static final String DATABASE_NAME = "platformapi.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * The Handler tells the two answers apart by these message codes.
	 */
	private static final int UPDATE_OR_INSERT_CALLBACK = 1201;
	private static final int SELECT_SQL_CALLBACK = 1203;

	private Context mContext;
	private Handler mHandler;
	private SQLiteOpenHelper mOpenHelper;

	public DatabaseAPI(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		mOpenHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void updateOrInsert(JSONObject json) {
		int errorCode = 0;
		try {
			String table = json.getString("table");
			JSONObject values = json.getJSONObject("values");
			// Without keys, or with an empty array, the row is always inserted.
			JSONArray keys = json.optJSONArray("keys");

			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			// The column changes and the write commit together; if anything throws, endTransaction
			// rolls all of it back, including a newly created table.
			db.beginTransaction();
			try {
				ensureTable(db, table, values);
				ContentValues cv = toContentValues(values);

				int count = 0;
				if (keys != null && keys.length() > 0) {
					StringBuilder where = new StringBuilder();
					String[] whereArgs = new String[keys.length()];
					for (int i = 0; i < keys.length(); i++) {
						String key = keys.getString(i);
						if (i > 0) {
							where.append(" AND ");
						}
						where.append(quote(key)).append("=?");
						// Each key must also be in values, otherwise getString throws and
						// errorCode becomes 1; for example, keys ["id"] and values {id:5} give
						// "id"=? bound to "5", which an INTEGER column compares as 5.
						whereArgs[i] = values.getString(key);
					}
					// Every row matching the keys is updated, not just one; only when none match
					// does the insert below run.
					count = db.update(quote(table), cv, where.toString(), whereArgs);
				}
				if (count == 0) {
					// insertOrThrow throws instead of returning -1, so a failed insert reaches the
					// catch and answers errorCode 1.
					db.insertOrThrow(quote(table), null, cv);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			Log.e(TAG, "updateOrInsert: " + e);
			errorCode = 1;
		}

		try {
			JSONObject jsonToReturn = new JSONObject();
			// The answer is sent even on failure; a request without "callback" echoes an empty
			// string.
			jsonToReturn.put("callback", json.optString("callback"));
			jsonToReturn.put("errorCode", errorCode);
			post(UPDATE_OR_INSERT_CALLBACK, jsonToReturn);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void selectSQL(JSONObject json) {
		int errorCode = 0;
		JSONObject result = null;
		try {
			String sql = json.getString("sql");
			JSONArray args = json.optJSONArray("args");
			String[] selectionArgs = null;
			if (args != null) {
				selectionArgs = new String[args.length()];
				for (int i = 0; i < args.length(); i++) {
					selectionArgs[i] = args.getString(i);
				}
			}

			// The page's SQL runs as given, and all args are bound as strings.
			Cursor cursor = mOpenHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
			try {
				JSONArray rows = new JSONArray();
				while (cursor.moveToNext()) {
					JSONObject row = new JSONObject();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						// When two result columns share a name, the later one overwrites the
						// earlier one in the row object.
						row.put(cursor.getColumnName(i), getValue(cursor, i));
					}
					rows.put(row);
				}
				// result is set only after every row has been read, so a failed query answers
				// without "result".
				result = new JSONObject();
				result.put("rows", rows);
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "selectSQL: " + e);
			errorCode = 1;
		}

		try {
			JSONObject jsonToReturn = new JSONObject();
			jsonToReturn.put("callback", json.optString("callback"));
			jsonToReturn.put("errorCode", errorCode);
			if (result != null) {
				jsonToReturn.put("result", result);
			}
			post(SELECT_SQL_CALLBACK, jsonToReturn);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Drops every table of the database. */
	public void clearDB() {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// "_" is a LIKE wildcard, so it is escaped with '!' to skip only names starting with
		// "sqlite_"; android_metadata is left to Android.
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
				+ " AND name NOT LIKE 'sqlite!_%' ESCAPE '!' AND name<>'android_metadata'", null);
		try {
			while (cursor.moveToNext()) {
				db.execSQL("DROP TABLE IF EXISTS " + quote(cursor.getString(0)));
			}
		} finally {
			cursor.close();
		}
	}

	private void post(int what, JSONObject json) {
		// With no Handler the answer is dropped.
		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(what, json));
		}
	}

	private static void ensureTable(SQLiteDatabase db, String table, JSONObject values) {
		// The _id column lets the table exist before any value column; the value columns are added
		// after it.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		Set<String> columns = new HashSet<String>();
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
		try {
			while (cursor.moveToNext()) {
				columns.add(cursor.getString(cursor.getColumnIndex("name")));
			}
		} finally {
			cursor.close();
		}
		Iterator<String> it = values.keys();
		while (it.hasNext()) {
			String column = it.next();
			// Existing columns are never retyped, so a later value of another type keeps the first
			// type.
			if (!columns.contains(column)) {
				db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column) + " "
						+ columnType(values.opt(column)));
			}
		}
	}

	/** The type of a new column, from its first value: numbers stay numbers when compared with query args. */
	private static String columnType(Object value) {
		if (value instanceof Integer || value instanceof Long || value instanceof Boolean) {
			return "INTEGER";
		} else if (value instanceof Number) {
			return "REAL";
		}
		return "TEXT";
	}

	private static ContentValues toContentValues(JSONObject values) throws JSONException {
		ContentValues cv = new ContentValues();
		Iterator<String> it = values.keys();
		while (it.hasNext()) {
			String column = it.next();
			Object value = values.get(column);
			// JSON null becomes SQL NULL; nested objects and arrays are stored as their JSON text.
			if (value == JSONObject.NULL) {
				cv.putNull(column);
			} else if (value instanceof Integer || value instanceof Long) {
				// Integer and Long go in as long, other numbers as double, matching the column
				// types chosen by columnType.
				cv.put(column, ((Number) value).longValue());
			} else if (value instanceof Number) {
				cv.put(column, ((Number) value).doubleValue());
			} else if (value instanceof Boolean) {
				cv.put(column, (Boolean) value);
			} else {
				cv.put(column, value.toString());
			}
		}
		return cv;
	}

	private static Object getValue(Cursor cursor, int i) {
		// BLOB values fall to the default branch and are read with getString.
		switch (cursor.getType(i)) {
		case Cursor.FIELD_TYPE_INTEGER:
			return cursor.getLong(i);
		case Cursor.FIELD_TYPE_FLOAT:
			return cursor.getDouble(i);
		case Cursor.FIELD_TYPE_NULL:
			return JSONObject.NULL;
		default:
			return cursor.getString(i);
		}
	}

	private static String quote(String name) {
		// Embedded quotes are doubled, so a"b becomes "a""b" and stays one identifier.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
