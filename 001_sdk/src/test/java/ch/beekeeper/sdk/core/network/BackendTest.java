package ch.beekeeper.sdk.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.beekeeper.sdk.core.application.BeekeeperCoreApplication;
import ch.beekeeper.sdk.core.model.Conversation;
import ch.beekeeper.sdk.core.model.Photo;
import ch.beekeeper.sdk.core.model.User;
import ch.beekeeper.sdk.core.network.event.EventNoAccountFound;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.network.parser.JsonParser;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * The Backend from the application graph; its request queue only records the requests, and a test
 * answers them through the request's listener as Volley would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BeekeeperCoreApplication.class)
public class BackendTest {

    @Inject
    Backend backend;

    private final List<Request<?>> sent = new ArrayList<>();
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        BeekeeperCoreApplication.getInstance().getApplicationGraph().plus(new BackendTestModule()).inject(this);
        backend.beekeeperConfig.setBeekeeperId("acme", backend.beekeeperUrl);
        backend.requestQueue = new RequestQueue(new NoCache(), null) {
            @Override
            public <T> Request<T> add(Request<T> request) {
                sent.add(request);
                return request;
            }
        };
        backend.bus.register(new Object() {
            @Subscribe
            public void on(EventRequestFinished event) {
                events.add(event);
            }

            @Subscribe
            public void on(EventNoAccountFound event) {
                events.add(event);
            }
        });
    }

    @Test
    public void graphInjectsBackendWithSharedSingletons() {
        assertNotNull(backend.requestQueue);
        assertNotNull(backend.bus);
        assertSame(backend.beekeeperUrl, backend.imageLoader.beekeeperUrl);
        assertSame(backend.preferences, backend.defaultHeader.preferences);
        assertEquals("https://acme.beekeeper.io/api/2/streams", backend.beekeeperUrl.streams);
    }

    @Test
    public void basicLoginStoresCredentialsOnSuccessOr402Only() throws Exception {
        String basic = "Basic " + Base64.getEncoder().encodeToString("ann@acme.ch:pw".getBytes("UTF-8"));
        backend.setLogin("ann@acme.ch", "pw");
        assertEquals(basic, auth(last()));
        listener(last()).onErrorResponse(httpError(401, ""));
        assertEquals("", backend.preferences.getAuthHeader());

        backend.setLogin("ann@acme.ch", "pw");
        listener(last()).onErrorResponse(httpError(402, ""));
        assertEquals(basic, backend.preferences.getAuthHeader());
        backend.getStreams();
        assertEquals(basic, auth(last()));
    }

    @Test
    public void tokenLoginIsSentAndKept() throws Exception {
        backend.setLoginToken("t0k");
        assertEquals("Token t0k", auth(last()));
        listener(last()).onResponse(new User("me"));
        backend.getStatus();
        assertEquals("Token t0k", auth(last()));
        assertEquals(RequestType.LOGIN_TOKEN, ((EventRequestFinished) events.get(0)).getType());
    }

    @Test
    public void cookieLoginSendsTheLoginCookie() throws Exception {
        backend.setLoginCookie("c00kie");
        assertEquals("Cookie", auth(last()));
        assertEquals("login=c00kie", last().getHeaders().get("Cookie"));
        listener(last()).onResponse(new User("me"));
        backend.getNotifications();
        assertEquals("Cookie", auth(last()));
        assertEquals("login=c00kie", last().getHeaders().get("Cookie"));
    }

    @Test
    public void ssoCheckDataBecomesTheHeader() throws Exception {
        backend.setCheckData("chk", "dat");
        backend.getStreams();
        assertEquals("SSO chk dat", auth(last()));
    }

    @Test
    public void withoutCredentialsDeviceLoginOrNoAccount() throws Exception {
        backend.isLoggedIn();
        assertTrue(sent.isEmpty());
        assertTrue(events.get(0) instanceof EventNoAccountFound);
        backend.getStreams();
        assertEquals("", auth(last()));

        backend.beekeeperConfig.setLoginWithDeviceAllowed(true);
        backend.isLoggedIn();
        String id = backend.preferences.getUniqueDeviceId();
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(id.getBytes("UTF-8"))) {
            hash.append(String.format("%02x", b));
        }
        String device = "Device " + Base64.getEncoder().encodeToString((id + ":" + hash.substring(0, 10)).getBytes("UTF-8"));
        assertEquals(device, auth(last()));
        assertTrue(last().getUrl().endsWith("/users/me"));
    }

    @Test
    public void signUpAnswersAsUserUpdateAndReportGoesToReportUrl() throws Exception {
        backend.createUser("ann@acme.ch", "pw", "Ann");
        assertEquals(Request.Method.PUT, last().getMethod());
        assertEquals("application/json", last().getBodyContentType());
        listener(last()).onResponse(new User("me"));
        assertEquals(RequestType.UPDATE_USER, ((EventRequestFinished) events.get(0)).getType());
        assertTrue(backend.preferences.getAuthHeader().startsWith("Basic "));

        backend.reportPost(5);
        assertEquals(Request.Method.POST, last().getMethod());
        assertEquals("https://acme.beekeeper.io/api/2/posts/5/report", last().getUrl());

        backend.addCommentTo(5, "hello");
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", last().getBodyContentType());
    }

    @Test
    public void aJsonBodyIsLabelledJsonWhateverTheResponseType() throws Exception {
        ApiRequest<Conversation[]> request = new ApiRequest<>(Request.Method.PUT, backend.beekeeperUrl.users, null,
                new JsonParser<>(Conversation[].class), backend.defaultHeader).withBody("{\"name\":\"Ann\"}".getBytes("UTF-8"));
        assertEquals("application/json", request.getBodyContentType());
    }

    @Test
    public void uploadsAreMultipartWithThePartNameOfTheEndpoint() throws Exception {
        backend.imageLoader.requestQueue = backend.requestQueue;
        File file = File.createTempFile("shot", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        backend.uploadPicture(file);
        Request<?> upload = last();
        assertEquals(Request.Method.POST, upload.getMethod());
        assertEquals("https://acme.beekeeper.io/api/2/photos", upload.getUrl());
        String type = upload.getBodyContentType();
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        assertTrue(type.startsWith("multipart/form-data; boundary="));
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: image/png\r\n\r\n\u0001\u0002\u0003\r\n--" + boundary + "--\r\n",
                new String(upload.getBody(), "ISO-8859-1"));
        assertEquals("application/json", upload.getHeaders().get("Accept"));

        listener(upload).onResponse(GsonUtil.createDefaultSerializer().fromJson("{\"url\":\"http://x/p.png\"}",
                Photo.class));
        EventRequestFinished done = (EventRequestFinished) events.get(0);
        assertEquals(RequestType.UPLOAD_PHOTO, done.getType());
        assertEquals(file, ((Photo) done.getResponse()).getFile());

        backend.uploadAvatar(file);
        assertEquals("https://acme.beekeeper.io/api/2/files/avatar", last().getUrl());
        assertTrue(new String(last().getBody(), "ISO-8859-1").contains("name=\"file\"; filename="));
    }

    private Request<?> last() {
        return sent.get(sent.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static IRequestListener<Object> listener(Request<?> request) {
        return ((ApiRequest<Object>) request).getRequestListener();
    }

    private static String auth(Request<?> request) throws Exception {
        return request.getHeaders().get("Authorization");
    }

    private static VolleyError httpError(int status, String body) throws Exception {
        return new VolleyError(new NetworkResponse(status, body.getBytes("UTF-8"), false, 0,
                Collections.<com.android.volley.Header>emptyList()));
    }
}
