/*
 * Displays one onboarding page: an image and an HTML-formatted text, both passed as resource ids
 * in the arguments Bundle by newInstance, restored in onCreate and bound in onCreateView.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.beekeeper.sdk.core.utils.StringFormatter;
import ch.beekeeper.sdk.ui.R;

public class BeekeeperOnboardingPage extends BeekeeperBaseFragment {

    private static String IMAGE = "image";
    private static String TEXT = "text";

    public static BeekeeperOnboardingPage newInstance(int image, int text) {
        BeekeeperOnboardingPage fragment = new BeekeeperOnboardingPage();

        Bundle args = new Bundle();
        args.putInt(IMAGE, image);
        args.putInt(TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each id stays 0 if its key is missing from the arguments, so newInstance should be used to
     * supply both.
     */
    private int text;
    private int image;

    public BeekeeperOnboardingPage() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(TEXT)) {
                text = args.getInt(TEXT);
            }

            if (args.containsKey(IMAGE)) {
                image = args.getInt(IMAGE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beekeeper_onboarding_page, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.beekeeper_onboarding_image);
        imageView.setImageResource(image);

        TextView textView = (TextView) view.findViewById(R.id.beekeeper_onboarding_text);
        // The string resource goes through StringFormatter.generateHtml, so page texts may carry
        // markup; its color follows the theme's main text color.
        textView.setText(StringFormatter.generateHtml(getString(text)));
        textView.setTextColor(colors.getMainText());

        return view;
    }
}
