/*
 * Models a user account: credentials, profile and display data, notification choices and account
 * state. Most fields have both a setter and a getter. created and used are copied on the way in
 * and on the way out, so no caller shares the stored Date. getDisplay_name falls back to name when
 * no display name is set.
 */
package ch.beekeeper.sdk.core.model;

import android.text.TextUtils;

import java.util.Date;

public class User {

    private String id;
    private String email;
    private String password;
    private String name;
    private String display_name;
    private String display_name_extension;
    /**
     * Marked transient, so Java serialization skips it and a restored User has streamid 0.
     */
    private transient int streamid;
    private boolean notifications;
    private boolean newsletter;
    private boolean push;
    private boolean anonymous;
    private String role;
    private String avatar;
    private String avatar_anonymous;
    private String review_status;
    private boolean beta;
    private boolean confirmed;
    private Date created;
    private Date used;
    private Field[] custom_fields;
    private String notifications_private;
    private String notifications_public;
    private boolean digest_mails;
    private String profile;

    /**
     * Sets only the id; every other field keeps its default (null, false, 0) until set.
     */
    public User(String id) {
        this.id = id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStreamid(int streamid) {
        this.streamid = streamid;
    }

    public void setNotifications(boolean notifications) {
        this.notifications = notifications;
    }

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }

    public void setPush(boolean push) {
        this.push = push;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setAvatar_anonymous(String avatar_anonymous) {
        this.avatar_anonymous = avatar_anonymous;
    }

    public void setReview_status(String review_status) {
        this.review_status = review_status;
    }

    public void setBeta(boolean beta) {
        this.beta = beta;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setCreated(Date created) {
        // Stores a copy, so later changes to the caller's Date do not reach this user; created
        // must not be null.
        this.created = new Date(created.getTime());
    }

    public void setUsed(Date used) {
        // Stores a copy of the caller's Date in the same way; used must not be null.
        this.used = new Date(used.getTime());
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public String getDisplay_name() {
        // Returns name when display_name is null or empty: display_name "" with name "X" gives
        // "X".
        return TextUtils.isEmpty(display_name) ? name : display_name;
    }

    public String getDisplay_name_extension() {
        return display_name_extension;
    }

    public int getStreamid() {
        return streamid;
    }

    public boolean isNotifications() {
        return notifications;
    }

    public boolean isNewsletter() {
        return newsletter;
    }

    public boolean isPush() {
        return push;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public String getRole() {
        return role;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAvatar_anonymous() {
        return avatar_anonymous;
    }

    public String getReview_status() {
        return review_status;
    }

    public boolean isBeta() {
        return beta;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public Date getCreated() {
        // Returns a copy of the stored date, or null if it was never set.
        return created != null ? new Date(created.getTime()) : null;
    }

    public Date getUsed() {
        // Returns a copy of the stored date, or null if it was never set.
        return used != null ? new Date(used.getTime()) : null;
    }

    public Field[] getCustom_fields() {
        // Shallow clone: the array is new but its Field objects are shared, and custom_fields must
        // be non-null.
        return custom_fields.clone();
    }

    public String getNotifications_private() {
        return notifications_private;
    }

    public String getNotifications_public() {
        return notifications_public;
    }

    public boolean isDigest_mails() {
        return digest_mails;
    }

    public String getProfile() {
        return profile;
    }
}
