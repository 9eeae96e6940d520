/*
 * Counts a user's unread messages and notifications and offers two local updates:
 * notificationsRead sets notifications to 0, and decrementUnread_messages lowers unread messages
 * by one.
 */
package ch.beekeeper.sdk.core.model;

public class Status {

    private int unread_messages;
    private int notifications;

    public int getNotifications() {
        return notifications;
    }

    public int getUnread_messages() {
        return unread_messages;
    }

    public void notificationsRead() {
        notifications = 0;
    }

    public void decrementUnread_messages() {
        // No lower bound: at 0 the count becomes -1.
        unread_messages--;
    }
}
