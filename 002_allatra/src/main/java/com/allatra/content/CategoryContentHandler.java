/*
 * Replaces the category table with the rows of the reply's list, keeping only the listed columns.
 * It adds no extra columns and scopes nothing, so each successful reply leaves exactly the
 * categories it contained.
 */
package com.allatra.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allatra.provider.AllatraContract.Categorys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the reply of category.jsp (list "Categorys") in the {@link AllatraProvider}'s categorys table;
 * the whole table is replaced.
 */
public class CategoryContentHandler extends AllatraContentHandler {

	/**
	 * This is the key of the array inside the reply.
	 */
	static final String LIST = "Categorys";

	/**
	 * Only these keys are copied from each object; any other fields in the reply are ignored.
	 */
	private static final String[] COLUMNS = {
			Categorys.ID,
			Categorys.NAME,
			Categorys.PHOTO,
			Categorys.TARGET_LANGUAGE,
			Categorys.DESCRIPTION,
			Categorys.CUTOFF_EXCELLENT,
			Categorys.CUTOFF_GOOD,
			Categorys.CUTOFF_FAIR_HIGH,
			Categorys.CUTOFF_FAIR_MEDIUM,
			Categorys.CUTOFF_FAIR_LOW
	};

	public CategoryContentHandler(Context context, SQLiteOpenHelper openHelper) {
		super(context, openHelper);
	}

	@Override
	protected int parse(SQLiteDatabase db, JSONObject reply) throws JSONException {
		ContentValues scope = new ContentValues();
		// A null where clause deletes the whole table before the inserts, and no where arguments
		// are passed.
		return replaceRows(db, AllatraProvider.CATEGORYS_TABLE_NAME, reply.getJSONArray(LIST), COLUMNS, scope, null);
	}
}
