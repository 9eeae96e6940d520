/*
 * Chat-style message built from either a Post or a Comment by copying name, avatar, text and
 * creation date. Both constructors set sent_by_user to false and leave id at 0 and profile at
 * null.
 */
package ch.beekeeper.sdk.core.model;

import java.util.Date;

public class Message
{
    private int id;
    private String name;
    private String profile;
    private String avatar;
    private String text;
    private boolean sent_by_user;
    private Date created;

    public Message(Post post)
    {
        name = post.getName();
        avatar = post.getAvatar();
        text = post.getText();
        sent_by_user = false;
        created = post.getCreated();
    }

    public Message(Comment comment)
    {
        name = comment.getName();
        avatar = comment.getAvatar();
        text = comment.getText();
        sent_by_user = false;
        // Comment.getCreated already returns a copy, so this message shares no Date with the
        // comment.
        created = comment.getCreated();
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getAvatar()
    {
        return avatar;
    }

    public String getText()
    {
        return text;
    }

    public boolean isSent_by_user()
    {
        return sent_by_user;
    }

    public Date getCreated()
    {
        // Returns a copy; null stays null.
        return created != null ? new Date(created.getTime()) : null;
    }

    public String getProfile()
    {
        return profile;
    }
}
