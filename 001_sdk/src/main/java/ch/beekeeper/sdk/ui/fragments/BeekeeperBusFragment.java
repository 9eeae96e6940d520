/*
 * Base fragment that injects itself from the activity's object graph on attach. When it also
 * implements BusComponent, it registers with the bus on resume and unregisters on pause, so it
 * gets bus events only while resumed.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.bus.IBusSystem;
import ch.beekeeper.sdk.core.dagger.ApplicationGraphUtils;

import javax.inject.Inject;

public class BeekeeperBusFragment extends Fragment {

	@Inject
	IBusSystem bus;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ApplicationGraphUtils.inject(activity, this);
	}

	public void onResume() {
		super.onResume();
		if (this instanceof BusComponent)
			bus.register(this);
	}

	public void onPause() {
		super.onPause();
		if (this instanceof BusComponent)
			bus.unregister(this);
	}
}
