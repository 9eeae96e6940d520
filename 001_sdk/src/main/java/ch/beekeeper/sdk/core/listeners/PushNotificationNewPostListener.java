/*
 * Callback that receives the int id of a new post.
 */
package ch.beekeeper.sdk.core.listeners;

public interface PushNotificationNewPostListener
{
    void onNewPost(int id);
}
