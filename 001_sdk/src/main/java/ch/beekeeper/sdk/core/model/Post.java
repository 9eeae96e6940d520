/*
 * Holds one post of a stream: its text, photos, author display data, per-user flags and counters,
 * comments, labels and mentions. Most fields can only be read; the like, comment, subscription and
 * report flags and counts also have setters, so they can change after the post is built. The
 * view-side fields photoFailed and photoHeight start as false and 0 and change only through their
 * own setters. The created and labels getters hand out copies, while the label, mention and
 * mention-detail getters return empty values instead of null.
 */
package ch.beekeeper.sdk.core.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Post {

    private int id;
    private String title;
    private String text;
    private Photo[] photos;
    private String name;
    private String avatar;
    private String type;
    /**
     * Set by neither constructor; stays false until setPhotoFailed is called.
     */
    private boolean photoFailed = false;
    private int photoHeight = 0;
    private boolean anonymous;
    private boolean moderated;
    private boolean unread;
    private boolean subscribed_by_user;
    private boolean liked_by_user;
    private boolean posted_by_user;
    private boolean reportable;
    private boolean closed;
    private boolean reported_by_user;
    private Date created;
    private Comment[] comments;
    private String photo;
    private String profile;
    private String[] labels;
    private String[] mentions;
    private String source;
    private String display_name;
    private String display_name_extension;
    private Map<String, String> mention_details;

    private int streamid;
    private int comment_count;
    private int like_count;
    private int report_count;

    /**
     * Builds a post known only by id. comments starts as an empty array, while photos, streamid
     * and every other field keep their defaults (null, 0, false).
     */
    public Post(int id) {
        this.id = id;
        comments = new Comment[]{};
    }

    /**
     * Builds a post for a stream from photo URLs. photos must not be null; each URL is wrapped in
     * a Photo in the same order, so two URLs give two Photo objects. comments stays null here,
     * unlike in the id constructor.
     */
    public Post(int streamid, String title, String text, String[] photos) {
        this.streamid = streamid;
        this.title = title;
        this.text = text;
        this.photos = new Photo[photos.length];
        for (int i = 0; i < this.photos.length; i++) {
            this.photos[i] = new Photo(photos[i]);
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public int getStreamid() {
        return streamid;
    }

    public int getComment_count() {
        return comment_count;
    }

    public void setComment_count(int comment_count) {
        this.comment_count = comment_count;
    }

    public int getLike_count() {
        return like_count;
    }

    public void setLike_count(int like_count) {
        this.like_count = like_count;
    }

    public int getReport_count() {
        return report_count;
    }

    public boolean isUnread() {
        return unread;
    }

    public boolean isSubscribed_by_user() {
        return subscribed_by_user;
    }

    public void setSubscribed_by_user(boolean subscribed_by_user) {
        this.subscribed_by_user = subscribed_by_user;
    }

    public boolean isLiked_by_user() {
        return liked_by_user;
    }

    public void setLiked_by_user(boolean liked_by_user) {
        this.liked_by_user = liked_by_user;
    }

    public boolean isPosted_by_user() {
        return posted_by_user;
    }

    public boolean isModerated() {
        return moderated;
    }

    public boolean isReportedByUser() {
        return this.reported_by_user;
    }

    public void setReported_by_user(boolean reported_by_user) {
        this.reported_by_user = reported_by_user;
    }

    public String getType() {
        return type;
    }

    public Date getCreated() {
        // Returns a copy, so changing the returned Date leaves the post unchanged; null when no
        // creation date is set.
        return created != null ? new Date(created.getTime()) : null;
    }

    public Comment[] getComments() {
        // Returns the stored array itself, so writes into it change the post; null for a post
        // built from photo URLs.
        return comments;
    }

    public void setPhotoFailed(boolean photoFailed) {
        this.photoFailed = photoFailed;
    }

    public boolean hasPhotoFailed() {
        return photoFailed;
    }

    public void setPhotoHeight(int photoHeight) {
        this.photoHeight = photoHeight;
    }

    public int getPhotoHeight() {
        return photoHeight;
    }

    public String getProfile() {
        return profile;
    }

    public String getSource() {
        return source;
    }

    public boolean isReportable() {
        return reportable;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getDisplay_name_extension() {
        return display_name_extension;
    }

    public String[] getLabels() {
        // Returns a clone of the stored array, or a new empty array when it is null, so the result
        // is never null.
        return labels != null ? labels.clone() : new String[]{};
    }

    public Map<String, String> getMention_details() {
        // Unlike getLabels, this returns the stored map itself when present; when absent it
        // returns a new empty HashMap, so edits to that map are not kept.
        return mention_details != null ? mention_details : new HashMap<String, String>();
    }

    public String[] getMentions() {
        // Returns the stored array itself rather than a copy; null becomes a new empty array.
        return mentions != null ? mentions : new String[]{};
    }

    public Photo[] getPhotos() {
        return photos;
    }

    public String getPhoto() {
        return photo;
    }

    public static class Photo {
        private String url;

        /**
         * Private, so outside code cannot call it; Post's URL constructor wraps each URL through
         * it.
         */
        private Photo(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
