/*
 * Drives the beekeeper sign-in, readiness, screen-opening and logout calls through the page's js
 * object against SdkServer. A separate BeekeeperAPI then reads back the auth header and config
 * that the bridge stored. The beekeeper.url system property set at the start points the code at
 * that server, and tearDown clears it afterward.
 */
package com.allatra.platformapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.allatra.BeekeeperActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.sdkserver.SdkServer;

/** A page's beekeeper calls through the javaBridge object reach BeekeeperAPI. */
@RunWith(RobolectricTestRunner.class)
public class BeekeeperBridgeTest {

    @After
    public void tearDown() {
        // Clearing the property keeps the server URL from leaking into other tests that run in the
        // same JVM.
        System.clearProperty("beekeeper.url");
    }

    @Test
    public void aPageSignsInOpensTheScreensAndLogsOut() throws Exception {
        System.setProperty("beekeeper.url", SdkServer.start());
        SdkServer.reset();
        Page page = new Page();
        String check = SdkServer.ssoCheck("ann@example.com");
        page.js.beekeeperSSOLogin(Page.json("domain", "example", "data", "ann@example.com", "check", check, "callback", "7"));
        assertEquals(Page.PREFIX + "7)", page.await(7));
        // The BeekeeperAPI is built only after login callback 7 has answered, so prepare reads
        // what the bridge stored; the expected header joins "SSO", the check value and the
        // account.
        BeekeeperAPI api = new BeekeeperAPI(RuntimeEnvironment.getApplication());
        api.prepare();
        assertEquals("SSO " + check + " ann@example.com", api.preferences.getAuthHeader());
        assertEquals("example", api.beekeeperConfig.getBeekeeperId());
        page.js.beekeeperIsReady(Page.json("callback", "8"));
        assertEquals(Page.PREFIX + "8,[true])", page.await(8));

        page.js.beekeeperShowUI("{}");
        Page.idle();
        assertEquals(BeekeeperActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        page.js.beekeeperLogout("{}");
        // Logout finishes asynchronously, so the loop idles the main looper and sleeps 10 ms up to
        // 1000 times, about 10 seconds in all, until the header is empty.
        for (int i = 0; i < 1000 && !api.preferences.getAuthHeader().isEmpty(); i++) {
            Page.idle();
            Thread.sleep(10);
        }
        assertEquals("", api.preferences.getAuthHeader());
        page.js.beekeeperIsReady(Page.json("callback", "9"));
        // Once logged out, isReady answers false in the callback's argument array.
        assertEquals(Page.PREFIX + "9,[false])", page.await(9));
        assertTrue(SdkServer.account("ann@example.com").used != null);
    }
}
