/*
 * One notification entry with avatar, profile, text, notification kind, unread flag and creation
 * date. It also holds data_type, data_id and postid. Only the unread flag has a setter; no
 * constructor assigns the other fields.
 */
package ch.beekeeper.sdk.core.model;

import java.util.Date;

public class Notification
{
    private String avatar;
    private String profile;
    private String text;
    private NotificationType notification_type;
    private boolean unread;
    private Date created;
    private DataType data_type;
    private int data_id;
    private int postid;

    public Notification()
    {
    }

    public String getAvatar()
    {
        return avatar;
    }

    public String getProfile()
    {
        return profile;
    }

    public String getText()
    {
        return text;
    }

    public NotificationType getNotification_type()
    {
        return notification_type;
    }

    public boolean isUnread()
    {
        return unread;
    }

    public void setUnread(boolean isUnread)
    {
        // Stores the flag as given.
        unread = isUnread;
    }

    public DataType getData_type()
    {
        return data_type;
    }

    public int getData_id()
    {
        return data_id;
    }

    public int getPostid()
    {
        return postid;
    }

    public Date getCreated()
    {
        return created != null ? new Date(created.getTime()) : null;
    }

    /**
     * Five kinds; the constants are written in lowercase with underscores.
     */
    public enum NotificationType
    {
        commented_on_your_post,
        liked_your_post,
        also_commented_on_post,
        liked_your_comment,
        new_post
    }

    /**
     * Three data kinds: post, comment and conversation.
     */
    public enum DataType
    {
        post,
        comment,
        conversation
    }
}
