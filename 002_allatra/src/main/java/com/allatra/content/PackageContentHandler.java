/*
 * Replaces the packages of one category with the rows of the reply. Every row is stamped with the
 * category id and user id from the constructor. The delete is scoped by category only, so rows of
 * that category stored for any user are cleared before the new ones are written.
 */
package com.allatra.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allatra.provider.AllatraContract.Packages;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the reply of getCategoryPackages.jsp (list "Packages") in the {@link AllatraProvider}'s packages table;
 * the rows with this categoryId are replaced.
 */
public class PackageContentHandler extends AllatraContentHandler {

	static final String LIST = "Packages";

	/**
	 * Only these keys are copied from each package object; values such as IS_OWNED and DAYS_LEFT
	 * are stored as text.
	 */
	private static final String[] COLUMNS = {
			Packages.ID,
			Packages.NAME,
			Packages.DESCRIPTION,
			Packages.PRICE,
			Packages.CREATE_DATE,
			Packages.START_DATE,
			Packages.DURATION,
			Packages.PHOTO,
			Packages.TOPIC_NUM,
			Packages.DISPLAY_TYPE,
			Packages.IS_OWNED,
			Packages.DAYS_LEFT
	};

	/**
	 * The category id is stamped into every row and is also the delete filter.
	 */
	private String mCategoryId;
	/**
	 * The user id is stamped into every row but is not part of the delete.
	 */
	private String mUserId;

	public PackageContentHandler(Context context, SQLiteOpenHelper openHelper, String categoryId, String userId) {
		super(context, openHelper);
		mCategoryId = categoryId;
		mUserId = userId;
	}

	@Override
	protected int parse(SQLiteDatabase db, JSONObject reply) throws JSONException {
		ContentValues scope = new ContentValues();
		scope.put(Packages.CATEGORY_ID, mCategoryId);
		// The reply's package objects do not carry these scope columns, so they come from here.
		scope.put(Packages.USER_ID, mUserId);
		// A single placeholder bound to mCategoryId limits the delete to that category.
		return replaceRows(db, AllatraProvider.PACKAGES_TABLE_NAME, reply.getJSONArray(LIST), COLUMNS, scope,
				Packages.CATEGORY_ID + "=?", mCategoryId);
	}
}
