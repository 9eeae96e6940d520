package com.allatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.beekeeper.sdk.core.model.ConfigObject;
import ch.beekeeper.sdk.core.model.Post;
import ch.beekeeper.sdk.core.model.Profile;
import ch.beekeeper.sdk.core.model.Stream;
import ch.beekeeper.sdk.core.model.User;
import ch.beekeeper.sdk.core.network.ApiRequest;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.GsonUtil;
import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.BeekeeperFragment;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.fragments.*;

import com.allatra.platformapi.BeekeeperAPI;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The SDK screens of issue 6 in BeekeeperActivity, opened as the app does (BeekeeperAPI.showUI)
 * and reached from their callers. The SDK's request queue is stopped: a test reads the requests a
 * screen sent and answers them through their listeners, as Volley would.
 */
@RunWith(RobolectricTestRunner.class)
public class BeekeeperScreensTest {
    private static final String USER = "{\"id\":\"7\",\"name\":\"ann\",\"display_name\":\"Ann Example\",\"profile\":\"ann\",\"custom_fields\":[]}";

    @Inject RequestQueue queue;
    @Inject Backend backend;
    @Inject BeekeeperPreferences preferences;
    @Inject Provider<BeekeeperSettings> settings;

    private final Gson gson = GsonUtil.createDefaultSerializer();
    private BeekeeperAPI api;
    private BeekeeperFragment host;

