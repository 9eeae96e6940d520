/*
 * Column names for category rows, used as plain string constants. BaseColumns adds _ID and _COUNT,
 * so ID names a separate column, spelled "Id", not the row id.
 */
package com.allatra.provider;

import android.provider.BaseColumns;

/**
 * Columns of the categorys table.
 */
public interface CategoryColumns extends BaseColumns {
    String ID = "Id";
    String NAME = "Name";
    String PHOTO = "Photo";
    String TARGET_LANGUAGE = "targetLanguage";
    String DESCRIPTION = "Description";
    String CUTOFF_EXCELLENT = "CutoffExcellent";
    String CUTOFF_GOOD = "CutoffGood";
    String CUTOFF_FAIR_HIGH = "CutoffFairHigh";
    String CUTOFF_FAIR_MEDIUM = "CutoffFairMedium";
    String CUTOFF_FAIR_LOW = "CutoffFairLow";
}
