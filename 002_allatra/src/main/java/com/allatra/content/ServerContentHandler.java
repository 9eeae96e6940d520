/*
 * Replaces the servers table with the rows of the reply's list, copying only the listed columns.
 * There is no scope and no filter, so after a successful reply the table holds exactly the servers
 * that were sent.
 */
package com.allatra.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allatra.provider.AllatraContract.Servers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the reply of getQasar.jsp (list "Servers") in the {@link AllatraProvider}'s servers table;
 * the whole table is replaced.
 */
public class ServerContentHandler extends AllatraContentHandler {

	static final String LIST = "Servers";

	/**
	 * Columns the reply leaves out or sends as null fall back to the table's defaults.
	 */
	private static final String[] COLUMNS = {
			Servers.ID,
			Servers.NAME,
			Servers.MEDIA_HOST,
			Servers.QASAR_URL,
			Servers.QASAR_HOST,
			Servers.API_HOST,
			Servers.DEFAULT_USER_LANGUAGE,
			Servers.PARTNER,
			Servers.LANGUAGE_LIST,
			Servers.IS_DEFAULT
	};

	public ServerContentHandler(Context context, SQLiteOpenHelper openHelper) {
		super(context, openHelper);
	}

	@Override
	protected int parse(SQLiteDatabase db, JSONObject reply) throws JSONException {
		ContentValues scope = new ContentValues();
		// A null where clause clears the whole table inside the same transaction as the inserts,
		// so a failed reply keeps the old list.
		return replaceRows(db, AllatraProvider.SERVERS_TABLE_NAME, reply.getJSONArray(LIST), COLUMNS, scope, null);
	}
}
