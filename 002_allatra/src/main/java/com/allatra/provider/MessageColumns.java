/*
 * Column names for message rows, kept per user (UserId) with their own MessageId, sender, subject,
 * content and an IsRead column.
 */
package com.allatra.provider;

import android.provider.BaseColumns;

/**
 * Columns of the messages table.
 */
public interface MessageColumns extends BaseColumns {
    String USER_ID = "UserId";
    String MESSAGE_ID = "MessageId";
    String SENDER_ID = "SenderId";
    String CREATE_DATE = "CreateDate";
    String SEND_NAME = "SendName";
    String SUBJECT = "Subject";
    String CONTENT = "Content";
    String IS_READ = "IsRead";
}
