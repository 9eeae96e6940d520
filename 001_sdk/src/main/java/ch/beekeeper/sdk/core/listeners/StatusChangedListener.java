/*
 * Callback with no arguments, signalled when a conversation is read.
 */
package ch.beekeeper.sdk.core.listeners;

public interface StatusChangedListener
{
    void conversationRead();
}
