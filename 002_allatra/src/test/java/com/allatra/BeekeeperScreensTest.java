/*
 * Robolectric tests that drive the screens through the SdkUi helper and check both what the
 * screens show and what the SdkServer holds afterwards. Flags set on the server before sign-in
 * choose the path: refused single sign-on leads to the login screen, and device authentication
 * allows a device without an account. Each test starts from a new helper, which is closed after
 * it.
 */
package com.allatra;

import static com.allatra.SdkUi.ANN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.fragments.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.sdkserver.SdkServer;

/**
 * Login, own profile, mail verification, register and licences, reached as the program reaches them,
 * against the server stand-in. Members (stream settings) and the image pager (a post's photos) are in SdkStreamTest.
 */
@RunWith(RobolectricTestRunner.class)
public class BeekeeperScreensTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own helper, closed by
     * close().
     */
    private final SdkUi ui = new SdkUi();

    @After
    public void close() {
        ui.close();
    }

    @Test
    public void aRefusedLoginShowsTheLoginScreenWhichSignsInWithMailAndPassword() {
        // The page chooses the community by single sign-on, which the community refuses (401).
        SdkServer.setFlag("sso", false);
        ui.signIn(ANN);
        ui.top(BeekeeperLogin.class);
        assertEquals("Example Community", ui.text(R.id.beekeeper_login_title));
        assertEquals("Please log in", ui.text(R.id.beekeeper_login_message));
        ui.type(R.id.beekeeper_login_mail, ANN);
        ui.type(R.id.beekeeper_login_password, "wrong");
        // The wrong password leaves the login screen on top, and the server has no device under
        // this install's unique id.
        ui.click(R.id.beekeeper_login_submit);
        ui.top(BeekeeperLogin.class);
        assertEquals(null, SdkServer.device(ui.preferences.getUniqueDeviceId()));
        // With the right password the home screen follows, a Basic auth header is stored and the
        // server's device for this install belongs to the account.
        ui.type(R.id.beekeeper_login_password, "secret1");
        ui.click(R.id.beekeeper_login_submit);
        ui.top(BeekeeperHome.class);
        assertTrue(ui.preferences.getAuthHeader().startsWith("Basic "));
        assertEquals(SdkServer.account(ANN), SdkServer.device(ui.preferences.getUniqueDeviceId()).owner);
    }

    @Test
    public void ownProfileFromTheMenuShowsTheCounts() {
        // The like comes from the second account through the server before sign-in, so the profile
        // shows one like on the first account's one post.
        ui.as(SdkUi.BOB, "POST", "/posts/" + SdkUi.AGENDA + "/like", null);
        ui.signIn(ANN);
        ui.click(R.id.actionbar_icon_overflow);
        ui.choose("Ann Archer");
        ui.top(BeekeeperProfile.class);
        assertEquals("Ann Archer", ui.text(R.id.beekeeper_profile_name));
        assertEquals("1 posts", ui.text(R.id.beekeeper_profile_posts));
        assertEquals("1 likes", ui.text(R.id.beekeeper_profile_likes));
    }

    @Test
    public void theUnconfirmedMailNoticeOpensTheVerificationWhichConfirmsTheCode() {
        // Made unconfirmed before sign-in so that the notice appears after login.
        SdkServer.account(ANN).confirmed = false;
        ui.signIn(ANN);
        assertEquals("Please confirm your e-mail address", SdkUi.message());
        ui.yes();
        ui.top(BeekeeperMailVerification.class);
        String code = SdkServer.mailedCode(ANN);
        // Picks a code that cannot match: "111111" when the mailed code is "000000", otherwise
        // "000000"; the account must stay unconfirmed after it.
        ui.type(R.id.beekeeper_verification_code, "000000".equals(code) ? "111111" : "000000");
        ui.click(R.id.beekeeper_verification_confirm);
        assertFalse(SdkServer.account(ANN).confirmed);
        ui.type(R.id.beekeeper_verification_code, code);
        ui.click(R.id.beekeeper_verification_confirm);
        assertTrue(SdkServer.account(ANN).confirmed);
        ui.top(BeekeeperHome.class);
    }

    @Test
    public void settingsRegisterTheDeviceLoginAsAnAccountAndOpenTheLicences() {
        // A community saved by an earlier run that lets a device in without an account.
        ui.preferences.setConfig("{\"beekeeperId\":\"example\"}");
        ui.backend.restoreConfig();
        // Device authentication lets the saved community open on the home screen without any
        // login.
        SdkServer.setFlag("device_auth", true);
        ui.open();
        ui.top(BeekeeperHome.class);
        ui.click(R.id.actionbar_icon_overflow);
        ui.choose("Settings");
        ui.click(R.id.beekeeper_settings_register);
        ui.type(R.id.beekeeper_register_mail, "dee@example.com");
        ui.type(R.id.beekeeper_register_password, "pw");
        ui.click(R.id.beekeeper_register_button);
        ui.top(BeekeeperSettings.class);
        // Once registered, the register entry is hidden, and the new account holds this install's
        // device id and the typed password.
        assertEquals(View.GONE, ui.view(R.id.beekeeper_settings_register).getVisibility());
        SdkServer.Account dee = SdkServer.account("dee@example.com");
        assertEquals(ui.preferences.getUniqueDeviceId() + " pw", dee.deviceId + " " + dee.password);
        assertTrue(ui.preferences.getAuthHeader().startsWith("Basic "));

        // The licences screen must list the Apache License text.
        ui.click(R.id.beekeeper_licenses);
        ui.top(BeekeeperLicenses.class);
        assertTrue(ui.text(R.id.beekeeper_licenses_text).contains("Apache License"));
    }
}