    @Before
    public void setUp() {
        if (System.getProperty("http.agent") == null) {
            System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric Build/1)");
        }
        // These screens answer their own requests: no stand-in server that an earlier start set.
        System.clearProperty("beekeeper.url");
        // The host of an earlier test stays in the board's static field.
        BeekeeperBoard.setBeekeeperFragment(null);
        AllatraApp app = (AllatraApp) RuntimeEnvironment.getApplication();
        api = new BeekeeperAPI(app);
        api.prepare();
        app.getApplicationGraph().plus(new BeekeeperScreensTestModule()).inject(this);
        queue.stop();
        // A community with the app's own login screen (not the self-service web page); not the
        // first run, so no introduction.
        preferences.setConfig("{\"beekeeperId\":\"acme\",\"selfService\":false}");
        backend.restoreConfig();
        backend.showOnboarding();
    }

    @Test
    public void loginTellsWrongCredentialsAndSignsInToHome() throws Exception {
        start("");
        BeekeeperLogin login = (BeekeeperLogin) top();
        View v = login.getView();
        assertEquals("Acme", text(v, R.id.beekeeper_login_title));
        type(v, R.id.beekeeper_login_mail, "ann@acme.ch");
        type(v, R.id.beekeeper_login_password, "pw");
        v.findViewById(R.id.beekeeper_login_submit).performClick();
        fail(pending(Method.GET, "/api/2/users/me"), 401, "{\"error\":\"Wrong e-mail or password\"}");
        assertEquals("Wrong e-mail or password", text(v, R.id.beekeeper_login_message));
        assertSame(login, top());

        v.findViewById(R.id.beekeeper_login_submit).performClick();
        Request<?> request = pending(Method.GET, "/api/2/users/me");
        assertEquals("Basic " + Base64.getEncoder().encodeToString("ann@acme.ch:pw".getBytes("UTF-8")),
                request.getHeaders().get("Authorization"));
        answer(request, USER, User.class);
        answer(pending(Method.GET, "/api/2/config"), config(""), ConfigObject.class);
        assertTrue(top() instanceof BeekeeperHome);
    }

    @Test
    public void ownProfileShowsTheUserAndOpensTheEditor() {
        home(false);
        push(BeekeeperProfile.newInstance(host.getUser().getProfile()));
        answer(pending(Method.GET, "/api/2/profiles/ann"), "{\"user\":{\"name\":\"ann\",\"display_name\":\"Ann Example\","
                + "\"profile\":\"ann\",\"total_posts\":3,\"total_comments\":5,\"total_likes\":8}}", Profile.class);
        View v = top().getView();
        assertEquals("Ann Example", text(v, R.id.beekeeper_profile_name));
        assertEquals("3 posts", text(v, R.id.beekeeper_profile_posts));
        assertEquals("8 likes", text(v, R.id.beekeeper_profile_likes));
        click(v, R.id.beekeeper_profile_button);
        assertTrue(top() instanceof BeekeeperProfileEdit);
    }

    @Test
    public void mailVerificationSendsTheCodeThenChecksTheLoginAgain() throws Exception {
        api.ssoLogin("acme", "dat", "chk");
        start("");
        fail(pending(Method.GET, "/api/2/users/me"), 402, "{\"error\":\"Please confirm your e-mail address\"}");
        pause();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        top();
        pending(Method.GET, "/api/2/users/me/confirm?confirm_method=code");
        View v = top().getView();
        type(v, R.id.beekeeper_verification_code, "48151");
        v.findViewById(R.id.beekeeper_verification_confirm).performClick();
        Request<?> confirm = pending(Method.POST, "/api/2/users/me/confirm");
        assertEquals("code=48151", new String(confirm.getBody(), "UTF-8"));
        answer(confirm, null, null);
        answer(pending(Method.GET, "/api/2/users/me"), USER, User.class);
        assertTrue(top() instanceof BeekeeperHome);
    }

    @Test
    public void registerTurnsTheDeviceLoginIntoAnAccount() throws Exception {
        home(true);
        push(settings.get());
        click(top().getView(), R.id.beekeeper_settings_register);
        View v = top().getView();
        type(v, R.id.beekeeper_register_mail, "ann@acme.ch");
        type(v, R.id.beekeeper_register_password, "pw");
        v.findViewById(R.id.beekeeper_register_button).performClick();
        Request<?> put = pending(Method.PUT, "/api/2/users/me");
        assertTrue(new String(put.getBody(), "UTF-8").contains("\"ann@acme.ch\""));
        answer(put, USER, User.class);
        assertTrue(top() instanceof BeekeeperSettings);
        assertEquals(View.GONE, top().getView().findViewById(R.id.beekeeper_settings_register).getVisibility());
        assertTrue(preferences.getAuthHeader().startsWith("Basic "));
    }

    @Test
    public void licensesOpenFromTheSettings() {
        home(false);
        push(settings.get());
        click(top().getView(), R.id.beekeeper_licenses);
        assertTrue(text(top().getView(), R.id.beekeeper_licenses_text).contains("Apache License"));
    }

    @Test
    public void membersOfAStreamOpenFromItsSettings() {
        home(false);
        push(BeekeeperStreamSettings.newInstance(gson.fromJson(
                "{\"id\":4,\"name\":\"News\",\"member_count\":3,\"self\":{\"subscribed\":true,\"permission\":[]}}", Stream.class)));
        click(top().getView(), R.id.beekeeper_stream_settings_members);
        answer(pending(Method.GET, "/api/2/streams/4/profiles?limit=40&sort=asc"),
                "[{\"name\":\"bob\",\"display_name\":\"Bob Stone\",\"profile\":\"bob\"}]", Profile.User[].class);
        ListView list = (ListView) top().getView().findViewById(R.id.beekeeper_user_list);
        assertEquals("Bob Stone", text(list.getAdapter().getView(0, null, list), R.id.beekeeper_user_display_name));
        assertEquals(View.GONE, top().getView().findViewById(R.id.beekeeper_no_users_found).getVisibility());
    }

    @Test
    public void imagePagerLoadsEachPhotoInItsPage() {
        home(false);
        push(BeekeeperImages.newInstance(gson.fromJson("{\"id\":9,\"title\":\"Trip\",\"photos\":["
                + "{\"url\":\"http://127.0.0.1:9/a.png\"},{\"url\":\"http://127.0.0.1:9/b.png\"}]}", Post.class), 1));
        ViewPager pager = (ViewPager) top().getView().findViewById(R.id.beekeeper_image_pager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        HashSet<Object> urls = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            urls.add(pager.getChildAt(i).findViewById(R.id.beekeeper_image).getTag());
        }
        assertEquals(new HashSet<Object>(java.util.Arrays.asList("http://127.0.0.1:9/a.png", "http://127.0.0.1:9/b.png")), urls);
    }

    /** The app opens the screens; the host asks for the community's configuration, answered with these flags. */
    private void start(String flags) {
        api.showUI();
        Robolectric.buildActivity(BeekeeperActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        host = BeekeeperBoard.getBeekeeperFragment();
        answer(pending(Method.GET, "/api/2/config"), config(flags), ConfigObject.class);
    }

    /** Signed in (by SSO from a page, or as this device) up to the home screen. */
    private void home(boolean device) {
        if (!device) {
            api.ssoLogin("acme", "dat", "chk");
        }
        start(device ? "\"device_auth\":true" : "");
        answer(pending(Method.GET, "/api/2/users/me"), USER, User.class);
        assertTrue(top() instanceof BeekeeperHome);
    }

    private static String config(String flags) {
        return "{\"feature_flags\":{" + flags + "},\"styling\":{},\"general\":{\"name\":\"Acme\"}}";
    }

    private Fragment top() {
        shadowOf(Looper.getMainLooper()).idle();
        return host.getChildFragmentManager().findFragmentById(R.id.beekeeper_fragmentholder);
    }

    /** The host drops a push that follows the last one within 150 ms. */
    private void push(BeekeeperBaseFragment fragment) {
        pause();
        host.pushFragment(fragment);
        top();
    }

    private void click(View v, int id) {
        pause();
        v.findViewById(id).performClick();
        top();
    }

    private static void pause() {
        try {
            Thread.sleep(160);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private Request<?> pending(final int method, final String url) {
        final List<Request<?>> found = new ArrayList<>();
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> r) {
                if (!r.isCanceled() && r.getMethod() == method && r.getUrl().equals("https://acme.beekeeper.io" + url)) {
                    found.add(r);
                }
                return false;
            }
        });
        assertEquals(url, 1, found.size());
        return found.get(0);
    }

    @SuppressWarnings("unchecked")
    private void answer(Request<?> request, String json, Class<?> type) {
        request.cancel();
        ((ApiRequest<Object>) request).getRequestListener().onResponse(json == null ? null : gson.fromJson(json, type));
        top();
    }

    @SuppressWarnings("unchecked")
    private void fail(Request<?> request, int status, String body) {
        request.cancel();
        ((ApiRequest<Object>) request).getRequestListener().onErrorResponse(new VolleyError(new NetworkResponse(status,
                body.getBytes(), false, 0, Collections.<com.android.volley.Header>emptyList())));
        top();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }
}
