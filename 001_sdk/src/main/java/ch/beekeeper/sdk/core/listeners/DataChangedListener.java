/*
 * A no-argument callback that passes no detail of what changed.
 */
package ch.beekeeper.sdk.core.listeners;

/**
 * Notified when an adapter's data changed.
 */
public interface DataChangedListener
{
    void dataChanged();
}
