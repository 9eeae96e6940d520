/*
 * Captures a snapshot of client details. It holds the user name, the SDK string, the id and name
 * from BeekeeperConfig, the default locale's language, Android version and SDK level, the device
 * maker and model, and a timestamp in seconds. Every value is fixed at construction, and the class
 * exposes no getters.
 */
package ch.beekeeper.sdk.core.model;

import android.os.Build;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;

import java.util.Locale;

import javax.inject.Inject;

public class AppDetails
{
    private String username;
    private String beekeeper_sdk;
    private String name;
    private String beekeeper_id;
    private String language;
    private String os_family = "Android";
    /**
     * Build values are read when each instance is created.
     */
    private String os = Build.VERSION.RELEASE;
    private int android_sdk = Build.VERSION.SDK_INT;
    /**
     * Maker "X" and model "Y" give "X Y".
     */
    private String hardware = Build.MANUFACTURER + " " + Build.MODEL;
    private long timestamp;

    @Inject
    public AppDetails(String username,
                      String sdk,
                      BeekeeperConfig config)
    {
        this.username = username;
        this.beekeeper_sdk = sdk;
        // Language code only: for a German-Swiss locale this is "de", not "de_CH".
        this.language = Locale.getDefault().getLanguage();

        // create timestamp
        // Unix time in seconds: 1,500,000,000,123 ms becomes 1,500,000,000.
        this.timestamp = System.currentTimeMillis() / 1000L;

        // set ids from the config
        this.beekeeper_id = config.getBeekeeperId();
        this.name = config.getName();
    }
}
