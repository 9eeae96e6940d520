/*
 * Turns an avatar tap into navigation: the fragment pushes a BeekeeperProfile built from the
 * avatar url. The id argument is not used.
 */
package ch.beekeeper.sdk.ui.clicklisteners;

import ch.beekeeper.sdk.core.listeners.OnAvatarClickListener;
import ch.beekeeper.sdk.ui.BeekeeperFragment;
import ch.beekeeper.sdk.ui.fragments.BeekeeperProfile;

public class BeekeeperAvatarOnClickListener implements OnAvatarClickListener {

    private BeekeeperFragment beekeeperFragment;

    public BeekeeperAvatarOnClickListener(BeekeeperFragment beekeeperFragment) {
        this.beekeeperFragment = beekeeperFragment;
    }

    @Override
    public void onAvatarClick(String id, String url) {
        beekeeperFragment.pushFragment(BeekeeperProfile.newInstance(url));
    }

}
