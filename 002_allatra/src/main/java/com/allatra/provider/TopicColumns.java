/*
 * Column names for topic rows, which point to their package through PackageId and keep passed and
 * total lesson counts beside lock, price, free and ownership columns.
 */
package com.allatra.provider;

import android.provider.BaseColumns;

/**
 * Columns of the topics table.
 */
public interface TopicColumns extends BaseColumns {
    String ID = "Id";
    String USER_ID = "UserId";
    String NAME = "Name";
    String PHOTO = "Photo";
    String LOCKED = "Locked";
    String PRICE = "Price";
    String IS_OWNED = "IsOwned";
    String PASSED_LESSON_NUM = "PassedLessonNum";
    String TOTAL_LESSON_NUM = "TotalLessonNum";
    String IS_FREE = "IsFree";
    String PACKAGE_ID = "PackageId";
}
