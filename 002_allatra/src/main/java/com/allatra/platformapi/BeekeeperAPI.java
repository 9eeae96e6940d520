/*
 * Drives the SDK's Beekeeper login and screens from page calls. Every public action first runs
 * prepare, which injects the SDK objects into this instance once and keeps them for later calls.
 * When BeekeeperActivity shows the host fragment, login and logout go through that fragment so its
 * screens follow. Otherwise they go straight to the backend. The injected fields are null until
 * prepare has run.
 */
package com.allatra.platformapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.allatra.BeekeeperActivity;
import com.allatra.gcm.GcmRegistrar;
import com.allatra.service.Settings;

import ch.beekeeper.sdk.core.application.BeekeeperCoreApplication;
import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.model.Device;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.BeekeeperUrl;
import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.BeekeeperFragment;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;
import ch.beekeeper.sdk.ui.utils.BeekeeperNotificationHelper;

import dagger.ObjectGraph;

import javax.inject.Inject;

/**
 * Lets pages drive the Beekeeper screens of the SDK: sign in with the SSO values a page has, log
 * out, and open the screens (BeekeeperActivity). JavaBridge calls it on the UI thread.
 */
public class BeekeeperAPI {

    /**
     * Filled by prepare from the SDK's graph; it is null before then, so methods use it only after
     * calling prepare.
     */
    @Inject
    Backend backend;
    @Inject
    BeekeeperConfig beekeeperConfig;
    @Inject
    BeekeeperUrl beekeeperUrl;
    @Inject
    BeekeeperPreferences preferences;
    @Inject
    BeekeeperConfigUI beekeeperConfigUI;
    @Inject
    BeekeeperNotificationHelper notificationHelper;

    private final Context mContext;
    /**
     * Set last in prepare, so a prepare that throws partway is tried again on the next call.
     */
    private boolean mPrepared = false;

    public BeekeeperAPI(Context context) {
        mContext = context;
    }

    /**
     * Gets the SDK's objects from the application's graph, gives the SDK the app's GCM id (the push
     * token of the device it registers) and restores the community saved by an earlier run. Runs
     * once; the other calls run it first.
     */
    public void prepare() {
        if (mPrepared) {
            return;
        }
        // The application must be a BeekeeperCoreApplication; any other application makes this
        // cast throw.
        BeekeeperCoreApplication app = (BeekeeperCoreApplication) mContext.getApplicationContext();
        ObjectGraph graph = app.getApplicationGraph();
        // The SDK's singletons (backend, config, url, preferences) are bound on first use, in the
        // graph that asks first. Getting the host fragment from the application graph binds them
        // there, so the child graph below shares them with the screens instead of making its own.
        graph.get(BeekeeperFragment.class);
        // The child graph adds BeekeeperAPIModule, which lets it inject the @Inject fields of this
        // instance.
        graph.plus(new BeekeeperAPIModule()).inject(this);
        beekeeperConfigUI.setGcmId(Settings.getPushNotificationID(mContext, GcmRegistrar.PROVIDER));
        backend.restoreConfig();
        mPrepared = true;
    }

    /**
     * True once prepared and a login is stored (the SSO one of ssoLogin, or one kept from an
     * earlier login); the screens then open without asking to log in.
     */
    public boolean isReady() {
        // isLoggedInWithDevice is true exactly when no authorization header is stored.
        return mPrepared && !backend.isLoggedInWithDevice();
    }

    /**
     * Signs in to the community "domain" with the values the page got from its server. Note the
     * order: this takes (domain, data, check), the SDK takes (check, data).
     */
    public void ssoLogin(String domain, String data, String check) {
        prepare();
        // The community is set before the check data so that the login goes to domain.
        beekeeperConfig.setBeekeeperId(domain, beekeeperUrl);
        BeekeeperFragment fragment = shownFragment();
        if (fragment != null) {
            // Also registers this device again under the new login.
            fragment.setCheckData(check, data);
        } else {
            // No screen is open, so only the backend's stored login changes; the screens use it
            // the next time they open.
            backend.setCheckData(check, data);
        }
    }

    public void logout() {
        prepare();
        BeekeeperFragment fragment = shownFragment();
        if (fragment != null) {
            // Clears the screens, logs out and then shows the login.
            fragment.logout();
        } else {
            // The login data is dropped whether or not the server answers.
            backend.logout(new Device(mContext, null, preferences));
        }
    }

    public void showUI() {
        prepare();
        Intent intent = new Intent(mContext, BeekeeperActivity.class);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    /**
     * The host fragment while BeekeeperActivity shows it, else null.
     */
    private static BeekeeperFragment shownFragment() {
        BeekeeperFragment fragment = BeekeeperBoard.getBeekeeperFragment();
        // A fragment that BeekeeperBoard still holds but that is no longer attached is treated as
        // not shown.
        return (fragment != null && fragment.isAdded()) ? fragment : null;
    }
}
