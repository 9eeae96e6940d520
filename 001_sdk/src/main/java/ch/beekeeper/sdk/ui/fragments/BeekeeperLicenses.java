/*
 * Shows the fixed licence text from resources in a TextView coloured with the base fragment's
 * background-text colour, under a title also read from resources.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.beekeeper.sdk.ui.R;

import javax.inject.Inject;

/**
 * The licences of the libraries in the SDK. Opened from the settings.
 */
public class BeekeeperLicenses extends BeekeeperBaseFragment {

    /**
     * The constructor takes nothing, and the fragment reads no arguments bundle.
     */
    @Inject
    public BeekeeperLicenses() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beekeeper_licenses, container, false);
        TextView text = (TextView) view.findViewById(R.id.beekeeper_licenses_text);
        text.setText(R.string.beekeeper_licenses_text);
        text.setTextColor(colors.getBackgroundText());
        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.beekeeper_label_licenses);
    }
}
