/*
 * Runs the injected Backend over real HTTP against SdkServer. Each test issues Backend calls, then
 * ok or failed waits for the EventRequestFinished of that request type and checks either success
 * or the HTTP status. Many tests also check server state through SdkServer's accessors. setUp
 * starts the server, publishes its URL and resets it before the graph injects this test, and it
 * registers the one bus subscriber that fills events. finished searches by type and removes what
 * it matches, so leftover events of other types never satisfy a later wait, and a second call of
 * the same type waits for the next such event.
 */
package ch.beekeeper.sdk.core.network;

import static ch.beekeeper.sdk.core.network.RequestType.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import ch.beekeeper.sdk.core.application.BeekeeperCoreApplication;
import ch.beekeeper.sdk.core.model.Comment;
import ch.beekeeper.sdk.core.model.Conversation;
import ch.beekeeper.sdk.core.model.Device;
import ch.beekeeper.sdk.core.model.Message;
import ch.beekeeper.sdk.core.model.Notification;
import ch.beekeeper.sdk.core.model.PasswordUser;
import ch.beekeeper.sdk.core.model.Photo;
import ch.beekeeper.sdk.core.model.Post;
import ch.beekeeper.sdk.core.model.Profile;
import ch.beekeeper.sdk.core.model.Status;
import ch.beekeeper.sdk.core.model.Stream;
import ch.beekeeper.sdk.core.model.UpdateUser;
import ch.beekeeper.sdk.core.model.User;
import ch.beekeeper.sdk.core.network.event.EventNoAccountFound;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;

import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.inject.Inject;

import standin.sdkserver.SdkServer;

