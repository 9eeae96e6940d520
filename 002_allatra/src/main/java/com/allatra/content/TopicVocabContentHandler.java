/*
 * Saves one topic's vocabulary list. Each element of the "Vocabs" array becomes a row with the
 * listed columns, plus the topic id given at construction. replaceRows swaps out only the rows
 * whose topic id matches, so other topics' rows stay as they are.
 */
package com.allatra.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allatra.provider.AllatraContract.Vocabs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the reply of getOneTopicVocs.jsp (list "Vocabs") in the {@link AllatraProvider}'s topic_vocabs table;
 * the rows with this topicId are replaced.
 */
public class TopicVocabContentHandler extends AllatraContentHandler {

	static final String LIST = "Vocabs";

	/**
	 * PACKAGE_ID and LESSON_LANGUAGE are read from each element, while the topic id comes only
	 * from mTopicId.
	 */
	private static final String[] COLUMNS = {
			Vocabs.WORD_ID,
			Vocabs.ENGLISH,
			Vocabs.CHINESE,
			Vocabs.PINYIN,
			Vocabs.PINYIN_TONE,
			Vocabs.AUDIO,
			Vocabs.CREATE_DATE,
			Vocabs.UNIT_ID,
			Vocabs.PACKAGE_ID,
			Vocabs.LESSON_LANGUAGE,
			Vocabs.EXAMPLE,
			Vocabs.NATIVE_TRANSLATION,
			Vocabs.IS_OWNED
	};

	private String mTopicId;

	public TopicVocabContentHandler(Context context, SQLiteOpenHelper openHelper, String topicId) {
		super(context, openHelper);
		mTopicId = topicId;
	}

	@Override
	protected int parse(SQLiteDatabase db, JSONObject reply) throws JSONException {
		// mTopicId is both the value written and the selection argument, so the rows written now
		// are exactly the set the next call for this topic replaces.
		ContentValues scope = new ContentValues();
		scope.put(Vocabs.TOPIC_ID, mTopicId);
		return replaceRows(db, AllatraProvider.TOPIC_VOCABS_TABLE_NAME, reply.getJSONArray(LIST), COLUMNS, scope,
				Vocabs.TOPIC_ID + "=?", mTopicId);
	}
}
