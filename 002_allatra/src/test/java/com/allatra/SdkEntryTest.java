/*
 * Robolectric tests for the ways into the SDK screens: the first-start introduction and web login
 * page, sign-in with a stored push id, opening from a notification, a session the server later
 * refuses, and the landing screen with sign-up. Each test builds its own helper, since the first
 * one needs a different constructor, and close() closes it afterwards.
 */
package com.allatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.allatra.gcm.GcmRegistrar;
import com.allatra.service.Settings;

import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.fragments.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.sdkserver.SdkServer;

/** The way in: introduction, login pages, landing, sign-up. */
@RunWith(RobolectricTestRunner.class)
public class SdkEntryTest {
    private SdkUi ui;

    @After
    public void close() {
        ui.close();
    }

    @Test
    public void firstStartShowsTheIntroThenTheLoginPageWhoseRedirectSignsIn() {
        // Built with true, opening the app starts at the introduction screens.
        ui = new SdkUi(true);
        ui.open();
        ui.top(BeekeeperOnboarding.class);
        // The end button stays hidden until the last introduction page, which start and next
        // reach.
        assertEquals(View.GONE, ui.view(R.id.beekeeper_onboarding_end).getVisibility());
        ui.click(R.id.beekeeper_onboarding_start);
        ui.click(R.id.beekeeper_onboarding_next);
        ui.click(R.id.beekeeper_onboarding_end);

        ui.top(BeekeeperSelfServiceLogin.class);
        WebView page = (WebView) ui.view(R.id.web_view_login);
        // The login screen's WebView must have loaded the server root plus "/login".
        assertEquals(ui.root + "/login", shadowOf(page).getLastLoadedUrl());
        // The page's form hands the app a login token for the community it chose.
        shadowOf(page).getWebViewClient().onPageStarted(page, "beekeeper://login/example/" + SdkServer.issueToken(SdkUi.BOB), null);
        // settle() lets the work started by the redirect finish before the screen on top is
        // checked.
        ui.settle();
        ui.top(BeekeeperHome.class);
        // A token login stores a "Token " header, unlike the "Basic " header from mail and
        // password.
        assertTrue(ui.preferences.getAuthHeader().startsWith("Token "));
        assertEquals(SdkServer.account(SdkUi.BOB), SdkServer.device(ui.preferences.getUniqueDeviceId()).owner);
    }

    @Test
    public void theDeviceTheSdkRegistersCarriesTheAppsGcmId() {
        // As NotificationAPI keeps it from GCM's REGISTRATION broadcast.
        Settings.setPushNotificationID(RuntimeEnvironment.getApplication(), GcmRegistrar.PROVIDER, "gcm-7");
        ui = new SdkUi();
        ui.signIn(SdkUi.ANN);
        // The device the SDK registers carries the push id stored before sign-in.
        assertEquals("gcm-7", SdkServer.device(ui.preferences.getUniqueDeviceId()).token);
    }

    @Test
    public void aNotificationOpensItsPostAboveNotificationsAndHome() {
        ui = new SdkUi();
        // Signs in by SSO through the API, with no screens, then opens the activity with the
        // notification action and a post's type and id.
        ui.api.ssoLogin("example", SdkUi.ANN, SdkServer.ssoCheck(SdkUi.ANN));
        ui.open(new Intent(ui.app, BeekeeperActivity.class).setAction("ch.beekeeeper.action.notification")
                .putExtra("data_type", "post").putExtra("data_id", SdkUi.AGENDA).putExtra("single", true));
        // The post opens with notifications and home beneath it, so two back presses lead through
        // both.
        assertEquals("Agenda", ui.top(BeekeeperStreamComments.class).getTitle());
        ui.back();
        ui.top(BeekeeperNotifications.class);
        ui.back();
        ui.top(BeekeeperHome.class);
    }

    @Test
    public void aSessionTheServerNoLongerTakesLeadsBackToTheLoginPage() {
        ui = new SdkUi();
        ui.signIn(SdkUi.ANN);
        // The community switches single sign-on off: the stored SSO login is refused from now on.
        SdkServer.setFlag("sso", false);
        // A pull to refresh makes the next request, which the server now refuses; the login screen
        // follows and the stored auth header is cleared to "".
        ui.pull(R.id.beekeeper_stream_swipe);
        ui.top(BeekeeperLogin.class);
        assertEquals("Please log in", ui.text(R.id.beekeeper_login_message));
        assertEquals("", ui.preferences.getAuthHeader());
    }

    @Test
    public void landingLeadsToLoginAndSignUpWhichMakesTheAccount() {
        ui = new SdkUi();
        // The page chose the community, then logs out: the community's own login screens follow.
        ui.signIn(SdkUi.ANN);
        ui.api.logout();
        ui.settle();
        ui.top(BeekeeperLandingScreen.class);
        assertEquals("Example Community", ui.text(R.id.landing_screen_title));
        assertEquals("Everyone in one place", ui.text(R.id.landing_screen_tagline));
        ui.click(R.id.beekeeper_login_button);
        ui.top(BeekeeperLogin.class);
        // Back from the login screen returns to the landing screen, where sign-up is available.
        ui.controller.get().onBackPressed();
        ui.settle();

        ui.click(R.id.beekeeper_signup_button);
        ui.top(BeekeeperSignUp.class);
        ui.type(R.id.beekeeper_signup_mail, SdkUi.BOB);
        ui.type(R.id.beekeeper_signup_password, "pw");
        ui.type(R.id.beekeeper_signup_name, "Dee Dale");
        ui.click(R.id.beekeeper_signup_button);
        // Signing up with an existing account's mail is refused with a message and stays on the
        // form; a new mail then creates the account and opens home.
        assertEquals("The e-mail is taken", ui.text(R.id.beekeeper_signup_message));
        ui.type(R.id.beekeeper_signup_mail, "dee@example.com");
        ui.click(R.id.beekeeper_signup_button);
        ui.top(BeekeeperHome.class);
        assertEquals("Dee Dale", SdkServer.account("dee@example.com").name);
        // The new account still has to confirm its address.
        assertEquals("Please confirm your e-mail address", SdkUi.message());
    }
}
