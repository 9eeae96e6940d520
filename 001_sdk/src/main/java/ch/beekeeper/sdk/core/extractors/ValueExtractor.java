/*
 * Common contract for reading a form input's current value as a string.
 */
package ch.beekeeper.sdk.core.extractors;

public interface ValueExtractor
{
    String getValue();
}
