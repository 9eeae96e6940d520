/*
 * Fetches a service reply through URLConnection and stores it in SQLite. getContent reads the
 * whole stream as UTF-8 and parses it as JSON. It rejects any reply whose Result is not the
 * success value, then calls the subclass's parse inside a single transaction. Subclasses usually
 * hand their list to replaceRows, which deletes the rows in scope and inserts the new ones.
 * Because both steps run in the same transaction, readers see either the old set or the new set.
 * Every failure, whether unreadable JSON, a missing list or a non-success result, is reported as
 * an IOException, and a failure inside parse rolls back the delete.
 */
package com.allatra.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.feeds.ContentHandlerUtils;
import com.allatra.service.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a content service's JSON reply and stores it in the provider's tables.
 * A reply is an object {"Result":"Success", LIST:[{column:value,...},...]}, where LIST is the name
 * each handler reads (Servers, Categorys, Packages...); any other Result is an error, told by "ErrorDescription".
 * getContent returns the number of rows stored.
 */
public abstract class AllatraContentHandler extends ContentHandler {

	/**
	 * Kept for subclasses.
	 */
	protected Context mContext;
	/**
	 * Gives getContent its writable database.
	 */
	protected SQLiteOpenHelper mOpenHelper;

	public AllatraContentHandler(Context context, SQLiteOpenHelper openHelper) {
		mContext = context;
		mOpenHelper = openHelper;
	}

	/**
	 * Stores the rows of the reply; called inside a transaction.
	 * @return the number of rows stored
	 */
	protected abstract int parse(SQLiteDatabase db, JSONObject reply) throws JSONException;

	@Override
	public Object getContent(URLConnection connection) throws IOException {
		JSONObject reply;
		try {
			// The stream is decompressed before it is read, and any JSON syntax error is reported
			// as an IOException.
			reply = new JSONObject(readString(ContentHandlerUtils.getUncompressedInputStream(connection)));
		} catch (JSONException e) {
			throw new IOException("Invalid reply: " + e.getMessage());
		}
		// optString returns "" for a missing key, so a reply without Result also counts as a
		// failure.
		if (!Constants.Result.SUCCESS.equals(reply.optString(Constants.Response.RESULT))) {
			throw new IOException(reply.optString(Constants.Response.ERR_DESC, "Request failed"));
		}

		// Nothing is written until the reply has passed the Result check.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			int count = parse(db, reply);
			// This is reached only if parse returned normally; otherwise the transaction ends
			// without being marked successful and everything is rolled back.
			db.setTransactionSuccessful();
			// The count is boxed into an Integer, which is the Object that getContent returns.
			return count;
		} catch (JSONException e) {
			throw new IOException("Invalid reply: " + e.getMessage());
		} finally {
			// endTransaction always runs, committing or rolling back depending on whether
			// setTransactionSuccessful was reached.
			db.endTransaction();
		}
	}

	/**
	 * Replaces the rows of the table that match where/whereArgs by the rows of the list:
	 * each row takes the listed columns from its JSON object and the values of scope.
	 */
	protected int replaceRows(SQLiteDatabase db, String table, JSONArray rows, String[] columns,
			ContentValues scope, String where, String... whereArgs) throws JSONException {
		// A null where clause deletes every row in the table.
		db.delete(table, where, whereArgs);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// The scope is copied for each row, so values from one row never leak into the next.
			ContentValues values = new ContentValues(scope);
			for (String column : columns) {
				// Absent or null columns are not put, so the table supplies its own default for
				// them.
				if (row.has(column) && !row.isNull(column)) {
					// getString stores numbers and booleans as their text; for example, 3 becomes
					// "3".
					values.put(column, row.getString(column));
				}
			}
			// On a clash with a unique constraint the new row replaces the stored one, so a list
			// with repeated keys ends up keeping its last entry.
			db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
		// The count is the length of the list, even when some inserts replaced earlier rows.
		return rows.length();
	}

	private static String readString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			// The body is decoded as UTF-8 whatever charset the connection declares.
			return out.toString("UTF-8");
		} finally {
			// The stream is closed even when reading fails.
			in.close();
		}
	}
}
