/*
 * Callback that receives the int id of a new message.
 */
package ch.beekeeper.sdk.core.listeners;

public interface PushNotificationNewMessageListener
{
    void onNewMessage(int id);
}
