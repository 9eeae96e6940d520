/*
 * Callback that receives the changed User object.
 */
package ch.beekeeper.sdk.core.listeners;

import ch.beekeeper.sdk.core.model.User;

public interface UserChangedListener
{
    void onUserChanged(User user);
}
