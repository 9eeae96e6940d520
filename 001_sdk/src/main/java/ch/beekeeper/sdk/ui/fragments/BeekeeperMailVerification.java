/*
 * Confirms the user's e-mail with a code. onCreate asks the backend for a code, the confirm button
 * sends the typed code, and the resend button asks again. Both requests answer through
 * onEventRequestFinished on the bus. A sent code shows a note, and a confirmed code clears the
 * verification flag and reruns the login check through the host fragment. Failures go to
 * BeekeeperBoard first and are shown here only when it does not handle them.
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
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * Confirms the user's e-mail address: the server mails a code (asked for once on opening and
 * again on request), the user types it in. Once confirmed, the login is checked again.
 */
public class BeekeeperMailVerification extends BeekeeperBaseFragment implements BusComponent {

    @Inject
    Backend backend;

    private View view;
    private TextView messageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on every creation, so a recreated fragment requests a code again.
        backend.getConfirmCode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_mail_verification, container, false);
        messageView = (TextView) view.findViewById(R.id.beekeeper_verification_message);
        ((TextView) view.findViewById(R.id.beekeeper_verification_text)).setTextColor(colors.getBackgroundText());

        Button confirm = (Button) view.findViewById(R.id.beekeeper_verification_confirm);
        confirm.setTextColor(colors.getMainOnWhite());
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are dropped; an empty code is ignored without any message.
                String code = ((EditText) view.findViewById(R.id.beekeeper_verification_code)).getText().toString().trim();
                if (!TextUtils.isEmpty(code)) {
                    hideSoftInput();
                    // Only the confirm request shows the overlay; it is dismissed when the
                    // CONFIRM_CODE result arrives.
                    beekeeperFragment.showLoadingOverlay();
                    backend.confirmCode(code);
                }
            }
        });
        Button resend = (Button) view.findViewById(R.id.beekeeper_verification_resend);
        resend.setTextColor(colors.getMainOnWhite());
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No overlay here; the result shows as the code-sent note or an error.
                backend.getConfirmCode();
            }
        });
        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_verification);
    }

    private void showMessage(String text) {
        messageView.setText(text);
        messageView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        if (event.getType() == RequestType.GET_CONFIRM_CODE) {
            if (event.isSuccess()) {
                showMessage(getString(R.string.beekeeper_label_code_sent));
            } else if (!BeekeeperBoard.handleAuthError(event.getError())) {
                showMessage(ErrorUtils.getErrorMessage(event.getError()));
            }
        } else if (event.getType() == RequestType.CONFIRM_CODE) {
            beekeeperFragment.dismissOverlays();
            if (event.isSuccess()) {
                // The flag is cleared before the login check runs.
                backend.setMailVerificationNeeded(false);
                // The login check now succeeds and leads to home.
                beekeeperFragment.checkLogin();
            } else if (!BeekeeperBoard.handleAuthError(event.getError())) {
                showMessage(ErrorUtils.getErrorMessage(event.getError()));
            }
        }
    }
}
