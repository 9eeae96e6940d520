/*
 * Login form. newInstance packs the inApp flag and an optional message into arguments, and
 * onCreate unpacks them and decides whether the action bar shows. Submit checks both fields, shows
 * the loading overlay and calls backend.setLogin. The answer arrives on the bus as
 * EventRequestFinished. On success it continues to push registration and configuration loading; a
 * 402 is handed to BeekeeperBoard; any other failure shows the server's message under the form.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.model.Device;
import ch.beekeeper.sdk.core.model.User;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * Sign in with e-mail and password. Shown as the root when the login is missing (with the message
 * of the 401, if any) and from the landing screen; from the settings (inApp) it turns a device
 * login into the account's login and keeps the action bar.
 */
public class BeekeeperLogin extends BeekeeperBaseFragment implements BusComponent {
    private static final String IN_APP = "inApp";
    private static final String MESSAGE = "message";

    @Inject
    Backend backend;
    @Inject
    BeekeeperConfig beekeeperConfig;
    @Inject
    BeekeeperConfigUI beekeeperConfigUI;
    @Inject
    BeekeeperPreferences preferences;

    /**
     * Read from the arguments once in onCreate; they stay false and null when no arguments were
     * given.
     */
    private boolean inApp;
    private String message;
    private View view;
    private TextView messageView;

    public static BeekeeperLogin newInstance(boolean inApp, String message) {
        BeekeeperLogin fragment = new BeekeeperLogin();
        Bundle args = new Bundle();
        args.putBoolean(IN_APP, inApp);
        args.putString(MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            inApp = args.getBoolean(IN_APP);
            message = args.getString(MESSAGE);
        }
        // The screen is full-screen unless it was opened from inside the app.
        setHideActionBar(!inApp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_login, container, false);
        TextView title = (TextView) view.findViewById(R.id.beekeeper_login_title);
        title.setText(beekeeperConfig.getName());
        title.setTextColor(colors.getMainText());
        view.findViewById(R.id.beekeeper_background_image).setBackgroundColor(colors.getMain());
        messageView = (TextView) view.findViewById(R.id.beekeeper_login_message);
        // An empty or null message leaves the message line hidden.
        showMessage(message);

        Button login = (Button) view.findViewById(R.id.beekeeper_login_submit);
        login.setTextColor(colors.getMainOnWhite());
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at click time from the saved root view.
                String mail = ((EditText) view.findViewById(R.id.beekeeper_login_mail)).getText().toString();
                String password = ((EditText) view.findViewById(R.id.beekeeper_login_password)).getText().toString();
                // The checks run in order, so only one error shows: a missing e-mail is reported
                // before a missing password.
                if (TextUtils.isEmpty(mail)) {
                    showMessage(getString(R.string.error_empty_email));
                } else if (TextUtils.isEmpty(password)) {
                    showMessage(getString(R.string.error_empty_password));
                } else {
                    // The overlay stays until onEventRequestFinished dismisses it on the
                    // LOGIN_BASIC result, whatever the outcome.
                    hideSoftInput();
                    showMessage(null);
                    beekeeperFragment.showLoadingOverlay();
                    backend.setLogin(mail, password);
                }
            }
        });
        return view;
    }

    @Override
    public String getTitle() {
        // Inside the app the title names the action; on the full-screen root it is empty.
        return inApp ? getString(R.string.beekeeper_btn_login) : "";
    }

    private void showMessage(String text) {
        messageView.setText(text);
        // Null text also hides the line, which clears any earlier error.
        messageView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        // Other request types on the bus are ignored.
        if (event.getType() == RequestType.LOGIN_BASIC) {
            beekeeperFragment.dismissOverlays();
            if (event.isSuccess()) {
                // As after the self-service login: register the device for this login, then load
                // the configuration, which leads to home.
                Device device = new Device(getActivity(), beekeeperConfigUI.getGcmId(), preferences);
                // The device is built from the activity, the configured GCM id and the stored
                // preferences before the push registration is checked.
                backend.checkPushRegistration(device);
                // The response of a successful basic login is the User.
                beekeeperFragment.loadConfigs((User) event.getResponse());
            } else if (ErrorUtils.getAuthenticationErrorCode(event.getError()) == 402) {
                // The address is not confirmed yet; the login is kept and the host asks for the
                // confirmation.
                BeekeeperBoard.handleAuthError(event.getError());
            } else {
                // Wrong credentials (401) are told here, so what was typed stays.
                showMessage(ErrorUtils.getErrorMessage(event.getError()));
            }
        }
    }
}
