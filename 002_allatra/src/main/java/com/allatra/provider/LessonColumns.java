/*
 * Column names for lesson rows. Beside BaseColumns' _ID, a lesson has its own Id column and refers
 * to its user and its topic through UserId and TopicId.
 */
package com.allatra.provider;

import android.provider.BaseColumns;

/**
 * Columns of the lessons table.
 */
public interface LessonColumns extends BaseColumns {
    String ID = "Id";
    String NAME = "Name";
    String DISPLAY_TYPE = "Display_Type";
    String TYPE = "Type";
    String PHOTO = "Photo";
    String PLAY_URL = "PlayURL";
    String PASSED_TIMES = "PassedTimes";
    String FAILED_TIMES = "FailedTimes";
    String LESSON_LANGUAGE = "LessonLanguage";
    String LOCKED = "Locked";
    String USER_ID = "UserId";
    String TOPIC_ID = "TopicId";
}
