/*
 * Checked exception that wraps another exception so callers can catch one type.
 */
package ch.beekeeper.sdk.core.network;

public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApiException(Exception ex) {
        super(ex);
    }
}
