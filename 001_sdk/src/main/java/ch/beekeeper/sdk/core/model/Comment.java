/*
 * Holds one comment on a post: author details, text, like and report state, moderation flags,
 * mentions and creation date. Only the like count and the liked and reported flags have setters.
 * No constructor or setter assigns the other fields, so they keep their defaults unless set
 * directly.
 */
package ch.beekeeper.sdk.core.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Comment
{
    private int id;
    private String text;
    private String name;
    private String profile;
    private String avatar;
    private int like_count;
    private int report_count;
    private boolean anonymous;
    private boolean posted_by_user;
    private boolean moderated;
    private boolean liked_by_user;
    private boolean reported_by_user;
    private int postid;
    private Date created;
    private boolean reportable;
    private String source;
    private String display_name;
    private String display_name_extension;
    private String[] mentions;
    private Map<String, String> mention_details;

    public int getId()
    {
        return id;
    }

    public String getText()
    {
        return text;
    }

    public String getName()
    {
        return name;
    }

    public String getProfile()
    {
        return profile;
    }

    public String getAvatar()
    {
        return avatar;
    }

    public int getLike_count()
    {
        return like_count;
    }

    /**
     * Stores the count as given and does not change liked_by_user; callers update the two
     * separately.
     */
    public void setLike_count(int count)
    {
        like_count = count;
    }

    public int getReport_count()
    {
        return report_count;
    }

    public boolean isAnonymous()
    {
        return anonymous;
    }

    public boolean isPosted_by_user()
    {
        return posted_by_user;
    }

    public boolean isModerated()
    {
        return moderated;
    }

    public boolean isLiked_by_user()
    {
        return liked_by_user;
    }

    public void setLiked_by_user(boolean isLiked)
    {
        liked_by_user = isLiked;
    }

    public boolean isReported_by_user()
    {
        return reported_by_user;
    }

    public void setReported_by_user(boolean isReported)
    {
        reported_by_user = isReported;
    }

    public int getPostid()
    {
        return postid;
    }

    public Date getCreated()
    {
        // Returns a copy, so changing the returned Date leaves the stored one unchanged; a null
        // date stays null.
        return created != null ? new Date(created.getTime()) : null;
    }

    public boolean isReportable()
    {
        return reportable;
    }

    public String getSource()
    {
        return source;
    }

    public String getDisplay_name()
    {
        return display_name;
    }

    public String getDisplay_name_extension()
    {
        return display_name_extension;
    }

    public String[] getMentions()
    {
        // A null array yields a new empty array. A non-null array is returned itself, so writing
        // to it changes this comment.
        return mentions != null ? mentions : new String[0];
    }

    public Map<String, String> getMention_details()
    {
        // A null map yields a new empty HashMap on each call, so entries put into it are not kept.
        // A non-null map is returned itself.
        return mention_details != null ? mention_details : new HashMap<>();
    }
}
