/*
 * Saves the "Topics" array of a reply as topic rows, tagging each row with the package id and user
 * id given at construction. The base handler calls parse with an open database, and the inherited
 * replaceRows does the replacing. Its selection matches the package id only, while the scope
 * values also set the user id, so a package's rows stored under another user id fall inside the
 * replaced set.
 */
package com.allatra.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allatra.provider.AllatraContract.Topics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the reply of getOnePackage.jsp (list "Topics") in the {@link AllatraProvider}'s topics table;
 * the rows with this packageId are replaced.
 */
public class TopicContentHandler extends AllatraContentHandler {

	/**
	 * Key of the array read from the reply; getJSONArray throws JSONException when it is absent,
	 * so such a reply fails the parse.
	 */
	static final String LIST = "Topics";

	/**
	 * Columns that replaceRows fills from each element of the array.
	 */
	private static final String[] COLUMNS = {
			Topics.ID,
			Topics.NAME,
			Topics.PHOTO,
			Topics.LOCKED,
			Topics.PRICE,
			Topics.IS_OWNED,
			Topics.PASSED_LESSON_NUM,
			Topics.TOTAL_LESSON_NUM,
			Topics.IS_FREE
	};

	private String mPackageId;
	private String mUserId;

	public TopicContentHandler(Context context, SQLiteOpenHelper openHelper, String packageId, String userId) {
		super(context, openHelper);
		mPackageId = packageId;
		mUserId = userId;
	}

	@Override
	protected int parse(SQLiteDatabase db, JSONObject reply) throws JSONException {
		// These values are not read from the JSON; they go into every stored row and tie it to the
		// request that fetched it.
		ContentValues scope = new ContentValues();
		scope.put(Topics.PACKAGE_ID, mPackageId);
		scope.put(Topics.USER_ID, mUserId);
		return replaceRows(db, AllatraProvider.TOPICS_TABLE_NAME, reply.getJSONArray(LIST), COLUMNS, scope,
				Topics.PACKAGE_ID + "=?", mPackageId);
	}
}
