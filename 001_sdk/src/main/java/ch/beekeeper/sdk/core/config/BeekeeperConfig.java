/*
 * Holds the selected community id, the staging flag and the per-community feature flags, strings
 * and colours, as one injected singleton shared across the SDK. Because it is plain data, Gson can
 * serialize it whole. restoreConfig reads such JSON back from BeekeeperPreferences and copies it
 * field by field into this same instance. Both restoreConfig and setBeekeeperId end with
 * BeekeeperUrl.reset, so the URLs follow the id. BeekeeperColors reads the colour strings through
 * selfStylingAllowed and the colour getters.
 */
package ch.beekeeper.sdk.core.config;

import android.text.TextUtils;

import ch.beekeeper.sdk.core.network.BeekeeperUrl;
import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;

import com.google.gson.Gson;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The community the SDK talks to and its settings from GET /config. Plain fields only: the Backend
 * saves it as JSON in the preferences and restoreConfig reads it back.
 */
@Singleton
public class BeekeeperConfig {

    /** The id that stands for "no community chosen yet". */
    private String beekeeperId = "beekeeper";
    /**
     * Within this class only restoreConfig writes it; it picks the host in getCommunityUrl.
     */
    private boolean staging = false;

    private boolean signupEnabled;
    private boolean loginWithSSO;
    private boolean loginWithDeviceAllowed;
    private boolean photoUploadEnabled;
    private boolean userDirectory;
    private boolean employeeBadge;
    private boolean digestEnabled;
    private boolean editName;
    private boolean editEmail;
    private boolean editPassword;

    private String color;
    private String background_color;
    private String link_color;
    private String name;
    private String tagLine;

    /**
     * These four texts keep their initial values: restoreConfig does not copy them and no setter
     * exists in this class.
     */
    private String newMessage = "New message";
    private String newMessages = "new messages";
    private String newNotification = "New notification";
    private String newNotifications = "new notifications";

    @Inject
    public BeekeeperConfig() {
    }

    public String getBeekeeperId() {
        return beekeeperId;
    }

    /** Selects the community and rebuilds the endpoint URLs for it. */
    public void setBeekeeperId(String beekeeperId, BeekeeperUrl url) {
        // The id is stored before reset is called, so the reset runs with the new community
        // already in place.
        this.beekeeperId = beekeeperId;
        url.reset();
    }

    public boolean isStaging() {
        return staging;
    }

    /** True while the user picks the community at login (self-service login page): no community is chosen yet. */
    public boolean isSelfService() {
        // Compares with the initial value of beekeeperId, so a fresh instance, or a restored
        // config saved before a community was chosen, counts as self-service.
        return "beekeeper".equals(beekeeperId);
    }

    /** The community's web address, e.g. https://acme.beekeeper.io */
    public String getCommunityUrl() {
        // Tests and the start runner point the SDK at its server stand-in (beekeeper.url), which serves the pages too.
        if (System.getProperty("beekeeper.url") != null) return System.getProperty("beekeeper.url").replaceFirst("/api/2$", "");
        return staging ? "http://" + beekeeperId + ".beekeeper.rocks" : "https://" + beekeeperId + ".beekeeper.io";
    }

    /** The community styles the screens when its config names a main colour. */
    public boolean selfStylingAllowed() {
        // Null and empty strings both count as no colour, and BeekeeperColors.update then falls
        // back to its defaults.
        return !TextUtils.isEmpty(color);
    }

    /** Takes over the configuration that Backend saved in the preferences, then rebuilds the URLs. */
    public void restoreConfig(BeekeeperPreferences preferences, BeekeeperUrl url) {
        String json = preferences.getConfig();
        // An empty string means nothing was saved: the fields keep their current values, yet the
        // URLs are still reset below.
        if (!TextUtils.isEmpty(json)) {
            // Malformed JSON makes Gson throw an unchecked JsonSyntaxException before any field is
            // copied, so this object stays unchanged.
            BeekeeperConfig saved = new Gson().fromJson(json, BeekeeperConfig.class);
            // Fields are copied one by one instead of replacing the object, because other classes
            // hold this singleton by reference. A field added to the class must be added here too,
            // or its saved value is ignored.
            beekeeperId = saved.beekeeperId;
            staging = saved.staging;
            signupEnabled = saved.signupEnabled;
            loginWithSSO = saved.loginWithSSO;
            loginWithDeviceAllowed = saved.loginWithDeviceAllowed;
            photoUploadEnabled = saved.photoUploadEnabled;
            userDirectory = saved.userDirectory;
            employeeBadge = saved.employeeBadge;
            digestEnabled = saved.digestEnabled;
            editName = saved.editName;
            editEmail = saved.editEmail;
            editPassword = saved.editPassword;
            color = saved.color;
            background_color = saved.background_color;
            link_color = saved.link_color;
            name = saved.name;
            tagLine = saved.tagLine;
        }
        url.reset();
    }

    public boolean isSignupEnabled() {
        return signupEnabled;
    }

    public void setSignupEnabled(boolean signupEnabled) {
        this.signupEnabled = signupEnabled;
    }

    public void setLoginWithSSO(boolean loginWithSSO) {
        this.loginWithSSO = loginWithSSO;
    }

    public boolean isLoginWithDeviceAllowed() {
        return loginWithDeviceAllowed;
    }

    public void setLoginWithDeviceAllowed(boolean loginWithDeviceAllowed) {
        this.loginWithDeviceAllowed = loginWithDeviceAllowed;
    }

    public boolean isPhotoUploadEnabled() {
        return photoUploadEnabled;
    }

    public void setPhotoUploadEnabled(boolean photoUploadEnabled) {
        this.photoUploadEnabled = photoUploadEnabled;
    }

    public boolean showUserDirectory() {
        return userDirectory;
    }

    public void showUserDirectory(boolean userDirectory) {
        this.userDirectory = userDirectory;
    }

    public void showEmployeeBadge(boolean employeeBadge) {
        this.employeeBadge = employeeBadge;
    }

    public boolean isDigestEnabled() {
        return digestEnabled;
    }

    public void setDigestEnabled(boolean digestEnabled) {
        this.digestEnabled = digestEnabled;
    }

    public boolean canEditName() {
        return editName;
    }

    public void setEditName(boolean editName) {
        this.editName = editName;
    }

    public void setEditEmail(boolean editEmail) {
        this.editEmail = editEmail;
    }

    public void setEditPassword(boolean editPassword) {
        this.editPassword = editPassword;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBackground_color() {
        return background_color;
    }

    public void setBackground_color(String background_color) {
        this.background_color = background_color;
    }

    public String getLink_color() {
        return link_color;
    }

    public void setLink_color(String link_color) {
        this.link_color = link_color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTagLine() {
        return tagLine;
    }

    public void setTagLine(String tagLine) {
        this.tagLine = tagLine;
    }

    public String getNewMessage() {
        return newMessage;
    }

    public String getNewMessages() {
        return newMessages;
    }

    public String getNewNotification() {
        return newNotification;
    }

    public String getNewNotifications() {
        return newNotifications;
    }
}
