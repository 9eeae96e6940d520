/*
 * Saves a user's message list. Each element of the reply's "Messages" array becomes a row of the
 * messages table with the listed columns, plus the user id passed in. replaceRows swaps out only
 * that user's rows, so other users' messages remain.
 */
package com.allatra.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allatra.provider.AllatraContract.Messages;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the reply of getUserMessages.jsp (list "Messages") in the {@link AllatraProvider}'s messages table;
 * the rows with this userId are replaced.
 */
public class UserMessageContentHandler extends AllatraContentHandler {

	static final String LIST = "Messages";

	/**
	 * IS_READ is taken from the server reply, so after a refresh the stored read flags are the
	 * server's.
	 */
	private static final String[] COLUMNS = {
			Messages.MESSAGE_ID,
			Messages.SENDER_ID,
			Messages.CREATE_DATE,
			Messages.SEND_NAME,
			Messages.SUBJECT,
			Messages.CONTENT,
			Messages.IS_READ
	};

	private String mUserId;

	public UserMessageContentHandler(Context context, SQLiteOpenHelper openHelper, String userId) {
		super(context, openHelper);
		mUserId = userId;
	}

	@Override
	protected int parse(SQLiteDatabase db, JSONObject reply) throws JSONException {
		ContentValues scope = new ContentValues();
		scope.put(Messages.USER_ID, mUserId);
		return replaceRows(db, AllatraProvider.MESSAGES_TABLE_NAME, reply.getJSONArray(LIST), COLUMNS, scope,
				Messages.USER_ID + "=?", mUserId);
	}
}
