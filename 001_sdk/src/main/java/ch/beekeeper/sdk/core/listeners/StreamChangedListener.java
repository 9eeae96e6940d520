/*
 * Callback that is given the id of a stream that changed.
 */
package ch.beekeeper.sdk.core.listeners;

public interface StreamChangedListener
{
    void streamChanged(int streamId);
}
