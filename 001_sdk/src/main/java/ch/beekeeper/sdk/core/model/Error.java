/*
 * Holds one public error string, null until assigned.
 */
package ch.beekeeper.sdk.core.model;

public class Error
{
    public String error;

    public Error()
    {
    }
}
