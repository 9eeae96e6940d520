/*
 * Replaces the lessons of one topic with the rows of the reply. Both ids come from the
 * constructor, so each handler instance serves one request. Every row is stamped with the topic id
 * and user id, and the delete is scoped by topic id.
 */
package com.allatra.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allatra.provider.AllatraContract.Lessons;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the reply of getOneTopic.jsp (list "Lessons") in the {@link AllatraProvider}'s lessons table;
 * the rows with this topicId are replaced.
 */
public class LessonContentHandler extends AllatraContentHandler {

	static final String LIST = "Lessons";

	private static final String[] COLUMNS = {
			Lessons.ID,
			Lessons.NAME,
			Lessons.DISPLAY_TYPE,
			Lessons.TYPE,
			Lessons.PHOTO,
			Lessons.PLAY_URL,
			Lessons.PASSED_TIMES,
			Lessons.FAILED_TIMES,
			Lessons.LESSON_LANGUAGE,
			Lessons.LOCKED
	};

	/**
	 * The topic id is written into every row and is also the delete filter.
	 */
	private String mTopicId;
	/**
	 * The user id is written into every row but plays no part in the delete.
	 */
	private String mUserId;

	public LessonContentHandler(Context context, SQLiteOpenHelper openHelper, String topicId, String userId) {
		super(context, openHelper);
		mTopicId = topicId;
		mUserId = userId;
	}

	@Override
	protected int parse(SQLiteDatabase db, JSONObject reply) throws JSONException {
		ContentValues scope = new ContentValues();
		scope.put(Lessons.TOPIC_ID, mTopicId);
		// Both values go into every row, because the lesson objects in the reply do not carry
		// these columns.
		scope.put(Lessons.USER_ID, mUserId);
		// The delete matches only the topic, so it clears that topic's rows whatever their user
		// id; the new rows are then inserted with mUserId.
		return replaceRows(db, AllatraProvider.LESSONS_TABLE_NAME, reply.getJSONArray(LIST), COLUMNS, scope,
				Lessons.TOPIC_ID + "=?", mTopicId);
	}
}
