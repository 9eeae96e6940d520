/*
 * Callback with no arguments that asks the implementer to update its status.
 */
package ch.beekeeper.sdk.core.listeners;

public interface UpdateStatusListener
{
    void updateStatus();
}
