/*
 * Provides the view of the top bar and holds no state.
 */
package com.allatra;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The bar on top of WIGActivity (R.id.actionbar): its back label calls the activity's onBack.
 */
public class ActionBarFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.actionbar, container, false);
	}
}
