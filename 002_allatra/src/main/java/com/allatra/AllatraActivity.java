/*
 * Gives all screens one shared back handler that closes the current activity, so layouts need no
 * code of their own to wire up a back control.
 */
package com.allatra;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Base of the app's screens. onBack is the handler of the back controls (e.g. android:onClick="onBack"
 * in a layout); subclasses that handle back themselves override it and call super to close the screen.
 */
public class AllatraActivity extends FragmentActivity {

	public void onBack(View v) {
		finish();
	}
}
