package ch.beekeeper.sdk.core.network.event;

/**
 * Posted instead of a login check when no credentials are stored and device login is not allowed.
 */
public class EventNoAccountFound {
}
