/*
 * Saves a user's whole vocabulary for one lesson language. Each "Vocabs" element becomes a row
 * with the listed columns, plus the user id and language given at construction. The replace covers
 * only rows that match both values.
 */
package com.allatra.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allatra.provider.AllatraContract.UserVocabs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the reply of getUserAllVocs.jsp (list "Vocabs") in the {@link AllatraProvider}'s user_vocabs table;
 * the rows with this userId and lessonLanguage are replaced.
 */
public class UserVocabContentHandler extends AllatraContentHandler {

	static final String LIST = "Vocabs";

	/**
	 * Unlike the topic vocabulary columns, TOPIC_ID is read from each element, and the language is
	 * not: it comes from the scope.
	 */
	private static final String[] COLUMNS = {
			UserVocabs.WORD_ID,
			UserVocabs.ENGLISH,
			UserVocabs.CHINESE,
			UserVocabs.PINYIN,
			UserVocabs.PINYIN_TONE,
			UserVocabs.AUDIO,
			UserVocabs.CREATE_DATE,
			UserVocabs.TOPIC_ID,
			UserVocabs.UNIT_ID,
			UserVocabs.PACKAGE_ID,
			UserVocabs.EXAMPLE,
			UserVocabs.NATIVE_TRANSLATION
	};

	private String mUserId;
	private String mLessonLanguage;

	public UserVocabContentHandler(Context context, SQLiteOpenHelper openHelper, String userId, String lessonLanguage) {
		super(context, openHelper);
		mUserId = userId;
		mLessonLanguage = lessonLanguage;
	}

	@Override
	protected int parse(SQLiteDatabase db, JSONObject reply) throws JSONException {
		// The two scope values double as the selection arguments, in the order of the "?" marks:
		// user id first, then language. Example: user "u1" with language "en" replaces only the
		// u1/en rows, and u1's rows for other languages remain.
		ContentValues scope = new ContentValues();
		scope.put(UserVocabs.USER_ID, mUserId);
		scope.put(UserVocabs.LESSON_LANGUAGE, mLessonLanguage);
		return replaceRows(db, AllatraProvider.USER_VOCABS_TABLE_NAME, reply.getJSONArray(LIST), COLUMNS, scope,
				UserVocabs.USER_ID + "=?" + " AND " + UserVocabs.LESSON_LANGUAGE + "=?", mUserId, mLessonLanguage);
	}
}
