/*
 * Sign-up screen that shows the configured name as its title and checks the email, password and
 * name fields when the button is clicked. The first empty field yields an inline error and hides
 * the keyboard. Otherwise a loading overlay is shown and backend.createUser is called. The outcome
 * arrives later through onEventRequestFinished, which clears the overlays and then either opens
 * the home screen with the returned user or shows an error. Theme colors are reapplied on every
 * resume.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.model.User;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class BeekeeperSignUp extends BeekeeperBaseFragment implements BusComponent {
    @Inject
    Backend backend;
    @Inject
    BeekeeperConfig beekeeperConfig;

    /**
     * Kept from onCreateView for the click listener, theme, onPause and the event handler, all of
     * which assume it is already inflated.
     */
    private View view;
    private Button signupButton;
    private TextView titleView;


    /**
     * Each fragment gets its own tag objects, set on the three input fields in onCreateView;
     * nothing else in this class reads them.
     */
    private Object mailTag = new Object();
    private Object pwTag = new Object();
    private Object nameTag = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHideActionBar(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_signup, container, false);

        EditText mail = (EditText) view.findViewById(R.id.beekeeper_signup_mail);
        mail.setTag(mailTag);
        view.findViewById(R.id.beekeeper_signup_password).setTag(pwTag);
        view.findViewById(R.id.beekeeper_signup_name).setTag(nameTag);
        titleView = (TextView) view.findViewById(R.id.beekeeper_signup_title);
        titleView.setText(beekeeperConfig.getName());

        signupButton = (Button) view.findViewById(R.id.beekeeper_signup_button);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string means no error was found; the isEmpty check below relies on
                // this.
                String errorMessage = "";

                // The fields are re-read from the view on each click, so the text current at click
                // time is validated.
                String mail = ((EditText) view.findViewById(R.id.beekeeper_signup_mail)).getText().toString();
                String password = ((EditText) view.findViewById(R.id.beekeeper_signup_password)).getText().toString();
                String name = ((EditText) view.findViewById(R.id.beekeeper_signup_name)).getText().toString();

                // Checked in the order email, password, name, and only the first empty one is
                // reported: with email and name both empty, only the empty-email message appears.
                // A field holding only spaces is not empty and passes.
                if (TextUtils.isEmpty(mail)) {
                    errorMessage = getString(R.string.error_empty_email);
                } else if (TextUtils.isEmpty(password)) {
                    errorMessage = getString(R.string.error_empty_password);
                } else if (TextUtils.isEmpty(name)) {
                    errorMessage = getString(R.string.error_empty_username);
                }

                if (!TextUtils.isEmpty(errorMessage)) {
                    TextView message = (TextView) view.findViewById(R.id.beekeeper_signup_message);
                    message.setText(errorMessage);
                    message.setVisibility(View.VISIBLE);

                    // Hiding the keyboard keeps the inline message from being covered.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } else {
                    // The overlay stays up until onEventRequestFinished dismisses it.
                    beekeeperFragment.showLoadingOverlay();
                    backend.createUser(mail, password, name);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so color changes in colors take effect when the screen returns.
        theme();
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public String getTitle() {
        return "";
    }

    private void theme() {
        view.findViewById(R.id.beekeeper_background_image).setBackgroundColor(colors.getMain());
        signupButton.setTextColor(colors.getMainOnWhite());
        titleView.setTextColor(colors.getMainText());
        // A zero radius turns off the title's text shadow.
        titleView.setShadowLayer(0, 0, 0, Color.BLACK);
    }

    /**
     * Otto calls this only while the fragment is registered on the bus.
     */
    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        // Events of any other request type are ignored.
        if (event.getType() == RequestType.UPDATE_USER) {
            if (event.isSuccess()) {
                beekeeperFragment.dismissOverlays();
                // The response is cast to User, so any other response type throws
                // ClassCastException here.
                beekeeperFragment.showHome((User) event.getResponse());

            } else {
                beekeeperFragment.dismissOverlays();
                // When handleAuthError returns true, the error is considered handled and no
                // message is shown here.
                if (!BeekeeperBoard.handleAuthError(event.getError())) {
                    event.getError().printStackTrace();

                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    TextView message = (TextView) view.findViewById(R.id.beekeeper_signup_message);
                    // ErrorUtils turns the error into the text shown in the same message view that
                    // validation uses.
                    message.setText(ErrorUtils.getErrorMessage(event.getError()));
                    message.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
