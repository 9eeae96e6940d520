package ch.beekeeper.sdk.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;

import java.security.MessageDigest;

import javax.inject.Inject;

public class SystemUtils {

    /**
     * Both fields are filled by injection and must be set before any method here is called.
     */
    @Inject
    public Context context;
    @Inject
    public BeekeeperPreferences preferences;


    /**
     * Returns the first 10 hex characters of the SHA-1 hash of the unique device id,
     * or null if hashing fails.
     */
    public String getDeviceHash() {

        String uniqueId = preferences.getUniqueDeviceId();

        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // getBytes uses the default charset, so the hash depends on it. A null id ends up in
            // the catch and yields null.
            byte[] msgArray = digest.digest(uniqueId.getBytes());
            hash = StringUtils.byteArrayToHexString(msgArray).substring(0, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    /** Builds the Beekeeper user agent from the SDK version and the system agent's platform part */
    public String getUserAgent() {
        String originalAgent = System.getProperty("http.agent");
        // Keeps the text from the first "(" through the first ")", brackets included.
        int firstBracketIndex = originalAgent.indexOf("(");
        int secondBracketIndex = originalAgent.indexOf(")");
        return "BeekeeperSDK/" + getSdkVersion() + " " + originalAgent.substring(firstBracketIndex, secondBracketIndex + 1);
    }

    /** Get version of app the SDK is used in */
    public String getSdkVersion() {
        String version = "unknown";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // For example, versionName "1.2" and versionCode 34 give "1.2b34". An unknown package
            // keeps "unknown".
            version = info.versionName + "b" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

}
