/*
 * Profile screen for the user named by the profile string in the arguments. The loaded
 * Profile.User is kept in user, where null means not loaded. onResume then requests it under the
 * loading overlay, and onEventRequestFinished fills the view and refreshes the options menu.
 * Between onCreate and onDestroy the fragment listens for user changes from BeekeeperBoard; a
 * change nulls user, so the next resume loads the profile again. setData picks the edit or message
 * button by comparing profile strings with the host's own user.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.listeners.UserChangedListener;
import ch.beekeeper.sdk.core.model.Profile;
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
 * A user's profile: avatar, name and what the user has posted, commented and got as likes. On the
 * own profile the button edits it; on anyone else's it writes the user a message.
 */
public class BeekeeperProfile extends BeekeeperBaseFragment implements UserChangedListener, BusComponent {
    private static final String PROFILE = "profile";

    @Inject
    Backend backend;

    private String profile;
    /**
     * Null until the PROFILE result arrives, and again after onUserChanged.
     */
    private Profile.User user;
    private View view;

    public static BeekeeperProfile newInstance(String profile) {
        BeekeeperProfile fragment = new BeekeeperProfile();
        Bundle args = new Bundle();
        args.putString(PROFILE, profile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            profile = args.getString(PROFILE);
        }
        // Registered for the whole life of the fragment, not only while it is visible; it is
        // unregistered in onDestroy.
        BeekeeperBoard.registerUserChangedListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BeekeeperBoard.unregisterUserChangedListener(this);
    }

    /** An edit was saved: the host keeps the saved user, and the profile loads again when it shows. */
    @Override
    public void onUserChanged(User user) {
        beekeeperFragment.setUser(user);
        this.user = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_profile, container, false);
        // A view rebuilt after the profile was loaded is filled at once, without a new request.
        if (user != null) {
            setData();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads on first show and after every saved edit, which sets user to null.
        if (user == null) {
            load();
        }
    }

    private void load() {
        beekeeperFragment.showLoadingOverlay();
        backend.getProfile(profile);
    }

    @Override
    public String getTitle() {
        // The title stays empty until the profile has loaded.
        return user != null ? user.getDisplay_name() : "";
    }

    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        if (event.getType() == RequestType.PROFILE) {
            if (event.isSuccess()) {
                beekeeperFragment.dismissOverlays();
                user = ((Profile) event.getResponse()).getUser();
                setData();
                // The options menu is rebuilt once the user is known.
                activity.supportInvalidateOptionsMenu();
            } else if (!BeekeeperBoard.handleAuthError(event.getError())) {
                // The failure overlay doubles as a retry button: tapping it loads again.
                beekeeperFragment.showLoadingFailedOverlay(ErrorUtils.getErrorMessage(event.getError())).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        load();
                    }
                });
            }
        }
    }

    private void setData() {
        // Each count label is built as the number, a space and the resource text, e.g. "12 "
        // followed by the posts label.
        backend.getRoundAvatar(user.getAvatar(), (ImageView) view.findViewById(R.id.beekeeper_profile_avatar));
        ((TextView) view.findViewById(R.id.beekeeper_profile_name)).setText(user.getDisplay_name());
        TextView extension = (TextView) view.findViewById(R.id.beekeeper_profile_extension);
        extension.setText(user.getDisplay_name_extension());
        // The extension line is hidden when the user has none.
        extension.setVisibility(TextUtils.isEmpty(user.getDisplay_name_extension()) ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.beekeeper_profile_posts)).setText(user.getTotal_posts() + " " + getString(R.string.beekeeper_label_posts));
        ((TextView) view.findViewById(R.id.beekeeper_profile_comments)).setText(user.getTotal_comments() + " " + getString(R.string.label_comments));
        ((TextView) view.findViewById(R.id.beekeeper_profile_likes)).setText(user.getTotal_likes() + " " + getString(R.string.label_likes));

        Button button = (Button) view.findViewById(R.id.beekeeper_profile_button);
        button.setTextColor(colors.getMainOnWhite());
        // Final so the click listener can use it; it is the host's user at the time setData ran.
        final User own = beekeeperFragment.getUser();
        // The profile counts as your own only when both profile strings are known and equal; a
        // missing one on either side gives the message button.
        if (own != null && user.getProfile() != null && user.getProfile().equals(own.getProfile())) {
            button.setText(R.string.btn_edit_profile);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    beekeeperFragment.pushFragment(BeekeeperProfileEdit.newInstance(own));
                }
            });
        } else {
            button.setText(R.string.btn_send_message);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read at click time, so the current user's profile is used.
                    beekeeperFragment.pushFragment(BeekeeperMessages.newInstance(user.getProfile()));
                }
            });
        }
    }
}
