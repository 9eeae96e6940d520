/*
 * Shows the SDK settings screen. It offers register and login buttons or a logout button depending
 * on device login, and it binds email notification radio groups and a digest checkbox to the
 * current User. It also links to licenses, terms, onboarding and a feedback email. The user comes
 * from the host beekeeperFragment in onCreate and is replaced by onUserChanged or by a successful
 * UPDATE_USER result, and each replacement rebinds the controls through setData. Changing a
 * control sends an UpdateUser through Backend, and the screen then waits for the
 * EventRequestFinished result before storing the returned user.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.listeners.UserChangedListener;
import ch.beekeeper.sdk.core.model.AppDetails;
import ch.beekeeper.sdk.core.model.UpdateUser;
import ch.beekeeper.sdk.core.model.User;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.inject.Inject;
import javax.inject.Provider;

public class BeekeeperSettings extends BeekeeperBaseFragment implements UserChangedListener, BusComponent {

    /**
     * Each click that opens one of these screens calls get() on a provider, so the pushed fragment
     * is a new instance rather than one shared object.
     */
    @Inject
    Provider<BeekeeperRegister> beekeeperRegisterProvider;

    @Inject
    Provider<BeekeeperProfile> beekeeperProfileProvider;

    @Inject
    Provider<BeekeeperLicenses> beekeeperLicensesProvider;

    @Inject
    Backend backend;

    @Inject
    BeekeeperConfig beekeeperConfig;

    @Inject
    BeekeeperConfigUI beekeeperConfigUI;

    /**
     * Holds the last user state taken from the host, the board or the server; setData reads it and
     * the save methods use its id and fall back to its values.
     */
    private User user;

    private RadioGroup notificationsPrivate;
    private RadioGroup notificationsPublic;
    private CheckBox digestMails;
    private TextView outdatedText;
    private TextView licenses;
    private TextView appVersion;
    private TextView termsOfService;

    /**
     * Root view kept so theme() can look up the section headers after onCreateView has returned.
     */
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setData dereferences user when the view is built, so the user has to be fetched here
        // before onCreateView runs.
        user = beekeeperFragment.getUser();
        // Paired with the unregister call in onDestroy so the board stops calling onUserChanged
        // once this fragment is destroyed.
        BeekeeperBoard.registerUserChangedListener(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BeekeeperBoard.unregisterUserChangedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.beekeeper_settings, container, false);



        Button register = (Button) view.findViewById(R.id.beekeeper_settings_register);
        Button login = (Button) view.findViewById(R.id.beekeeper_settings_login);
        View logout = view.findViewById(R.id.beekeeper_settings_logout_container);

        // Both conditions must hold: device login must be allowed in config and the backend must
        // report a device login; then register and login are shown and logout is hidden. Otherwise
        // logout shows unless BeekeeperConfigUI hides it.
        if (beekeeperConfig.isLoginWithDeviceAllowed() && backend.isLoggedInWithDevice()) {
            register.setVisibility(View.VISIBLE);
            login.setVisibility(View.VISIBLE);
            int color = colors.getMainOnWhite();
            register.setTextColor(color);
            login.setTextColor(color);
            logout.setVisibility(View.GONE);

            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    beekeeperFragment.pushFragment(beekeeperRegisterProvider.get());
                }
            });
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    beekeeperFragment.pushFragment(BeekeeperLogin.newInstance(true, null));
                }
            });
        } else {
            register.setVisibility(View.GONE);
            login.setVisibility(View.GONE);

            if(!beekeeperConfigUI.hideLogoutButton()){
                logout.setVisibility(View.VISIBLE);
                Button logoutButton = (Button) logout.findViewById(R.id.beekeeper_settings_logout);
                logoutButton.setTextColor(colors.getMainOnWhite());
                logoutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logout();
                    }
                });
            } else {
                logout.setVisibility(View.GONE);
            }

        }

        View digestMailsContainer = view.findViewById(R.id.beekeeper_settings_digest_mails);
        // The digest container is only hidden; setData still binds the checkbox inside it.
        digestMailsContainer.setVisibility(beekeeperConfig.isDigestEnabled() ? View.VISIBLE : View.GONE);

        notificationsPrivate = (RadioGroup) view.findViewById(R.id.beekeeper_email_pm_group);
        notificationsPublic = (RadioGroup) view.findViewById(R.id.beekeeper_email_group);
        digestMails = (CheckBox) view.findViewById(R.id.beekeeper_digest_mails);
        outdatedText = (TextView) view.findViewById(R.id.beekeeper_settings_outdated);

        licenses = (TextView) view.findViewById(R.id.beekeeper_licenses);
        licenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beekeeperFragment.pushFragment(beekeeperLicensesProvider.get());
            }
        });

        termsOfService = (TextView) view.findViewById(R.id.beekeeper_terms_of_service);
        termsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beekeeperFragment.pushFragment(BeekeeperHtml.newInstance("terms-of-service", getString(R.string.title_terms_of_service)));
            }
        });

        View intro = view.findViewById(R.id.beekeeper_settings_introduction);
        intro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beekeeperFragment.pushFragment(BeekeeperOnboarding.newInstance(false));
            }
        });

        View feedback = view.findViewById(R.id.beekeeper_settings_feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail();
            }
        });

        appVersion = (TextView) view.findViewById(R.id.beekeeper_app_version);
        appVersion.setText(getString(R.string.label_version) + " 1.7.6");

        // Must follow the findViewById calls above, since setData and theme use the fields they
        // assign.
        setData();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refetches the current user whenever the base class reports the shown data as outdated.
        if (isOutdated())
            load();
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_settings);
    }

    private void setData() {

        // Listeners are detached before setChecked is called from code; otherwise each rebind
        // would fire a save, and the save's result would rebind again in a loop.
        removeCheckedChangeListeners();

        for (int i = 0; i < notificationsPrivate.getChildCount(); i++) {
            RadioButton radio = (RadioButton) notificationsPrivate.getChildAt(i);
            tintCheckable(radio);
            // Each radio button's tag holds the setting value it stands for. A button is checked
            // when its tag equals the user's value, so a value matching no tag leaves the whole
            // group unchecked.
            radio.setChecked(notificationsPrivate.getChildAt(i).getTag().toString().equals(user.getNotifications_private()));
        }

        for (int i = 0; i < notificationsPublic.getChildCount(); i++) {
            RadioButton radio = (RadioButton) notificationsPublic.getChildAt(i);
            tintCheckable(radio);
            radio.setChecked(notificationsPublic.getChildAt(i).getTag().toString().equals(user.getNotifications_public()));
        }

        digestMails.setChecked(user.isDigest_mails());

        setCheckedChangeListeners();
        theme();
    }

    private void theme() {
        tintCheckable(digestMails);
        licenses.setTextColor(colors.getBackgroundText());
        termsOfService.setTextColor(colors.getBackgroundText());
        appVersion.setTextColor(colors.getBackgroundText());

        ((TextView) view.findViewById(R.id.beekeeper_settings_email_header)).setTextColor(colors.getBackgroundText());
        ((TextView) view.findViewById(R.id.beekeeper_settings_logout_header)).setTextColor(colors.getBackgroundText());
        ((TextView) view.findViewById(R.id.beekeeper_settings_help_support_header)).setTextColor(colors.getBackgroundText());
        outdatedText.setTextColor(colors.getBackgroundText());
        // theme runs at the end of every setData, so the outdated notice is hidden again after
        // each rebind.
        outdatedText.setVisibility(View.GONE);
    }

    private void setCheckedChangeListeners() {

        notificationsPrivate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The checked button's tag, not its id, is sent as the new setting value.
                savePrivate(radioGroup.findViewById(checkedId).getTag().toString());
            }
        });

        notificationsPublic.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                savePublic(radioGroup.findViewById(checkedId).getTag().toString());
            }
        });

        digestMails.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                saveDigest(isChecked);
            }
        });

    }

    private void removeCheckedChangeListeners() {

        notificationsPrivate.setOnCheckedChangeListener(null);
        notificationsPublic.setOnCheckedChangeListener(null);
        digestMails.setOnCheckedChangeListener(null);

    }

    /**
     * Called by the board when the user changes elsewhere; replaces the stored user and redraws
     * the controls from it.
     */
    @Override
    public void onUserChanged(User user) {
        this.user = user;
        setData();
    }

    private void load() {
        backend.getUser("me");
    }

    /**
     * Each save sends all three settings as the controls show them, so a change is not lost while
     * another update is pending. A group with no checked button sends the last confirmed value.
     */
    private void savePrivate(String selection) {
        UpdateUser updateUser = new UpdateUser(user.getId(), selection, checked(notificationsPublic, user.getNotifications_public()), digestMails.isChecked());
        updateUser(updateUser);
    }

    private void savePublic(String selection) {
        UpdateUser updateUser = new UpdateUser(user.getId(), checked(notificationsPrivate, user.getNotifications_private()), selection, digestMails.isChecked());
        updateUser(updateUser);
    }

    private void saveDigest(boolean digest) {
        UpdateUser updateUser = new UpdateUser(user.getId(), checked(notificationsPrivate, user.getNotifications_private()), checked(notificationsPublic, user.getNotifications_public()), digest);
        updateUser(updateUser);
    }

    /**
     * Returns the tag of the group's checked button. When no button is checked, the lookup finds
     * no view and the caller's fallback, the last confirmed value, is returned instead.
     */
    private static String checked(RadioGroup group, String fallback) {
        View radio = group.findViewById(group.getCheckedRadioButtonId());
        return radio != null ? radio.getTag().toString() : fallback;
    }

    /**
     * The request runs asynchronously; the outcome arrives later in onEventRequestFinished, and
     * until then user still holds the previous values.
     */
    private void updateUser(UpdateUser updateUser) {
        backend.updateUser(updateUser);
    }

    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        // Events of any other request type are ignored by this handler.
        if (event.getType() == RequestType.UPDATE_USER) {
            if (event.isSuccess()) {
                // The server's response becomes the stored user and is handed to the host, so
                // other screens see the same state before the controls are rebound.
                user = (User) event.getResponse();

                beekeeperFragment.setUser(user);

                setData();
            } else {
                // When handleAuthError reports it has dealt with the error, nothing more happens
                // here. Otherwise setData resets the controls to the last confirmed user, undoing
                // the rejected change, and a toast shows the error message.
                if (!BeekeeperBoard.handleAuthError(event.getError())) {
                    setData();
                    Toast.makeText(activity, ErrorUtils.getErrorMessage(event.getError()), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void tintCheckable(CompoundButton radio) {
        // Button tint lists exist from Lollipop on, and isAdded guards getResources, which needs
        // the fragment attached to an activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAdded()) {
            int color32 = getResources().getColor(R.color.beekeeper_default_button);
            // A single wildcard state applies the same color to checked and unchecked buttons.
            radio.setButtonTintList(new ColorStateList(new int[][]{StateSet.WILD_CARD}, new int[]{color32}));
        }
    }

    private void sendEmail() {

        // ACTION_SENDTO with a mailto: URI limits the chooser to email apps.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@feedback.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Beekeeper for Android Feedback");

        // The placeholders are filled in order with the app name from config, the app version and
        // the SDK version.
        String htmlText =
            "<h3>App Feedback</h3>" +
            "<p>enter your comments here<br/><br/><br/><br/></p>" +
            "<hr/>" +
            "<p><b>%1$s</b> %2$s, BeekeeperSDK %3$s</p>";

        String sdkVersion = "1.7.6b44";

        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format(htmlText, beekeeperConfig.getName(), "1.7.6", sdkVersion)));

        try {
            // The app details are written as JSON to the external cache and attached as a stream;
            // if writing throws an IOException, the email still opens without the attachment.
            File file = new File(activity.getExternalCacheDir(), "appdetails.json");

            PrintWriter out = new PrintWriter(file);

            Gson gson = new Gson();
            // Uses the host fragment's user for the name, not this fragment's stored copy.
            out.write(gson.toJson(new AppDetails(beekeeperFragment.getUser().getName(), sdkVersion, beekeeperConfig)));
            out.flush();
            out.close();

            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A chooser is shown so the person picks the mail app each time.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.btn_feedback)));
    }
}
