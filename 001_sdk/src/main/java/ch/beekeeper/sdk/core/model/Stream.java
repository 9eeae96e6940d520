/*
 * Describes one stream and the current user's relation to it. The type and permission checks
 * compare fixed strings: type against open or group, the nested Self's membership against active
 * or none, and its permission array against write, read, leave and join. Self also carries the
 * unread count and the subscription flag. setRead and read both reset unread to 0, and
 * setMembershipActive switches membership to active locally.
 */
package ch.beekeeper.sdk.core.model;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Date;

public class Stream {

    private int id;
    private String name;
    private boolean is_default;
    private String description;
    private String type;
    private Self self;
    private boolean allow_join;
    private Date created;
    private CoverImage coverimage;
    private int member_count;

    /**
     * Builds a non-default stream with a fresh Self holding 0 unread. Membership and permission
     * stay null, so hasActiveMembership and hasNoMembership both return false for it.
     */
    public Stream(int id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.is_default = false;
        this.self = new Self();
        this.self.unread = 0;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return is_default;
    }

    public String getImage() {
        // Returns the cover image URL, or null when no cover image is set.
        return coverimage != null ? coverimage.url : null;
    }

    public Date getCreated() {
        return created != null ? new Date(created.getTime()) : null;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns true for open streams.
     */
    public boolean isOpen() {
        // TextUtils.equals treats two nulls as equal, but the literal is non-null, so a null type
        // gives false.
        return TextUtils.equals(type, "open");
    }

    /**
     * Returns true for group streams.
     */
    public boolean isGroup() {
        return TextUtils.equals(type, "group");
    }

    /**
     * Returns true if this stream allows join.
     */
    public boolean allowsJoin() {
        return allow_join;
    }

    /**
     * Returns true if this stream has an active membership.
     */
    public boolean hasActiveMembership() {
        return self.membership != null && TextUtils.equals(self.membership, "active");
    }

    /**
     * Returns true if this stream has no membership.
     */
    public boolean hasNoMembership() {
        // A null membership does not count as none, so this also returns false for it.
        return self.membership != null && TextUtils.equals(self.membership, "none");
    }

    /**
     * Return true if user is subscribed to this stream.
     *
     * @return true if user is subscribed, false otherwise
     */
    public boolean isSubscribed() {
        return self.subscribed;
    }

    /**
     * Marks the membership as active.
     */
    public void setMembershipActive() {
        this.self.membership = "active";
    }

    public String getDescription() {
        return description;
    }

    public boolean canWrite() {
        // Wraps the permission array as a list and looks for the exact string write; canRead,
        // canLeave and canJoin do the same with their own word.
        return Arrays.asList(self.permission).contains("write");
    }

    public boolean canRead() {
        return Arrays.asList(self.permission).contains("read");
    }

    public boolean canLeave() {
        return Arrays.asList(self.permission).contains("leave");
    }

    public boolean canJoin() {
        return Arrays.asList(self.permission).contains("join");
    }

    public int getUnread() {
        return self.unread;
    }

    public void setRead() {
        self.unread = 0;
    }

    /**
     * Same effect as setRead: both clear the unread count to 0.
     */
    public void read() {
        self.unread = 0;
    }

    public int getMember_count() {
        return member_count;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class CoverImage {
        private String url;

    }

    public static class Self {

        private int unread;
        private boolean subscribed;
        private String membership;
        private String[] permission;
    }
}
