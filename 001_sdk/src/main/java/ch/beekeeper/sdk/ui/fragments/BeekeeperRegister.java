/*
 * Collects a mail and a password, checks that both are filled in, then starts registration and
 * waits for the outcome on the bus rather than for a return value. The click handler and the event
 * handler share the inflated view and the message label, so onCreateView must have run before a
 * REGISTER_USER result can be shown. On success the new User goes to the hosting fragment and the
 * board. On failure the error goes to the label unless the board takes the auth error.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.text.TextUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.model.User;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * Turns the device login into an account: the e-mail and password become the login of the user
 * the device is signed in as. Opened from the settings; goes back to them when done.
 */
public class BeekeeperRegister extends BeekeeperBaseFragment implements BusComponent {

    @Inject
    Backend backend;

    /**
     * Kept so that the click handler reads the fields at click time, not when the view is built.
     */
    private View view;
    private TextView messageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_register, container, false);
        messageView = (TextView) view.findViewById(R.id.beekeeper_register_message);
        Button register = (Button) view.findViewById(R.id.beekeeper_register_button);
        register.setTextColor(colors.getMainOnWhite());
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mail = ((EditText) view.findViewById(R.id.beekeeper_register_mail)).getText().toString();
                String password = ((EditText) view.findViewById(R.id.beekeeper_register_password)).getText().toString();
                // Mail is checked first, so with both fields empty only the mail error shows.
                if (TextUtils.isEmpty(mail)) {
                    showMessage(getString(R.string.error_empty_email));
                } else if (TextUtils.isEmpty(password)) {
                    showMessage(getString(R.string.error_empty_password));
                } else {
                    hideSoftInput();
                    messageView.setVisibility(View.GONE);
                    // The overlay stays until the REGISTER_USER event arrives, because
                    // registerUser reports its result only through the bus.
                    beekeeperFragment.showLoadingOverlay();
                    backend.registerUser(mail, password);
                }
            }
        });
        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.beekeeper_btn_register);
    }

    private void showMessage(String text) {
        messageView.setText(text);
        messageView.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        // Every finished request is posted on the same bus, so results of other request types are
        // ignored here.
        if (event.getType() == RequestType.REGISTER_USER) {
            // The overlay is dismissed before branching, so it goes away on success and failure
            // alike.
            beekeeperFragment.dismissOverlays();
            if (event.isSuccess()) {
                User user = (User) event.getResponse();
                beekeeperFragment.setUser(user);
                BeekeeperBoard.userChanged(user);
                // Back to the settings, which now offer the logout instead of register and login.
                beekeeperFragment.onBackPressed();
            } else if (!BeekeeperBoard.handleAuthError(event.getError())) {
                // Only errors the board did not handle reach the label, and showMessage also makes
                // the label visible.
                showMessage(ErrorUtils.getErrorMessage(event.getError()));
            }
        }
    }
}
