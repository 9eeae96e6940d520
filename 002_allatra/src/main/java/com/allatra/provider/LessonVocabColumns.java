/*
 * Column names for lesson vocabulary rows, each tying a word (WordId) to a lesson (LessonId) in
 * one lesson language, with the word's text, audio, image and example columns.
 */
package com.allatra.provider;

import android.provider.BaseColumns;

/**
 * Columns of the lesson_vocabs table.
 */
public interface LessonVocabColumns extends BaseColumns {
    String LESSON_ID = "LessonId";
    String LESSON_LANGUAGE = "LessonLanguage";
    String WORD_ID = "WordId";
    String ENGLISH = "English";
    String CHINESE = "Chinese";
    String PINYIN = "Pinyin";
    /**
     * Pinyin and its toned form are two separate columns, and the example sentence repeats the
     * pair in PinyinExample and PinyinExampleTone.
     */
    String PINYIN_TONE = "PinyinTone";
    String AUDIO = "Audio";
    String CHINESE_EXAMPLE = "ChineseExample";
    String ENGLISH_EXAMPLE = "EnglishExample";
    String IMAGE = "Image";
    String DEFINITION = "Definition";
    String PINYIN_EXAMPLE = "PinyinExample";
    String PINYIN_EXAMPLE_TONE = "PinyinExampleTone";
    String NATIVE_TRANSLATION = "NativeTranslation";
    String WORD_TYPE = "WordType";
    String EXAMPLE_AUDIO = "ExampleAudio";
    String NATIVE_EXAMPLE_TRANSLATION = "NativeExampleTranslation";
    /**
     * The example sentence and the word itself each have their own grammar column.
     */
    String ASR_EXAMPLE_GRAMMAR = "ASRExampleGrammar";
    String ASR_GRAMMAR = "ASRGrammar";
    String ORIGIN = "Origin";
    String TIP = "Tip";
}
