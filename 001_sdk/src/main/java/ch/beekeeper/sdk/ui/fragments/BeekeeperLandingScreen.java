/*
 * Entry screen showing the configured community name and tagline, with a login button and an
 * optional sign-up button. Both buttons push the next screen onto the hosting container. The
 * labels and buttons are built in onCreateView from the injected config. Colors come from the base
 * class palette and are applied in onResume by theme(), which relies on the views that
 * onCreateView stored.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.ui.R;

import javax.inject.Inject;
import javax.inject.Provider;

public class BeekeeperLandingScreen extends BeekeeperBaseFragment {

    @Inject
    BeekeeperConfig beekeeperConfig;

    private View view;
    private Button loginButton;
    private Button signupButton;
    private ImageView poweredBy;
    private TextView tagLine;
    private TextView titleView;

    @Inject
    Provider<BeekeeperSignUp> beekeeperSignUpProvider;

    @Override
    public String getTitle() {
        // An empty title, since the action bar is hidden on this screen.
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the action bar; the layout supplies its own title view.
        setHideActionBar(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_landing_screen, container, false);

        titleView = ((TextView) view.findViewById(R.id.landing_screen_title));
        poweredBy = ((ImageView) view.findViewById(R.id.beekeeper_powered_by));
        tagLine = ((TextView) view.findViewById(R.id.landing_screen_tagline));
        loginButton = (Button) view.findViewById(R.id.beekeeper_login_button);
        signupButton = (Button) view.findViewById(R.id.beekeeper_signup_button);

        // The config must already be injected here, or these calls fail.
        titleView.setText(beekeeperConfig.getName());
        tagLine.setText(beekeeperConfig.getTagLine());

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                beekeeperFragment.pushFragment(BeekeeperLogin.newInstance(false, null));
            }
        });

        // When sign-up is disabled, the button is hidden and gets no listener.
        if (beekeeperConfig.isSignupEnabled()) {
            signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A fresh request to the provider on each click, rather than a fragment
                    // created ahead of time.
                    beekeeperFragment.pushFragment(beekeeperSignUpProvider.get());
                }
            });
        } else {
            signupButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Theming runs on every resume, so colors are applied again each time the screen comes
        // back to the front.
        theme();
    }

    private void theme() {
        /**
         * Apply theme
         */
        view.findViewById(R.id.beekeeper_background_image).setBackgroundColor(colors.getMain());
        titleView.setTextColor(colors.getMainText());
        // A zero radius removes any text shadow from the layout.
        titleView.setShadowLayer(0, 0, 0, 0xFF000000);

        tagLine.setTextColor(colors.getMainText());
        tagLine.setShadowLayer(0, 0, 0, 0xFF000000);
        ((TextView) view.findViewById(R.id.landing_screen_tagline)).setTextColor(colors.getMainText());

        Drawable drawable = poweredBy.getDrawable();
        // The image may have no drawable, and it is tinted only when one is present.
        if(drawable != null) {
            drawable.setColorFilter(colors.getMainText(), PorterDuff.Mode.SRC_ATOP);
        }

        if (beekeeperConfig.selfStylingAllowed()) {
            // A dark main color selects the light button variants, and a light one selects the
            // dark variants, keeping contrast with the background.
            if (colors.isDarkMain()) {
                loginButton.setBackgroundResource(R.drawable.beekeeper_filled_button_light);
                signupButton.setBackgroundResource(R.drawable.beekeeper_outlined_button_light);
                signupButton.setTextColor(getResources().getColorStateList(R.color.beekeeper_action_color_selector_light));
            } else {
                loginButton.setBackgroundResource(R.drawable.beekeeper_filled_button_dark);
                signupButton.setBackgroundResource(R.drawable.beekeeper_outlined_button_dark);
                signupButton.setTextColor(getResources().getColorStateList(R.color.beekeeper_action_color_selector_dark));
            }
        }
        // Always applied, whether or not self-styling is allowed, so the login text follows the
        // main color.
        loginButton.setTextColor(colors.getMain());
    }
}
