/*
 * Callback for authentication errors, with separate 401 and 402 handlers.
 */
package ch.beekeeper.sdk.core.listeners;

public interface AuthErrorListener
{
    void onAuthError401(String message);

    void onAuthError402(String message);
}
