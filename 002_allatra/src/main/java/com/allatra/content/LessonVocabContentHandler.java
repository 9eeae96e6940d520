/*
 * Replaces the vocabulary of one lesson in one language with the rows of the reply. Both keys come
 * from the constructor, so each handler instance serves one request. They are stamped into every
 * row and together form the delete filter. As a result, refreshing one language of a lesson leaves
 * the rows of its other languages untouched.
 */
package com.allatra.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allatra.provider.AllatraContract.LessonVocabs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the reply of getOneLessonVocs.jsp (list "Vocabs") in the {@link AllatraProvider}'s lesson_vocabs table;
 * the rows with this lessonId and lessonLanguage are replaced.
 */
public class LessonVocabContentHandler extends AllatraContentHandler {

	static final String LIST = "Vocabs";

	/**
	 * Only these keys are copied from each vocabulary object; missing or null ones are left to the
	 * table's defaults.
	 */
	private static final String[] COLUMNS = {
			LessonVocabs.WORD_ID,
			LessonVocabs.ENGLISH,
			LessonVocabs.CHINESE,
			LessonVocabs.PINYIN,
			LessonVocabs.PINYIN_TONE,
			LessonVocabs.AUDIO,
			LessonVocabs.CHINESE_EXAMPLE,
			LessonVocabs.ENGLISH_EXAMPLE,
			LessonVocabs.IMAGE,
			LessonVocabs.DEFINITION,
			LessonVocabs.PINYIN_EXAMPLE,
			LessonVocabs.PINYIN_EXAMPLE_TONE,
			LessonVocabs.NATIVE_TRANSLATION,
			LessonVocabs.WORD_TYPE,
			LessonVocabs.EXAMPLE_AUDIO,
			LessonVocabs.NATIVE_EXAMPLE_TRANSLATION,
			LessonVocabs.ASR_EXAMPLE_GRAMMAR,
			LessonVocabs.ASR_GRAMMAR,
			LessonVocabs.ORIGIN,
			LessonVocabs.TIP
	};

	/**
	 * The lesson id is the first key of the delete filter.
	 */
	private String mLessonId;
	/**
	 * The language is the second key of the delete filter.
	 */
	private String mLessonLanguage;

	public LessonVocabContentHandler(Context context, SQLiteOpenHelper openHelper, String lessonId, String lessonLanguage) {
		super(context, openHelper);
		mLessonId = lessonId;
		mLessonLanguage = lessonLanguage;
	}

	@Override
	protected int parse(SQLiteDatabase db, JSONObject reply) throws JSONException {
		ContentValues scope = new ContentValues();
		scope.put(LessonVocabs.LESSON_ID, mLessonId);
		// Stamping the language into every row lets a later refresh of the same lesson and
		// language find and delete exactly these rows.
		scope.put(LessonVocabs.LESSON_LANGUAGE, mLessonLanguage);
		// The two arguments bind to the two placeholders in order: lesson id first, then language.
		return replaceRows(db, AllatraProvider.LESSON_VOCABS_TABLE_NAME, reply.getJSONArray(LIST), COLUMNS, scope,
				LessonVocabs.LESSON_ID + "=?" + " AND " + LessonVocabs.LESSON_LANGUAGE + "=?", mLessonId, mLessonLanguage);
	}
}
