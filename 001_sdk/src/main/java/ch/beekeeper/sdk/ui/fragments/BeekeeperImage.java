/*
 * Shows a single photo. newInstance stores the url in the arguments, and onCreateView asks the
 * injected Backend to load that url into the layout's ImageView, with a fallback drawable for a
 * failed load.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.ui.R;

import javax.inject.Inject;

/**
 * One photo of the full-screen pager (BeekeeperImages), loaded from its url.
 */
public class BeekeeperImage extends BeekeeperBusFragment {
    private static final String URL = "url";

    @Inject
    Backend backend;

    public static BeekeeperImage newInstance(String url) {
        BeekeeperImage fragment = new BeekeeperImage();
        Bundle args = new Bundle();
        args.putString(URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beekeeper_image, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.beekeeper_image);
        // The url is read from the arguments on every view creation, so a recreated view loads it
        // again.
        backend.getPhoto(getArguments().getString(URL), image, null,
                getResources().getDrawable(R.drawable.beekeeper_image_loading_failed));
        return view;
    }
}
