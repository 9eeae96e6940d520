/*
 * Column names for package rows, which sit under a category through CategoryID and carry a UserId
 * next to ownership, price, date, duration and days-left columns.
 */
package com.allatra.provider;

import android.provider.BaseColumns;

/**
 * Columns of the packages table.
 */
public interface PackageColumns extends BaseColumns {
    String CATEGORY_ID = "CategoryID";
    String ID = "Id";
    String USER_ID = "UserId";
    String NAME = "Name";
    String DESCRIPTION = "Description";
    String PRICE = "Price";
    String CREATE_DATE = "CreateDate";
    String START_DATE = "StartDate";
    String DURATION = "Duration";
    String PHOTO = "Photo";
    String TOPIC_NUM = "TopicNum";
    String DISPLAY_TYPE = "Display_Type";
    String IS_OWNED = "IsOwned";
    String DAYS_LEFT = "DaysLeft";
}
