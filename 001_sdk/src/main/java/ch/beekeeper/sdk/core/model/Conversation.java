/*
 * Summary of one conversation: name, avatar, profile, latest snippet, replied flag, unread count
 * and modification date. Only the snippet, replied flag and unread count have setters; the other
 * fields have getters only.
 */
package ch.beekeeper.sdk.core.model;

import java.util.Date;

public class Conversation
{
    private int id;
    private String name;
    private String avatar;
    private String profile;
    private String snippet;
    private boolean replied;
    private int unread;
    private Date modified;

    public int getId()
    {
        return id;
    }

    public String getAvatar()
    {
        return avatar;
    }

    public String getName()
    {
        return name;
    }

    public String getSnippet()
    {
        return snippet;
    }

    public void setSnippet(String snippet)
    {
        this.snippet = snippet;
    }

    public boolean isReplied()
    {
        return replied;
    }

    public void setReplied(boolean reply)
    {
        replied = reply;
    }

    public int getUnread()
    {
        return unread;
    }

    public void setUnread(int count)
    {
        // Stores the count as given; 0 means no unread items.
        unread = count;
    }

    public Date getModified()
    {
        // Returns a copy of the date; null stays null.
        return modified != null ? new Date(modified.getTime()) : null;
    }

    public String getProfile()
    {
        return profile;
    }
}
