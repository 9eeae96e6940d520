/*
 * Column names shared by two vocabulary tables, so one set of constants builds queries on either;
 * a row ties a word (WordId) to a user and to a topic, unit and package.
 */
package com.allatra.provider;

import android.provider.BaseColumns;

/**
 * Columns of the topic_vocabs and user_vocabs tables.
 */
public interface VocabColumns extends BaseColumns {
    String USER_ID = "UserId";
    String WORD_ID = "WordId";
    String ENGLISH = "English";
    String CHINESE = "Chinese";
    String PINYIN = "Pinyin";
    String PINYIN_TONE = "PinyinTone";
    String AUDIO = "Audio";
    String CREATE_DATE = "CreateDate";
    String TOPIC_ID = "TopicId";
    String UNIT_ID = "UnitId";
    String PACKAGE_ID = "PackageID";
    String LESSON_LANGUAGE = "LessonLanguage";
    String EXAMPLE = "Example";
    String NATIVE_TRANSLATION = "NativeTranslation";
    String IS_OWNED = "IsOwned";
}
