/*
 * Callback that receives the int id of a new comment.
 */
package ch.beekeeper.sdk.core.listeners;

public interface PushNotificationNewCommentListener
{
    void onNewComment(int id);
}
