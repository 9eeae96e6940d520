/*
 * Wraps one private SharedPreferences file under fixed keys. Each setter writes with apply, which
 * updates the in-memory values at once and writes to disk in the background, so a getter right
 * after a setter already sees the new value. Getters return fixed defaults when a key is absent.
 * The push counters and texts form count/text pairs, and each reset method clears its pair
 * together.
 */
package ch.beekeeper.sdk.core.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The SDK's stored state: credentials, device id, saved config, onboarding and push counters.
 */
@Singleton
public class BeekeeperPreferences {

    private static final String NAME = "beekeeper_preferences";

    private static final String AUTH_HEADER = "auth_header";
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private static final String LOGIN = "login";
    private static final String DEVICE_ID = "unique_device_id";
    private static final String CONFIG = "config";
    private static final String SHOW_ONBOARDING = "show_onboarding";
    private static final String MAIL_VERIFICATION = "mail_verification_needed";
    private static final String STREAM_ID = "stream_id";
    private static final String MESSAGE_COUNT = "message_count";
    private static final String MESSAGE_TEXT = "message_text";
    private static final String NOTIFICATION_COUNT = "notification_count";
    private static final String NOTIFICATION_TEXT = "notification_text";

    /** Push texts are kept newest first, one per line, separated by "|". */
    private static final String TEXT_SEPARATOR = "|";

    private final SharedPreferences preferences;

    @Inject
    public BeekeeperPreferences(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The Authorization value of the login ("Basic ...", "Token ...", "SSO ...", "Cookie"); "" when none. */
    public String getAuthHeader() {
        // An absent key gives "" rather than null, so callers can test for emptiness.
        return preferences.getString(AUTH_HEADER, "");
    }

    public void setAuthHeader(String authHeader) {
        preferences.edit().putString(AUTH_HEADER, authHeader).apply();
    }

    public void setEmail(String email) {
        preferences.edit().putString(EMAIL, email).apply();
    }

    public String getPassword() {
        return preferences.getString(PASSWORD, "");
    }

    public void setPassword(String password) {
        preferences.edit().putString(PASSWORD, password).apply();
    }

    /** The login cookie, "login=<cookie>". */
    public String getLogin() {
        return preferences.getString(LOGIN, "");
    }

    public void setLogin(String login) {
        preferences.edit().putString(LOGIN, login).apply();
    }

    /** A random id for this installation, made on first use and kept until invalidated. */
    public String getUniqueDeviceId() {
        // The default is null, not "", so a missing id can be told apart from a stored one. The
        // generated UUID is stored before returning, so later calls return the same id until
        // invalidateUniqueDeviceID removes it.
        String id = preferences.getString(DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID, id).apply();
        }
        return id;
    }

    public void invalidateUniqueDeviceID() {
        preferences.edit().remove(DEVICE_ID).apply();
    }

    public void clearLoginData() {
        // Removes only the four login keys; the device id, saved config, onboarding flag and
        // counters stay.
        preferences.edit().remove(AUTH_HEADER).remove(EMAIL).remove(PASSWORD).remove(LOGIN).apply();
    }

    public String getConfig() {
        // Empty when nothing was saved, which BeekeeperConfig.restoreConfig treats as no saved
        // config.
        return preferences.getString(CONFIG, "");
    }

    public void setConfig(String config) {
        preferences.edit().putString(CONFIG, config).apply();
    }

    public boolean showOnboarding() {
        // Defaults to true, so onboarding shows until setShowOnboarding(false) is stored.
        return preferences.getBoolean(SHOW_ONBOARDING, true);
    }

    public void setShowOnboarding(boolean showOnboarding) {
        preferences.edit().putBoolean(SHOW_ONBOARDING, showOnboarding).apply();
    }

    public boolean isMailVerificationNeeded() {
        return preferences.getBoolean(MAIL_VERIFICATION, false);
    }

    public void setMailVerificationNeeded(boolean needed) {
        preferences.edit().putBoolean(MAIL_VERIFICATION, needed).apply();
    }

    /** The last stream shown; 0 when none. */
    public int getStreamId() {
        // 0 stands for no stream, as the default of an absent key.
        return preferences.getInt(STREAM_ID, 0);
    }

    public void setStreamId(int streamId) {
        preferences.edit().putInt(STREAM_ID, streamId).apply();
    }

    public int incrementMessageCount() {
        return increment(MESSAGE_COUNT);
    }

    public String appendMessageText(String text) {
        return append(MESSAGE_TEXT, text);
    }

    public void resetMessageCountText() {
        // Count and text are removed in one edit so that the two stay in step.
        preferences.edit().remove(MESSAGE_COUNT).remove(MESSAGE_TEXT).apply();
    }

    public int incrementNotificationCount() {
        return increment(NOTIFICATION_COUNT);
    }

    public String appendNotificationText(String text) {
        return append(NOTIFICATION_TEXT, text);
    }

    public void resetNotificationCountText() {
        preferences.edit().remove(NOTIFICATION_COUNT).remove(NOTIFICATION_TEXT).apply();
    }

    private int increment(String key) {
        // An absent key counts as 0, so the first increment returns 1.
        int count = preferences.getInt(key, 0) + 1;
        preferences.edit().putInt(key, count).apply();
        return count;
    }

    /** Puts text in front of the stored texts and returns them all. */
    private String append(String key, String text) {
        String stored = preferences.getString(key, "");
        // The newest text goes first: stored "b|a" plus "c" becomes "c|b|a". With nothing stored,
        // the text stands alone without a separator.
        String texts = stored.length() == 0 ? text : text + TEXT_SEPARATOR + stored;
        preferences.edit().putString(key, texts).apply();
        return texts;
    }
}