/** Each Backend call through Volley to the server stand-in; the answer comes back on the bus. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BeekeeperCoreApplication.class)
public class BackendServerTest {

    /**
     * These are the server accounts used throughout; the third is only ever signed in through a
     * cookie.
     */
    private static final String ANN = "ann@example.com", BOB = "bob@example.com", CID = "cid@example.com";

    /**
     * Package-private, since Dagger's field injection cannot set private fields.
     */
    @Inject
    Backend backend;

    /**
     * Filled by the bus subscriber in arrival order and consumed by finished, or directly by
     * remove(0).
     */
    private final List<Object> events = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // reset runs before every test, and the flag-changing tests rely on that: one test
        // switches signup or user_directory off while others expect them on.
        System.setProperty("beekeeper.url", SdkServer.start());
        SdkServer.reset();
        BeekeeperCoreApplication.getInstance().getApplicationGraph().plus(new BackendServerTestModule()).inject(this);
        // Otto dispatches by parameter type, so these two methods record exactly the two event
        // types the tests wait on; nothing else posted on the bus is recorded.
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

    @After
    public void tearDown() {
        // Stopping the queue ends its dispatcher threads so they do not keep running into the next
        // test.
        backend.requestQueue.stop();
        System.clearProperty("beekeeper.url");
    }

    @Test
    public void signInWithPasswordTokenAndCookie() throws Exception {
        // Without a stored login, isLoggedIn posts EventNoAccountFound, which is taken off the
        // front of events directly.
        backend.isLoggedIn();
        assertTrue(events.remove(0) instanceof EventNoAccountFound);
        backend.setLogin(ANN, "wrong");
        // A rejected basic login leaves no Authorization header stored, unlike the 402 case in
        // registeredLoginKeepsCredentialsOn402.
        assertEquals(401, failed(LOGIN_BASIC));
        assertEquals("", backend.preferences.getAuthHeader());
        backend.setLogin(ANN, "secret1");
        // Once the login is accepted, the stored header makes the following isLoggedIn answer as
        // LOGIN with that account.
        assertEquals(ANN, this.<User>ok(LOGIN_BASIC).getEmail());
        backend.isLoggedIn();
        assertEquals("Ann Archer", this.<User>ok(LOGIN).getName());

        // The server refuses a token it did not issue with 401. A token from issueToken switches
        // the session to that account, and isLoggedIn keeps using it.
        backend.setLoginToken("forged");
        assertEquals(401, failed(LOGIN_TOKEN));
        backend.setLoginToken(SdkServer.issueToken(BOB));
        assertEquals(BOB, this.<User>ok(LOGIN_TOKEN).getEmail());
        backend.isLoggedIn();
        assertEquals(BOB, this.<User>ok(LOGIN).getEmail());

        // The cookie login replaces the token login, so LOGIN afterwards reports the cookie's
        // account.
        backend.setLoginCookie(SdkServer.issueCookie(CID));
        ok(LOGIN_COOKIE);
        backend.isLoggedIn();
        assertEquals(CID, this.<User>ok(LOGIN).getEmail());
    }

    @Test
    public void singleSignOnAndDeviceLogin() throws Exception {
        // Forged SSO check data is refused on the LOGIN call. Valid data from ssoCheck signs in
        // and leaves the account confirmed on the server.
        backend.setCheckData("forged", ANN);
        backend.isLoggedIn();
        assertEquals(401, failed(LOGIN));
        backend.setCheckData(SdkServer.ssoCheck("dee@example.com"), "dee@example.com");
        backend.isLoggedIn();
        assertEquals("dee@example.com", this.<User>ok(LOGIN).getEmail());
        assertTrue(SdkServer.account("dee@example.com").confirmed);

        backend.clearLoginData();
        // Device login depends on the configuration, so UPDATE_CONFIG must finish with device_auth
        // on before isLoggedIn. isLoggedIn then logs in an anonymous guest.
        SdkServer.setFlag("device_auth", true);
        backend.updateConfiguration();
        ok(UPDATE_CONFIG);
        backend.isLoggedIn();
        User guest = ok(LOGIN);
        assertTrue(guest.isAnonymous());
        // Fetching "me" answers under UPDATE_USER, and the answer is the same guest that the
        // device login created.
        backend.getUser("me");
        assertEquals(guest.getId(), this.<User>ok(UPDATE_USER).getId());
    }

    @Test
    public void signUpWaitsForTheMailedCode() throws Exception {
        // Sign-up answers as UPDATE_USER with an unconfirmed user. Status stays at 402 until the
        // mailed code is confirmed, and appending a digit makes the code wrong, which gives 400.
        backend.createUser("eve@example.com", "pw1", "Eve Evans");
        assertFalse(this.<User>ok(UPDATE_USER).isConfirmed());
        backend.getStatus();
        assertEquals(402, failed(STATUS));
        backend.getConfirmCode();
        ok(GET_CONFIRM_CODE);
        String code = SdkServer.mailedCode("eve@example.com");
        backend.confirmCode(code + "1");
        assertEquals(400, failed(CONFIRM_CODE));
        backend.confirmCode(code);
        ok(CONFIRM_CODE);
        assertTrue(SdkServer.account("eve@example.com").confirmed);
        backend.getStatus();
        ok(STATUS);
    }

    @Test
    public void registeredLoginKeepsCredentialsOn402() throws Exception {
        // Registration also leaves the account unconfirmed. A 402 on basic login still keeps the
        // Basic header, and creating the same account again is answered with 402 as well.
        backend.registerUser("fay@example.com", "pw2");
        assertEquals("fay@example.com", this.<User>ok(REGISTER_USER).getEmail());
        assertFalse(SdkServer.account("fay@example.com").confirmed);
        backend.clearLoginData();
        backend.setLogin("fay@example.com", "pw2");
        assertEquals(402, failed(LOGIN_BASIC));
        assertTrue(backend.preferences.getAuthHeader().startsWith("Basic "));
        backend.createUser("fay@example.com", "pw2", "Fay");
        assertEquals(402, failed(UPDATE_USER));
    }

    @Test
    public void configurationFollowsTheCommunity() throws Exception {
        // The configuration is parsed into beekeeperConfig and its raw JSON is kept in
        // preferences. Once the server turns signup off and the config is fetched again, sign-up
        // is refused with 403.
        backend.updateConfiguration();
        ok(UPDATE_CONFIG);
        assertEquals("Example Community", backend.beekeeperConfig.getName());
        assertTrue(backend.beekeeperConfig.isSignupEnabled());
        assertTrue(backend.preferences.getConfig().contains("Everyone in one place"));
        SdkServer.setFlag("signup", false);
        backend.updateConfiguration();
        ok(UPDATE_CONFIG);
        assertFalse(backend.beekeeperConfig.isSignupEnabled());
        backend.createUser("gil@example.com", "pw", "Gil");
        assertEquals(403, failed(UPDATE_USER));
    }

    @Test
    public void deviceRegistrationAndLogout() throws Exception {
        login(ANN, "secret1");
        // Read before logout, which replaces the unique device id; the final comparison in this
        // block needs the old value.
        String id = backend.preferences.getUniqueDeviceId();
        backend.checkPushRegistration(new Device(context, "push-1", backend.preferences));
        assertEquals("push-1", this.<Device>ok(CHECK_PUSH_REGISTRATION).getToken());
        assertSame(SdkServer.account(ANN), SdkServer.device(id).owner);
        // Logout with a tokenless Device removes the server's device, clears the stored header and
        // leads to a new device id.
        backend.logout(new Device(context, null, backend.preferences));
        ok(LOGOUT);
        assertNull(SdkServer.device(id));
        assertEquals("", backend.preferences.getAuthHeader());
        assertNotEquals(id, backend.preferences.getUniqueDeviceId());

        SdkServer.setFlag("device_auth", true);
        // Both the server flag and the local config flag are switched on; the local one decides
        // whether isLoggedIn tries a device login at all.
        backend.beekeeperConfig.setLoginWithDeviceAllowed(true);
        backend.isLoggedIn();
        assertTrue(this.<User>ok(LOGIN).isAnonymous());
    }

    @Test
    public void ownUserAndItsUpdate() throws Exception {
        login(ANN, "secret1");
        backend.getUser("me");
        User me = ok(UPDATE_USER);
        assertEquals("Editor", me.getDisplay_name_extension());
        // As the assertions show, "none" ends up in notificationsPrivate and false ends up in
        // digestMails on the server.
        backend.updateUser(new UpdateUser(me.getId(), "none", "all", false));
        ok(UPDATE_USER);
        SdkServer.Account ann = SdkServer.account(ANN);
        assertEquals("none", ann.notificationsPrivate);
        assertFalse(ann.digestMails);

        me.setName("Ann Arbor");
        // Custom field index 1 is the server's department field. Changing it on the fetched User
        // and sending the whole object updates both the name and the field.
        me.getCustom_fields()[1].setValue("2");
        backend.updateUser(me);
        assertEquals("Ann Arbor", this.<User>ok(UPDATE_USER).getName());
        assertEquals("2", ann.fields.get("department"));

        // After the password change the old Basic header gets 401, so the test stores a new one
        // with setBasicAuthHeader before STATUS succeeds again.
        backend.updateUser(new PasswordUser(me.getId(), "newpw"));
        ok(UPDATE_USER);
        backend.getStatus();
        assertEquals(401, failed(STATUS));
        backend.setBasicAuthHeader(ANN, "newpw");
        backend.getStatus();
        ok(STATUS);
    }

    @Test
    public void profilesDirectoryAndMembers() throws Exception {
        login(ANN, "secret1");
        // Users come back alphabetically in pages. A limit of 2 gives the first two, the call with
        // 2, 2 continues with the third under GET_USERS_MORE, and a query narrows the list to one
        // user.
        backend.getUsers(2, null);
        assertEquals("Ann Archer Bob Baker", names(this.<Profile.User[]>ok(GET_USERS)));
        backend.getUsers(2, 2, null);
        assertEquals("Cid Carter", names(this.<Profile.User[]>ok(GET_USERS_MORE)));
        backend.getUsers(10, "bob");
        assertEquals("Bob Baker", names(this.<Profile.User[]>ok(GET_USERS)));
        backend.getProfile("ann");
        Profile.User ann = this.<Profile>ok(PROFILE).getUser();
        assertEquals(1, ann.getTotal_posts());
        assertEquals(2, ann.getCustom_fields().length);

        backend.getMembers(3, 10, null);
        assertEquals("Ann Archer Bob Baker", names(this.<Profile.User[]>ok(GET_MEMBERS)));
        backend.getMembers(1, 10, 1, "");
        assertEquals("Bob Baker Cid Carter", names(this.<Profile.User[]>ok(GET_MEMBERS_MORE)));
        // With user_directory off, the same listing is refused with 403.
        SdkServer.setFlag("user_directory", false);
        backend.getUsers(2, null);
        assertEquals(403, failed(GET_USERS));
    }

    @Test
    public void streamsJoinLeaveSubscribe() throws Exception {
        login(BOB, "secret2");
        backend.getStreams();
        Stream[] streams = ok(STREAMS);
        assertEquals(4, streams.length);
        // Bob starts as a non-member of the second listed stream. Joining stream 2 makes him a
        // writing member on the server, and subscribe, unsubscribe and leave each answer with the
        // updated Stream.
        assertTrue(streams[1].hasNoMembership() && streams[1].canJoin());
        backend.joinStream(2);
        assertTrue(this.<Stream>ok(JOIN_STREAM).canWrite());
        assertTrue(SdkServer.stream(2).members.contains(SdkServer.account(BOB)));
        backend.subscribeStream(2);
        assertTrue(this.<Stream>ok(SUBSCRIBE_STREAM).isSubscribed());
        backend.unsubscribeStream(2);
        assertFalse(this.<Stream>ok(UNSUBSCRIBE_STREAM).isSubscribed());
        backend.leaveStream(2);
        assertTrue(this.<Stream>ok(LEAVE_STREAM).hasNoMembership());
        // Bob is not allowed to leave stream 1, so the request fails with 403.
        backend.leaveStream(1);
        assertEquals(403, failed(LEAVE_STREAM));
    }

    @Test
    public void addedPostsArePagedAndLabelled() throws Exception {
        login(ANN, "secret1");
        // Posts are listed newest first. A before-query with the newest post's created time and 1
        // as its argument yields only the next older post, Two.
        backend.addPost(2, "One", "first #news", new String[0]);
        ok(ADD_POST);
        backend.addPost(2, "Two", "second", new String[0]);
        ok(ADD_POST);
        backend.addPost(2, "Three", "third #News for @bob", new String[]{"http://x/p.png"});
        Post three = ok(ADD_POST);
        assertEquals("http://x/p.png", three.getPhotos()[0].getUrl());
        backend.getStreamPosts(2);
        assertEquals("Three Two One", titles(this.<Post[]>ok(STREAM_POSTS)));
        backend.getStreamPostsBefore(2, 1, three.getCreated());
        assertEquals("Two", titles(this.<Post[]>ok(STREAM_POSTS_BEFORE)));
        // Labels match case-insensitively, so both #news and #News count. mention_details maps the
        // bob handle to his display name.
        backend.getStreamPostsByLabel(2, "news", 10);
        Post[] news = ok(STREAM_POSTS_BY_LABEL);
        assertEquals("Three One", titles(news));
        assertEquals("Bob Baker", news[0].getMention_details().get("bob"));
        backend.getStreamPostsByLabelBefore(2, "news", 10, three.getCreated());
        assertEquals("One", titles(this.<Post[]>ok(STREAM_POSTS_BY_LABEL_BEFORE)));

        // Bob never joined stream 2 in this test, so posting there is forbidden.
        login(BOB, "secret2");
        backend.addPost(2, "Four", "not a member", new String[0]);
        assertEquals(403, failed(ADD_POST));
    }

    @Test
    public void onePostLikeSubscribeReportDelete() throws Exception {
        // annPosts signs in Ann and creates the post in stream 1. Bob's like is counted, and after
        // the unlike the count is back to 0.
        int id = annPosts("Lunch");
        login(BOB, "secret2");
        backend.likePost(id);
        Post post = ok(LIKE_POST);
        assertTrue(post.isLiked_by_user());
        assertEquals(1, post.getLike_count());
        backend.getPostLikes(id);
        assertEquals("Bob Baker", names(this.<Profile.User[]>ok(GET_POST_LIKES)));
        backend.unlikePost(id);
        assertEquals(0, this.<Post>ok(UNLIKE_POST).getLike_count());
        backend.subscribePost(id);
        assertTrue(this.<Post>ok(SUBSCRIBE_POST).isSubscribed_by_user());
        backend.unsubscribePost(id);
        assertFalse(this.<Post>ok(UNSUBSCRIBE_POST).isSubscribed_by_user());
        backend.reportPost(id);
        assertTrue(this.<Post>ok(REPORT_POST).isReportedByUser());
        assertEquals(1, SdkServer.post(id).reporters.size());
        // Only the author may delete: Bob gets 403, Ann succeeds, and the post then reads as 404.
        backend.deletePost(id);
        assertEquals(403, failed(DELETE_POST));

        login(ANN, "secret1");
        backend.deletePost(id);
        ok(DELETE_POST);
        backend.getPost(id);
        assertEquals(404, failed(GET_POST));
    }

    @Test
    public void commentsAddLikeReportDelete() throws Exception {
        int id = annPosts("Trip");
        login(BOB, "secret2");
        backend.addCommentTo(id, "Count me in");
        // The comment id is kept for the like, report and delete steps, which switch between the
        // two accounts; Bob, as the comment's author, may delete it.
        int comment = this.<Comment>ok(ADD_COMMENT).getId();
        backend.getPost(id);
        Post post = ok(GET_POST);
        assertEquals(1, post.getComment_count());
        assertEquals("Count me in", post.getComments()[0].getText());

        login(ANN, "secret1");
        backend.likeComment(comment);
        assertEquals(1, this.<Comment>ok(LIKE_COMMENT).getLike_count());
        backend.getCommentLikes(comment);
        assertEquals("Ann Archer", names(this.<Profile.User[]>ok(GET_COMMENT_LIKES)));
        backend.unlikeComment(comment);
        assertFalse(this.<Comment>ok(UNLIKE_COMMENT).isLiked_by_user());
        backend.reportComment(comment);
        assertEquals(1, this.<Comment>ok(REPORT_COMMENT).getReport_count());
        login(BOB, "secret2");
        backend.deleteComment(comment);
        ok(DELETE_COMMENT);
        assertTrue(SdkServer.post(id).comments.isEmpty());
    }

    @Test
    public void conversationsAndMessages() throws Exception {
        int post = annPosts("Books");
        login(BOB, "secret2");
        // A conversation's name comes from the other participant. Starting one about a post with
        // the same person reuses the existing conversation, which brings it to three messages.
        backend.createConversation("ann", "Hi Ann");
        Conversation conversation = ok(CREATE_CONVERSATION);
        assertEquals("Ann Archer", conversation.getName());
        backend.sendMessage(conversation.getId(), "Lunch?");
        Message second = ok(SEND_MESSAGE);
        assertTrue(second.isSent_by_user());
        backend.createConversation(new Post(post), "About your post");
        assertEquals(conversation.getId(), this.<Conversation>ok(CREATE_CONVERSATION).getId());
        assertEquals(3, SdkServer.conversation(conversation.getId()).messages.size());

        login(ANN, "secret1");
        backend.getAllConversations();
        Conversation[] all = ok(GET_ALL_CONVERSATIONS);
        // For Ann all three messages are unread, and the snippet is the latest message.
        assertEquals(3, all[0].getUnread());
        assertEquals("About your post", all[0].getSnippet());
        // Nothing is older than the newest conversation's modified time, so the limited list is
        // empty.
        backend.getConversationsWith(10, all[0].getModified());
        assertEquals(0, this.<Conversation[]>ok(GET_LIMITED_CONVERSATIONS).length);
        // Only the opening message was created before Bob's second one, and for Ann it is not sent
        // by her.
        backend.getLimitedMessagesFor(conversation.getId(), 10, second.getCreated());
        Message[] older = ok(GET_LIMITED_MESSAGES);
        assertEquals(1, older.length);
        assertEquals("Hi Ann", older[0].getText());
        assertFalse(older[0].isSent_by_user());
        backend.getAllMessagesFor(conversation.getId());
        assertEquals("Lunch?", this.<Message[]>ok(GET_ALL_MESSAGES)[1].getText());
    }

    @Test
    public void formTextsKeepAmpersandEqualsAndPlus() throws Exception {
        int id = annPosts("Sums");
        login(BOB, "secret2");
        // Form-encoded texts must be escaped: unescaped, a + would come back as a space, and & or
        // = would split the field.
        backend.createConversation("ann", "Tom & Jerry = 1+1");
        int conversation = this.<Conversation>ok(CREATE_CONVERSATION).getId();
        assertEquals("Tom & Jerry = 1+1", SdkServer.conversation(conversation).messages.get(0).text);
        backend.sendMessage(conversation, "A&B+C");
        assertEquals("A&B+C", this.<Message>ok(SEND_MESSAGE).getText());
        backend.addCommentTo(id, "Q&A: 2+2=4");
        assertEquals("Q&A: 2+2=4", this.<Comment>ok(ADD_COMMENT).getText());
    }

    @Test
    public void statusCountsAndNotifications() throws Exception {
        int id = annPosts("Quiz");
        login(BOB, "secret2");
        // A like, a comment and a message give Ann two notifications and one unread message.
        backend.likePost(id);
        ok(LIKE_POST);
        backend.addCommentTo(id, "Me!");
        ok(ADD_COMMENT);
        backend.createConversation("ann", "Hello");
        ok(CREATE_CONVERSATION);

        login(ANN, "secret1");
        backend.getStatus();
        Status status = ok(STATUS);
        assertEquals(2, status.getNotifications());
        assertEquals(1, status.getUnread_messages());
        backend.getNotifications();
        Notification[] notifications = ok(GET_NOTIFICATIONS);
        // Notifications come newest first, so the comment precedes the like.
        assertEquals(Notification.NotificationType.commented_on_your_post, notifications[0].getNotification_type());
        assertEquals(Notification.NotificationType.liked_your_post, notifications[1].getNotification_type());
        assertEquals(id, notifications[1].getPostid());
        backend.getStatus();
        // The count drops to 0 after getNotifications, so fetching the notifications marks them
        // read.
        assertEquals(0, this.<Status>ok(STATUS).getNotifications());
    }

    @Test
    public void uploadsAreServedAndLoadedIntoViews() throws Exception {
        login(ANN, "secret1");
        File png = File.createTempFile("shot", ".png");
        png.deleteOnExit();
        // The file is a valid 4 by 3 PNG; its bytes are later compared one to one with what the
        // server stored.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        backend.uploadAvatar(png);
        Photo avatar = ok(UPLOAD_AVATAR);
        assertEquals(png, avatar.getFile());
        assertEquals(avatar.getUrl(), SdkServer.account(ANN).avatar);
        backend.uploadPicture(png);
        Photo photo = ok(UPLOAD_PHOTO);
        assertArrayEquals(Files.readAllBytes(png.toPath()), SdkServer.media(photo.getUrl()).data);

        final ImageView photoView = new ImageView(context), avatarView = new ImageView(context);
        // Image loads are asynchronous, so await idles the main looper until both views have a
        // drawable. Each URL is then fetched exactly once.
        backend.getPhoto(photo.getUrl(), photoView, null, null);
        backend.getRoundAvatar(avatar.getUrl(), avatarView);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return photoView.getDrawable() != null && avatarView.getDrawable() != null;
            }
        });
        assertEquals(1, SdkServer.media(photo.getUrl()).hits);
        assertEquals(1, SdkServer.media(avatar.getUrl()).hits);
    }

    private int annPosts(String title) throws Exception {
        // Posts in stream 1 as Ann and leaves Ann signed in.
        login(ANN, "secret1");
        backend.addPost(1, title, "Who joins?", new String[0]);
        return this.<Post>ok(ADD_POST).getId();
    }

    private void login(String email, String password) {
        // Clearing first drops any token, cookie or SSO data stored by an earlier step; after that
        // only the Basic header is set, and no request is awaited.
        backend.clearLoginData();
        backend.setBasicAuthHeader(email, password);
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for up to 10 s. The condition is checked before each idle, and idling
        // the main looper delivers the responses queued to the main thread, and with them the bus
        // events.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Takes the first recorded event of the given type and removes it, so a later wait for the
     * same type needs a new event.
     */
    private EventRequestFinished finished(final RequestType type) throws Exception {
        // A one-element array is used because the anonymous Callable cannot assign a captured
        // local.
        final EventRequestFinished[] found = new EventRequestFinished[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (Object event : events) {
                    if (event instanceof EventRequestFinished && ((EventRequestFinished) event).getType() == type) {
                        // Removing inside the loop works only because the method returns right
                        // after.
                        events.remove(event);
                        found[0] = (EventRequestFinished) event;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    @SuppressWarnings("unchecked")
    private <T> T ok(RequestType type) throws Exception {
        EventRequestFinished event = finished(type);
        assertTrue(type + ": " + event.getError(), event.isSuccess());
        // The cast is unchecked, so the caller's type argument decides it; a wrong type fails with
        // ClassCastException where the result is used.
        return (T) event.getResponse();
    }

    private int failed(RequestType type) throws Exception {
        EventRequestFinished event = finished(type);
        assertFalse(type + " succeeded", event.isSuccess());
        // Errors without an HTTP response, such as a refused connection, fail here instead of
        // returning a status.
        assertNotNull(type + ": " + event.getError(), event.getError().networkResponse);
        return event.getError().networkResponse.statusCode;
    }

    private static String names(Profile.User[] users) {
        StringBuilder sb = new StringBuilder();
        for (Profile.User user : users) {
            // Joins the names with single spaces and no leading separator, and an empty array
            // gives an empty string, so assertions compare whole lists at once.
            sb.append(sb.length() > 0 ? " " : "").append(user.getName());
        }
        return sb.toString();
    }

    private static String titles(Post[] posts) {
        StringBuilder sb = new StringBuilder();
        for (Post post : posts) {
            sb.append(sb.length() > 0 ? " " : "").append(post.getTitle());
        }
        return sb.toString();
    }
}
