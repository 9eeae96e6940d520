/*
 * Adds the standard set of HTTP headers to each ApiRequest, covering content type, user agent,
 * device, language, SDK platform and version, and authorization. SDK version and user agent are
 * read once from SystemUtils at construction. Device name and language are static and fixed when
 * the class loads. The authorization value is rebuilt on every addTo() call from the stored
 * preferences, so a login or logout takes effect on the next request.
 */
package ch.beekeeper.sdk.core.network;

import android.content.Context;
import android.os.Build;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;
import ch.beekeeper.sdk.core.utils.StringUtils;
import ch.beekeeper.sdk.core.utils.SystemUtils;

import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DefaultHeader {

    public static final String HEADER_KEY_ACCEPT = "Accept";
    public static final String HEADER_KEY_AGENT = "User-Agent";
    public static final String HEADER_KEY_AUTHORIZATION = "Authorization";
    public static final String HEADER_KEY_DEVICE_NAME = "Device-Name";
    public static final String HEADER_KEY_LANGUAGE = "Accept-Language";

    public static final String HEADER_KEY_SDK_PLATFORM = "SDK-Platform";
    public static final String HEADER_KEY_SDK_VERSION = "SDK-Version";

    public static final String HEADER_VALUE_ACCEPT = "application/json";
    public static final String HEADER_VALUE_SDK_PLATFORM = "android";
    /**
     * These are computed once when the class loads, so a later change of the default locale is not
     * reflected in Accept-Language.
     */
    public static final String HEADER_VALUE_DEVICE_NAME = Build.MANUFACTURER + " " + Build.MODEL;
    public static final String HEADER_VALUE_LANGUAGE = Locale.getDefault().getLanguage();
    private static final String AUTH_COOKIE = "Cookie";

    private final String sdkVersion;
    private final SystemUtils systemUtils;
    private final String userAgent;

    Context context;

    BeekeeperPreferences preferences;

    private final BeekeeperConfig config;

    @Inject
    public DefaultHeader(Context context, BeekeeperPreferences preferences, SystemUtils systemUtils, BeekeeperConfig config) {
        this.context = context;
        this.preferences = preferences;
        this.config = config;
        this.sdkVersion = systemUtils.getSdkVersion();
        this.systemUtils = systemUtils;
        this.userAgent = systemUtils.getUserAgent();
    }

    /**
     * A non-empty stored header is used as is. If it is empty and device login is allowed, the
     * header becomes "Device " plus base64 of "uniqueDeviceId:deviceHash". Otherwise the empty
     * string is returned. getAuthHeader() must not return null, since length() is called on it.
     */
    private String createAuthHeader() {
        String credentials = preferences.getAuthHeader();
        if (credentials.length() == 0 && config.isLoginWithDeviceAllowed()) {
            String authDevice = preferences.getUniqueDeviceId() + ":" + systemUtils.getDeviceHash();
            credentials = "Device " + StringUtils.base64(authDevice);
        }
        return credentials;
    }

    /**
     * This mirrors the condition in createAuthHeader(): it is true exactly when that method can
     * produce a non-empty credential.
     */
    public boolean hasValidAuth() {
        String credentials = preferences.getAuthHeader();
        return (credentials.length() > 0) || config.isLoginWithDeviceAllowed();
    }

    public void addTo(ApiRequest request) {
        request.withHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_ACCEPT);
        request.withHeader(HEADER_KEY_AGENT, userAgent);
        request.withHeader(HEADER_KEY_DEVICE_NAME, HEADER_VALUE_DEVICE_NAME);
        request.withHeader(HEADER_KEY_LANGUAGE, HEADER_VALUE_LANGUAGE);
        request.withHeader(HEADER_KEY_SDK_PLATFORM, HEADER_VALUE_SDK_PLATFORM);
        request.withHeader(HEADER_KEY_SDK_VERSION, sdkVersion);

        String authHeader = createAuthHeader();
        // The Authorization header is added even when the value is empty.
        request.withHeader(HEADER_KEY_AUTHORIZATION, authHeader);

        // A stored header equal to the literal "Cookie" signals cookie-based login. The stored
        // login value is then also sent in a Cookie header.
        if (authHeader.equals(AUTH_COOKIE)) {
            request.withHeader(AUTH_COOKIE, preferences.getLogin());
        }
    }
}
