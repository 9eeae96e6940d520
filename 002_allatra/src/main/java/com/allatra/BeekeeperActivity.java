/*
 * Hosts one BeekeeperFragment and creates it only on the first creation of the activity; after a
 * recreation, the kept instance is found by its tag and handed the new activity. Every intent,
 * both the launching one and any delivered later, goes to the fragment's handleIntent. Back
 * presses reach the fragment first and fall through to the activity only when the fragment reports
 * it did not consume them.
 */
package com.allatra;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import ch.beekeeper.sdk.ui.BeekeeperFragment;

/**
 * Shows the SDK's screens (BeekeeperAPI.showUI). BeekeeperFragment fills the window; it gets this
 * activity's intents and back presses and puts its screens' menus into the action bar.
 */
public class BeekeeperActivity extends ActionBarActivity {

    /**
     * The tag is how onCreate finds the kept fragment after a recreation.
     */
    private static final String TAG_BEEKEEPER = "beekeeper";

    private BeekeeperFragment mBeekeeperFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained, so after a configuration change it is already here.
        mBeekeeperFragment = (BeekeeperFragment) getSupportFragmentManager().findFragmentByTag(TAG_BEEKEEPER);
        if (mBeekeeperFragment == null) {
            mBeekeeperFragment = BeekeeperFragment.newInstance(this);
            // Without this, the fragment's screens could not add their menus to the action bar.
            mBeekeeperFragment.setHasOptionsMenu(true);
            // Adding to android.R.id.content makes the fragment fill the whole window, with no
            // layout of its own.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mBeekeeperFragment, TAG_BEEKEEPER)
                    .commit();
            // handleIntent needs the fragment attached (it is injected on attach).
            getSupportFragmentManager().executePendingTransactions();
            // The launching intent is handled only on a fresh creation, so a recreation does not
            // replay it.
            mBeekeeperFragment.handleIntent(getIntent());
        } else {
            // The kept fragment still points at the destroyed activity until it is given this one.
            mBeekeeperFragment.setActivity(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent.
        setIntent(intent);
        // onCreate always runs first and sets the field, so it is not null here.
        mBeekeeperFragment.handleIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // The fragment steps back through its screens; at the first one the activity closes.
        if (!mBeekeeperFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
