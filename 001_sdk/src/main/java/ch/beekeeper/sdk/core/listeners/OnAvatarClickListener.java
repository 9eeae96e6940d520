/*
 * Callback for an avatar tap, given the profile and the user name.
 */
package ch.beekeeper.sdk.core.listeners;

public interface OnAvatarClickListener
{
    void onAvatarClick(String profile, String userName);
}
