/*
 * Holds UI settings shared as an injected singleton: gcmId, whether the logout button is hidden,
 * and whether onboarding is shown. Until a setter runs, gcmId is empty, the button is not hidden
 * and onboarding is shown.
 */
package ch.beekeeper.sdk.ui.config;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BeekeeperConfigUI {

    private String gcmId = "";
    private boolean hideLogoutButton = false;
    private boolean showOnboarding = true;

    @Inject
    public BeekeeperConfigUI() {

    }

    public String getGcmId() {
        return gcmId;
    }

    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }

    /**
     * This overload sets the flag; the no-argument form reads it.
     */
    public void hideLogoutButton(boolean b) {
        this.hideLogoutButton = b;
    }

    public boolean hideLogoutButton() {
        return hideLogoutButton;
    }

    public boolean showOnboarding() {
        return showOnboarding;
    }

    public void setShowOnboarding(boolean showOnboarding) {
        this.showOnboarding = showOnboarding;
    }
}
