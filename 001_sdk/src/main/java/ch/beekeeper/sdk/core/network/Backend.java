/*
 * Client for a REST backend. Each public call builds a URL from beekeeperUrl and wraps it in an
 * ApiRequest with a JsonParser for the expected model type and a listener, then adds it to the
 * Volley requestQueue, so the call returns at once and the result arrives later. Most listeners
 * are GenericRequestListener instances bound to the injected bus and a RequestType, which lets
 * subscribers tell replies apart. The private inner listeners first update preferences or
 * beekeeperConfig, then delegate. Login state lives in preferences as a stored auth header (Basic,
 * Token, SSO or the cookie marker). All injected fields must be set before any method is called.
 */
package ch.beekeeper.sdk.core.network;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import ch.beekeeper.sdk.core.bus.IBusSystem;
import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.model.Comment;
import ch.beekeeper.sdk.core.model.ConfigObject;
import ch.beekeeper.sdk.core.model.Conversation;
import ch.beekeeper.sdk.core.model.Device;
import ch.beekeeper.sdk.core.model.Message;
import ch.beekeeper.sdk.core.model.Notification;
import ch.beekeeper.sdk.core.model.PasswordUser;
import ch.beekeeper.sdk.core.model.Post;
import ch.beekeeper.sdk.core.model.Profile;
import ch.beekeeper.sdk.core.model.RegisterObject;
import ch.beekeeper.sdk.core.model.Status;
import ch.beekeeper.sdk.core.model.Stream;
import ch.beekeeper.sdk.core.model.UpdateUser;
import ch.beekeeper.sdk.core.model.User;
import ch.beekeeper.sdk.core.network.event.EventNoAccountFound;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.network.parser.JsonParser;
import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;
import ch.beekeeper.sdk.core.utils.NoAccountException;
import ch.beekeeper.sdk.core.utils.StringUtils;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import javax.inject.Inject;

public class Backend {

    /**
     * Intent action that isBeekeeperIntent accepts in every case, whatever the scheme or
     * self-service mode.
     */
    public static final String ACTION_NOTIFICATION = "ch.beekeeeper.action.notification";

    /**
     * User id segment passed to beekeeperUrl.getUserUrlFor so that login, register and update
     * calls address the logged-in user's own record.
     */
    static final String SELF = "me";

    /**
     * Every request built here is queued on this; no method waits for a reply.
     */
    @Inject
    RequestQueue requestQueue;
    @Inject
    BeekeeperPreferences preferences;
    @Inject
    IBusSystem bus;
    @Inject
    DefaultHeader defaultHeader;

    @Inject
    BeekeeperConfig beekeeperConfig;
    @Inject
    BeekeeperUrl beekeeperUrl;
    @Inject
    BeekeeperImageLoader imageLoader;

    public static final int MESSAGE_LIMIT = 10;
    public static final int CONVERSATION_LIMIT = 10;

    /**
     * Marker value sent as the Authorization header on the cookie login request, and stored as the
     * auth header once that login succeeds.
     */
    static final String AUTH_COOKIE = "Cookie";

////////////////////////////////////////////////////////////////////////////
// Creation & Login
////////////////////////////////////////////////////////////////////////////

    public void setBasicAuthHeader(String email, String password) {

        // Both values must be non-empty (null counts as empty); otherwise nothing is stored, not
        // even the email or password.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {

            preferences.setEmail(email);
            preferences.setPassword(password);

            String authHeader = preferences.getAuthHeader();

            // Only replace an empty or existing Basic header
            if (TextUtils.isEmpty(authHeader) || authHeader.startsWith("Basic")) {

                final String userPassword = email + ":" + password;

                String encoded = "Basic " + StringUtils.base64(userPassword);

                preferences.setAuthHeader(encoded);
            }
        }
    }

    public void setBasicAuthHeader(String email) {

        // Reuses the stored password; if that is empty or null, the two-argument overload stores
        // nothing.
        String password = preferences.getPassword();

        setBasicAuthHeader(email, password);
    }

    public void setLoginCookie(String cookie) {

        // The cookie is checked by fetching the own user with it. Preferences change only in
        // SetLoginCookieListener.onResponse, so a failed request leaves the previous login in
        // place.
        String login = "login=" + cookie;

        final ApiRequest<User> request = new ApiRequest<>(Method.GET, beekeeperUrl.getUserUrlFor(SELF), new SetLoginCookieListener(login),
                new JsonParser<>(User.class), this.defaultHeader).withHeader("Cookie", login).withHeader("Authorization", AUTH_COOKIE);

        this.requestQueue.add(request);

    }

    public void setLoginToken(final String authToken) {

        // Example: token abc gives the header "Token abc". It is stored only after the server
        // accepts it for the own-user request.
        final String authValue = "Token " + authToken;

        final ApiRequest<User> request = new ApiRequest<>(Method.GET, beekeeperUrl.getUserUrlFor(SELF), new SetLoginTokenListener(authValue),
                new JsonParser<>(User.class), this.defaultHeader).withHeader("Authorization", authValue);

        this.requestQueue.add(request);
    }

    // Login with E-Mail
    public void setLogin(final String email, final String password) {

        // Unlike setBasicAuthHeader, the candidate header is only attached to this one request.
        // SetLoginBasicListener saves the credentials after a success or a 402 reply.
        final String userPassword = email + ":" + password;
        final String base64 = StringUtils.base64(userPassword);
        final String authValue = "Basic " + base64;

        final ApiRequest<User> request = new ApiRequest<>(Method.GET, beekeeperUrl.getUserUrlFor(SELF), new SetLoginBasicListener(email, password,
                RequestType.LOGIN_BASIC), new JsonParser<>(User.class), this.defaultHeader).withHeader("Authorization", authValue);

        this.requestQueue.add(request);
    }

    // Register with E-Mail
    public void registerUser(final String email, final String password) {

        // PUT to the own-user URL with no Authorization override; the JSON RegisterObject carries
        // the credentials. The same listener as setLogin stores them, but it reports under
        // REGISTER_USER.
        final ApiRequest<User> request = new ApiRequest<>(Method.PUT, beekeeperUrl.getUserUrlFor(SELF), new SetLoginBasicListener(email, password,
                RequestType.REGISTER_USER), new JsonParser<>(User.class), this.defaultHeader);

        final RegisterObject user = new RegisterObject(email, password);

        final String userAsJson = GsonUtil.createDefaultSerializer().toJson(user);

        request.withBody(userAsJson.getBytes());

        this.requestQueue.add(request);
    }

    private void updateUser(final String userAsJson) {

        // Shared tail of the public updateUser overloads: it PUTs already serialized JSON to the
        // own-user URL and reports under UPDATE_USER.
        final ApiRequest<User> request = new ApiRequest<>(Method.PUT, beekeeperUrl.getUserUrlFor(SELF), new GenericRequestListener<>(bus,
                RequestType.UPDATE_USER), new JsonParser<>(User.class), this.defaultHeader);

        request.withBody(userAsJson.getBytes());

        this.requestQueue.add(request);
    }

    public void updateUser(final UpdateUser user) {

        // The overloads differ only in which model Gson serializes, so the fields sent follow that
        // class.
        final String userAsJson = GsonUtil.createDefaultSerializer().toJson(user);

        this.updateUser(userAsJson);
    }

    public void updateUser(final User user) {

        final String userAsJson = GsonUtil.createDefaultSerializer().toJson(user);

        this.updateUser(userAsJson);
    }

    public void updateUser(final PasswordUser user) {

        final String userAsJson = GsonUtil.createDefaultSerializer().toJson(user);

        this.updateUser(userAsJson);
    }

    // Create User
    public void createUser(final String email, final String password, final String name) {

        // Unlike registerUser, this PUTs to the users collection URL and includes the name.
        // CreateUserListener reports under UPDATE_USER.
        final ApiRequest<User> req = new ApiRequest<>(Method.PUT, this.beekeeperUrl.users, new CreateUserListener(email, password),
                new JsonParser<>(User.class), this.defaultHeader);

        final RegisterObject user = new RegisterObject(email, password, name);

        final String userAsJson = GsonUtil.createDefaultSerializer().toJson(user);

        req.withBody(userAsJson.getBytes());

        this.requestQueue.add(req);
    }

    public void getConfirmCode() {

        // Without valid auth no request is sent. Subscribers still get an EventRequestFinished for
        // GET_CONFIRM_CODE carrying a VolleyError that wraps NoAccountException, so they handle
        // both outcomes through one event type.
        if (this.defaultHeader.hasValidAuth()) {

            final ApiRequest<Void> req = new ApiRequest<>(Method.GET, this.beekeeperUrl.getConfirmCodeGetUrl(), new GenericRequestListener<>(bus,
                    RequestType.GET_CONFIRM_CODE), new JsonParser<>(Void.class), this.defaultHeader);

            this.requestQueue.add(req);

        } else {
            bus.post(new EventRequestFinished<Void>(new VolleyError(new NoAccountException()), RequestType.GET_CONFIRM_CODE));
        }
    }

    public void confirmCode(final String code) {

        // Form-style body, e.g. code 1234 gives code=1234.
        String body = "code=" + code;
        body = new String(body.getBytes());

        final ApiRequest<Void> request = new ApiRequest<>(Method.POST, beekeeperUrl.getConfirmCodeUrl(), new GenericRequestListener<>(bus,
                RequestType.CONFIRM_CODE), new JsonParser<>(Void.class), this.defaultHeader);

        request.withBody(body.getBytes());

        this.requestQueue.add(request);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Core
    ////////////////////////////////////////////////////////////////////////////

    public void getStreams() {

        // The reply is parsed as a Stream array, whereas the join, leave and subscribe calls below
        // parse a single Stream.
        this.loadGsonObject(beekeeperUrl.streams, Method.GET, RequestType.STREAMS, Stream[].class);
    }

    public void joinStream(final int streamId) {

        // Join and leave share one URL and differ only in method: POST joins and DELETE leaves.
        // subscribeStream and unsubscribeStream pair up the same way.
        final String join = beekeeperUrl.getStreamJoinUrlFor(streamId);

        this.loadGsonObject(join, Method.POST, RequestType.JOIN_STREAM, Stream.class);
    }

    public void leaveStream(final int streamId) {

        final String leave = beekeeperUrl.getStreamJoinUrlFor(streamId);

        this.loadGsonObject(leave, Method.DELETE, RequestType.LEAVE_STREAM, Stream.class);

    }

    public void subscribeStream(final int streamId) {

        final String subscribe = beekeeperUrl.getStreamSubscribeUrlFor(streamId);

        this.loadGsonObject(subscribe, Method.POST, RequestType.SUBSCRIBE_STREAM, Stream.class);
    }

    public void getStreamPosts(final int streamId) {

        final String posts = beekeeperUrl.getStreamPostsUrlFor(streamId);

        this.loadGsonObject(posts, Method.GET, RequestType.STREAM_POSTS, Post[].class);
    }

    public void getStreamPostsBefore(final int streamId, final int limit, final Date before) {

        // limit and before are folded into the URL by beekeeperUrl. The separate RequestType lets
        // a subscriber tell this paged fetch from getStreamPosts.
        final String posts = beekeeperUrl.getStreamPostsBeforeUrlFor(streamId, limit, before);

        this.loadGsonObject(posts, Method.GET, RequestType.STREAM_POSTS_BEFORE, Post[].class);
    }

    public void getStreamPostsByLabel(final int streamId, final String label, final int limit) {

        // Label filtering also happens only in the URL; each variant has its own RequestType so
        // label results are not mistaken for the full stream.
        final String postsByLabel = beekeeperUrl.getStreamPostsByLabelUrlFor(streamId, label, limit);

        this.loadGsonObject(postsByLabel, Method.GET, RequestType.STREAM_POSTS_BY_LABEL, Post[].class);
    }

    public void getStreamPostsByLabelBefore(final int streamId, final String label, final int limit, final Date before) {

        final String postsByLabelBefore = beekeeperUrl.getStreamPostsByLabelBeforeUrlFor(streamId, label, limit, before);

        this.loadGsonObject(postsByLabelBefore, Method.GET, RequestType.STREAM_POSTS_BY_LABEL_BEFORE, Post[].class);
    }

    public void unsubscribeStream(final int streamId) {

        final String unsubscribe = beekeeperUrl.getStreamSubscribeUrlFor(streamId);

        this.loadGsonObject(unsubscribe, Method.DELETE, RequestType.UNSUBSCRIBE_STREAM, Stream.class);
    }

    public void setMailVerificationNeeded(final boolean isNeeded) {
        // Stored in preferences; the log line reads the value back to show what was persisted.
        this.preferences.setMailVerificationNeeded(isNeeded);
        Log.d("Email", "verification needed: " + this.preferences.isMailVerificationNeeded());
    }

    ////////////////////////////////////////////////////////////////////////////
    // User
    ////////////////////////////////////////////////////////////////////////////

    public boolean isBeekeeperIntent(final Intent intent) {

        final String action = intent.getAction();
        final String scheme = intent.getScheme();

        // A null action returns false before the scheme is used. VIEW intents count only in
        // self-service mode and only with the scheme beekeeper; a notification action always
        // counts.
        return action != null && (action.equals(Backend.ACTION_NOTIFICATION) || (this.beekeeperConfig.isSelfService() && action.equals(
                Intent.ACTION_VIEW) && "beekeeper".equals(scheme)));
    }

    public void updateConfiguration() {

        // GetConfigListener copies the reply into beekeeperConfig and persists it before reporting
        // UPDATE_CONFIG.
        final ApiRequest<ConfigObject> req = new ApiRequest<>(Method.GET, this.beekeeperUrl.config, new GetConfigListener(),
                new JsonParser<>(ConfigObject.class), this.defaultHeader);

        this.requestQueue.add(req);
    }

    private void saveConfig() {
        // Serializes the whole beekeeperConfig object with a plain Gson instance into preferences;
        // restoreConfig hands preferences to beekeeperConfig to load it back.
        final String configJson = new Gson().toJson(beekeeperConfig);
        this.preferences.setConfig(configJson);
    }

    public void isLoggedIn() {

        final String authHeader = this.preferences.getAuthHeader();

        // With no stored header and device login disallowed, nothing could authenticate, so
        // EventNoAccountFound is posted without a request. Otherwise the own user is fetched under
        // LOGIN, which covers the device-login case with an empty header.
        if (authHeader.length() <= 0 && !beekeeperConfig.isLoginWithDeviceAllowed()) {
            bus.post(new EventNoAccountFound());
        } else {
            this.getUserLogin(Backend.SELF);
        }
    }

    public void clearLoginData() {

        this.preferences.clearLoginData();
        this.preferences.invalidateUniqueDeviceID();
    }

    public void logout(final Device device) {

        // Sends the device record by PUT to the device URL, the same request as
        // checkPushRegistration. LogoutListener clears local login data whether the server
        // succeeds or fails.
        final String deviceAsJson = GsonUtil.createDefaultSerializer().toJson(device);

        final ApiRequest<Device> request = new ApiRequest<>(Method.PUT, this.beekeeperUrl.device, new LogoutListener(),
                new JsonParser<>(Device.class), this.defaultHeader);

        request.withBody(deviceAsJson.getBytes());

        this.requestQueue.add(request);
    }

    public void getUserLogin(final String uid) {

        final String userUrl = this.beekeeperUrl.getUserUrlFor(uid);

        // getUser hits the same URL but reports under UPDATE_USER, so subscribers can tell a login
        // check from a user refresh.
        this.loadGsonObject(userUrl, Method.GET, RequestType.LOGIN, User.class);
    }

    public void getUser(final String uid) {

        final String userUrl = this.beekeeperUrl.getUserUrlFor(uid);

        this.loadGsonObject(userUrl, Method.GET, RequestType.UPDATE_USER, User.class);
    }

    public void checkPushRegistration(final Device device) {

        final String deviceAsJson = GsonUtil.createDefaultSerializer().toJson(device);

        // Reports under CHECK_PUSH_REGISTRATION; unlike logout, it leaves the login data in place.
        final ApiRequest<Device> request = new ApiRequest<>(Method.PUT, this.beekeeperUrl.device, new GenericRequestListener<>(bus,
                RequestType.CHECK_PUSH_REGISTRATION), new JsonParser<>(Device.class), this.defaultHeader);

        request.withBody(deviceAsJson.getBytes());

        this.requestQueue.add(request);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Conversation
    ////////////////////////////////////////////////////////////////////////////

    public void createConversation(final Comment comment, final String text) {

        // Recipient as form fields: post 12 and comment 34 give postid=12&commentid=34.
        String recipient = "postid=" + comment.getPostid();
        recipient += "&commentid=" + comment.getId();

        this.postConversation(recipient, text);

    }

    public void createConversation(final String username, final String text) {

        // The username is URL-encoded because it goes into a form body: "anna b" becomes
        // username=anna+b.
        final String recipient = "username=" + URLEncoder.encode(username);

        this.postConversation(recipient, text);

    }

    public void createConversation(final Post post, final String text) {

        final String recipient = "postid=" + post.getId();

        this.postConversation(recipient, text);

    }

    private void postConversation(final String recipient, final String text) {

        // Appends the encoded text: postid=12 with text "hi there" gives postid=12&text=hi+there
        // as the POST body.
        final String body = recipient + "&text=" + URLEncoder.encode(text);
        final ApiRequest<Conversation> apiRequest = new ApiRequest<>(Method.POST, this.beekeeperUrl.conversation, new GenericRequestListener<>(bus,
                RequestType.CREATE_CONVERSATION), new JsonParser<>(Conversation.class), this.defaultHeader);

        apiRequest.withBody(body.getBytes());

        this.requestQueue.add(apiRequest);

    }

    public void getAllConversations() {

        // Fetches every conversation in one array; getConversationsWith is the paged form.
        final String conversationUrl = this.beekeeperUrl.conversation;

        this.loadGsonObject(conversationUrl, Method.GET, RequestType.GET_ALL_CONVERSATIONS, Conversation[].class);
    }

    public void getConversationsWith(final int limit, final Date before) {

        // limit and before go into the URL, and the GET_LIMITED_CONVERSATIONS type keeps this
        // reply apart from getAllConversations.
        final String conversationUrl = this.beekeeperUrl.getConversationUrlFor(limit, before);

        this.loadGsonObject(conversationUrl, Method.GET, RequestType.GET_LIMITED_CONVERSATIONS, Conversation[].class);

    }

    ////////////////////////////////////////////////////////////////////////////
    // Onboarding
    ////////////////////////////////////////////////////////////////////////////

    public boolean showOnboarding() {

        // One-shot flag: the first call that reads true clears it, so later calls return false
        // until preferences are set to true again.
        final boolean showOnboarding = this.preferences.showOnboarding();

        if (showOnboarding) {
            this.preferences.setShowOnboarding(false);
        }

        return showOnboarding;
    }

    public void setCheckData(final String check, final String data) {

        final String separator = " ";
        final String scheme = "SSO";

        // Check abc and data xyz give "SSO abc xyz". This is stored as the auth header directly,
        // with no request to verify it, and replaces any Basic, Token or cookie header.
        final String header = scheme + separator + check + separator + data;

        this.preferences.setAuthHeader(header);
    }

    // Status
    public void getStatus() {

        // Single Status object; like every loadGsonObject call, the result reaches subscribers
        // only through the bus.
        this.loadGsonObject(this.beekeeperUrl.status, Method.GET, RequestType.STATUS, Status.class);
    }

    // Get Notifications
    public void getNotifications() {

        this.loadGsonObject(this.beekeeperUrl.notifications, Method.GET, RequestType.GET_NOTIFICATIONS, Notification[].class);
    }

    // Get Messages
    public void getAllMessagesFor(final int conversationID) {

        // The plain URL overload returns all messages; the limited variant below passes limit and
        // before into the URL and reports under GET_LIMITED_MESSAGES.
        final String messageUrl = this.beekeeperUrl.getMessagesUrlFor(conversationID);

        this.loadGsonObject(messageUrl, Method.GET, RequestType.GET_ALL_MESSAGES, Message[].class);
    }

    public void getLimitedMessagesFor(final int conversationID, final int limit, final Date before) {

        final String limitedMessageUrl = this.beekeeperUrl.getMessagesUrlFor(conversationID, limit, before);

        this.loadGsonObject(limitedMessageUrl, Method.GET, RequestType.GET_LIMITED_MESSAGES, Message[].class);
    }

    // Send Message
    public void sendMessage(final int conversationID, final String text) {

        // Form body with URL-encoded text: "a&b" becomes text=a%26b, so an ampersand in the text
        // cannot start a new field.
        final String body = "text=" + URLEncoder.encode(text);

        // The message list URL is reused; POST to it adds a message, while GET in
        // getAllMessagesFor reads them.
        final ApiRequest<Message> apiRequest = new ApiRequest<>(Method.POST, this.beekeeperUrl.getMessagesUrlFor(conversationID), new GenericRequestListener<>(
                bus, RequestType.SEND_MESSAGE), new JsonParser<>(Message.class), this.defaultHeader);

        apiRequest.withBody(body.getBytes());

        this.requestQueue.add(apiRequest);
    }

    // Get Post
    public void getPost(final int postID) {

        final String postUrl = this.beekeeperUrl.getPostUrlFor(postID);

        this.loadGsonObject(postUrl, Method.GET, RequestType.GET_POST, Post.class);
    }

    // Add Comment
    public void addCommentTo(final int postId, final String text) {

        // Same form encoding as sendMessage, posted to the post's comment URL; the reply is parsed
        // as the new Comment.
        final String body = "text=" + URLEncoder.encode(text);

        final ApiRequest<Comment> apiRequest = new ApiRequest<>(Method.POST, this.beekeeperUrl.getPostCommentUrlFor(postId), new GenericRequestListener<>(
                bus, RequestType.ADD_COMMENT), new JsonParser<>(Comment.class), this.defaultHeader);

        apiRequest.withBody(body.getBytes());

        this.requestQueue.add(apiRequest);
    }

    // Like
    public void likePost(final int postId) {

        final String likePost = this.beekeeperUrl.getPostLikeUrlFor(postId);

        // Like and unlike share the like URL and differ only in POST versus DELETE; both parse the
        // updated Post.
        this.loadGsonObject(likePost, Method.POST, RequestType.LIKE_POST, Post.class);
    }

    public void unlikePost(final int postId) {

        final String unlikePost = this.beekeeperUrl.getPostLikeUrlFor(postId);

        this.loadGsonObject(unlikePost, Method.DELETE, RequestType.UNLIKE_POST, Post.class);
    }

    // Subscribe
    public void subscribePost(final int postId) {

        final String subscribePost = this.beekeeperUrl.getPostSubscribeUrlFor(postId);

        // Subscribe and unsubscribe share one URL and differ only in POST versus DELETE.
        this.loadGsonObject(subscribePost, Method.POST, RequestType.SUBSCRIBE_POST, Post.class);
    }

    public void unsubscribePost(final int postId) {

        final String unsubscribePost = this.beekeeperUrl.getPostSubscribeUrlFor(postId);

        this.loadGsonObject(unsubscribePost, Method.DELETE, RequestType.UNSUBSCRIBE_POST, Post.class);
    }

    // Report
    public void reportPost(final int postId) {

        final String reportPost = this.beekeeperUrl.getPostReportUrlFor(postId);

        this.loadGsonObject(reportPost, Method.POST, RequestType.REPORT_POST, Post.class);
    }

    // Delete
    public void deletePost(final int postId) {

        // Delete uses the plain post URL with DELETE, the same URL getPost reads with GET.
        final String deletePost = this.beekeeperUrl.getPostUrlFor(postId);

        this.loadGsonObject(deletePost, Method.DELETE, RequestType.DELETE_POST, Post.class);
    }

    // Get Profile
    public void getProfile(final String uid) {

        final String profile = this.beekeeperUrl.getProfileUrlFor(uid);

        this.loadGsonObject(profile, Method.GET, RequestType.PROFILE, Profile.class);
    }

    public void likeComment(final int commentId) {

        // Comment likes mirror post likes: one URL, POST to like and DELETE to unlike.
        final String likeComment = this.beekeeperUrl.getCommentLikeUrlFor(commentId);

        this.loadGsonObject(likeComment, Method.POST, RequestType.LIKE_COMMENT, Comment.class);
    }

    public void unlikeComment(final int commentId) {

        final String unlikeComment = this.beekeeperUrl.getCommentLikeUrlFor(commentId);

        this.loadGsonObject(unlikeComment, Method.DELETE, RequestType.UNLIKE_COMMENT, Comment.class);
    }

    public void reportComment(final int commentId) {

        final String reportComment = this.beekeeperUrl.getReportCommentUrlFor(commentId);

        this.loadGsonObject(reportComment, Method.POST, RequestType.REPORT_COMMENT, Comment.class);
    }

    public void deleteComment(final int commentId) {

        // Like deletePost, this sends DELETE to the comment's own URL.
        final String deleteComment = this.beekeeperUrl.getCommentUrlFor(commentId);

        this.loadGsonObject(deleteComment, Method.DELETE, RequestType.DELETE_COMMENT, Comment.class);
    }

    public void getUsers(final int amount, final String query) {
        // A search without an offset reports GET_USERS. The offset overload reports
        // GET_USERS_MORE, so subscribers can tell the first page from a later one.
        final String url = this.beekeeperUrl.getUserUrlFor(amount, query);
        this.loadGsonObject(url, Method.GET, RequestType.GET_USERS, Profile.User[].class);
    }

    public void getUsers(final int amount, final int offset, final String query) {
        final String url = this.beekeeperUrl.getUserUrlFor(amount, offset, query);
        this.loadGsonObject(url, Method.GET, RequestType.GET_USERS_MORE, Profile.User[].class);
    }

    public void getMembers(final int streamId, final int amount, final String query) {
        // Member search is scoped to one stream and follows the same first-page versus more-pages
        // split as getUsers.
        final String url = this.beekeeperUrl.getMembersUrlFor(streamId, amount, query);
        this.loadGsonObject(url, Method.GET, RequestType.GET_MEMBERS, Profile.User[].class);
    }

    public void getMembers(final int streamId, final int amount, final int offset, final String query) {
        final String url = this.beekeeperUrl.getMembersUrlFor(streamId, amount, offset, query);
        this.loadGsonObject(url, Method.GET, RequestType.GET_MEMBERS_MORE, Profile.User[].class);
    }

    // Add Post
    public void addPost(final int streamId, final String title, final String body, final String urls[]) {

        final Post requestPost = new Post(streamId, title, body, urls);

        // The post travels as JSON built by a plain Gson instance, while the user and device calls
        // use GsonUtil.createDefaultSerializer.
        final String post = new Gson().toJson(requestPost);

        final ApiRequest<Post> apiRequest = new ApiRequest<>(Method.POST, this.beekeeperUrl.getStreamPostsUrlFor(streamId), new GenericRequestListener<>(
                bus, RequestType.ADD_POST), new JsonParser<>(Post.class), this.defaultHeader);

        apiRequest.withBody(post.getBytes());

        this.requestQueue.add(apiRequest);
    }

    public void restoreConfig() {
        // Loads what saveConfig wrote; beekeeperUrl is passed along with preferences.
        beekeeperConfig.restoreConfig(preferences, beekeeperUrl);
    }

    private <T> void loadGsonObject(final String url, final int method, final RequestType requestType, final Class resultType) {
        // No-body shortcut used by every simple GET, POST and DELETE call above.
        this.loadGsonObject(url, method, requestType, resultType, null);
    }

    private <T> void loadGsonObject(final String url, final int method, final RequestType requestType, final Class resultType, final String body) {

        // T comes from the caller's context, not from resultType. The JsonParser parses into
        // resultType, and the GenericRequestListener reports the result under requestType.
        final ApiRequest<T> apiRequest = new ApiRequest<>(method, url, new GenericRequestListener<T>(bus, requestType), new JsonParser<>(resultType),
                this.defaultHeader);

        if (body != null) {
            apiRequest.withBody(this.encodeUtf8(body).getBytes());
        }

        this.requestQueue.add(apiRequest);
    }

    private String encodeUtf8(final String text) {

        String result = "";

        try {
            result = new String(text.getBytes(), "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean isLoggedInWithDevice() {

        String header = preferences.getAuthHeader();

        // Only an exact empty string counts. A null header returns false, and any Basic, Token,
        // SSO or cookie header also gives false.
        return "".equals(header);
    }

    public void getAvatar(final String avatarUrl, final ImageView userPhoto) {
        // The image and upload methods below only forward to imageLoader and add no logic of their
        // own.
        this.imageLoader.getAvatar(avatarUrl, userPhoto);
    }

    public void getRoundAvatar(final String avatarUrl, final ImageView userPhoto) {
        this.imageLoader.getRoundAvatar(avatarUrl, userPhoto);
    }

    public void getPhoto(final String url, final ImageView imageView, final Drawable placeholder, final Drawable failed) {
        this.imageLoader.getPhoto(url, imageView, placeholder, failed);
    }

    public void uploadAvatar(final File file) {
        this.imageLoader.uploadAvatar(file);
    }

    public void uploadPicture(final File file) {
        this.imageLoader.uploadPicture(file);
    }

    public void getStreamImage(final Stream stream, final ImageView image, final float cornerRadius, boolean fading) {
        this.imageLoader.getStreamImage(stream, image, cornerRadius, fading);
    }

    public void getPostLikes(final int postId) {
        final String url = beekeeperUrl.getPostLikesUrlFor(postId);
        this.loadGsonObject(url, Method.GET, RequestType.GET_POST_LIKES, Profile.User[].class);
    }

    public void getCommentLikes(final int commentId) {
        final String url = beekeeperUrl.getCommentLikesUrlFor(commentId);
        this.loadGsonObject(url, Method.GET, RequestType.GET_COMMENT_LIKES, Profile.User[].class);
    }

    public int getLastStreamId() {
        // Read from and written to preferences only; this class keeps no copy.
        return preferences.getStreamId();
    }

    public void setLastStreamId(int lastStreamId) {
        preferences.setStreamId(lastStreamId);
    }

    /**
     * Clears login data before delegating, on success and on error alike, so local login state is
     * gone by the time the LOGOUT result is handed on.
     */
    private class LogoutListener extends GenericRequestListener<Device> {

        public LogoutListener() {
            super(Backend.this.bus, RequestType.LOGOUT);
        }

        @Override
        public void onErrorResponse(final VolleyError error) {

            Backend.this.clearLoginData();
            super.onErrorResponse(error);
        }

        @Override
        public void onResponse(final Device device) {

            Backend.this.clearLoginData();
            super.onResponse(device);
        }
    }

    private class CreateUserListener extends GenericRequestListener<User> {

        private final String email;
        private final String password;

        public CreateUserListener(final String email, final String password) {
            // Reports under UPDATE_USER rather than a creation type of its own.
            super(Backend.this.bus, RequestType.UPDATE_USER);

            this.email = email;
            this.password = password;
        }

        @Override
        public void onResponse(final User response) {

            // On success it stores the Basic header directly, overwriting a header of any other
            // scheme, whereas setBasicAuthHeader would keep it.
            String encoded = "Basic " + StringUtils.base64(this.email + ":" + this.password);

            Backend.this.preferences.setAuthHeader(encoded);

            super.onResponse(response);
        }

        @Override
        public void onErrorResponse(final VolleyError error) {

            // A 402 reply still stores the header before the error is passed on; any other error
            // leaves preferences unchanged.
            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 402) {
                final String encoded = "Basic " + StringUtils.base64(this.email + ":" + this.password);

                Backend.this.preferences.setAuthHeader(encoded);
            }

            super.onErrorResponse(error);
        }
    }

    private class GetConfigListener extends GenericRequestListener<ConfigObject> {

        public GetConfigListener() {
            super(Backend.this.bus, RequestType.UPDATE_CONFIG);
        }

        @Override
        public void onErrorResponse(final VolleyError error) {

            // Posts the failure event itself instead of calling super, using the same
            // UPDATE_CONFIG type.
            Backend.this.bus.post(new EventRequestFinished<>(error, RequestType.UPDATE_CONFIG));
        }

        @Override
        public void onResponse(final ConfigObject config) {

            // Copies every feature flag into beekeeperConfig. All of them must be set before
            // saveConfig so the saved JSON holds the new values.
            Backend.this.beekeeperConfig.setSignupEnabled(config.getFeature_flags().allowsSignup());
            Backend.this.beekeeperConfig.setLoginWithSSO(config.getFeature_flags().isSSO());
            Backend.this.beekeeperConfig.setLoginWithDeviceAllowed(config.getFeature_flags().allowsDevice_auth());
            Backend.this.beekeeperConfig.setPhotoUploadEnabled(config.getFeature_flags().allowsPhoto_upload());
            Backend.this.beekeeperConfig.showUserDirectory(config.getFeature_flags().showUser_directory());
            Backend.this.beekeeperConfig.showEmployeeBadge(config.getFeature_flags().showEmployee_badge());
            Backend.this.beekeeperConfig.setDigestEnabled(config.getFeature_flags().isDigest_enabled());
            Backend.this.beekeeperConfig.setEditName(config.getFeature_flags().canEditName());
            Backend.this.beekeeperConfig.setEditEmail(config.getFeature_flags().canEditEmail());
            Backend.this.beekeeperConfig.setEditPassword(config.getFeature_flags().canEditPassword());

            // Styling colours and the general name and tagline follow the same rule: they must be
            // copied before saving.
            Backend.this.beekeeperConfig.setColor(config.getStyling().getColor());
            Backend.this.beekeeperConfig.setBackground_color(config.getStyling().getColor_background());
            Backend.this.beekeeperConfig.setLink_color(config.getStyling().getColor_link());

            Backend.this.beekeeperConfig.setName(config.getGeneral().getName());
            Backend.this.beekeeperConfig.setTagLine(config.getGeneral().getTagline());

            // Persisted before super, so the config is already saved when the UPDATE_CONFIG result
            // is handed on.
            Backend.this.saveConfig();

            super.onResponse(config);
        }
    }

    private class SetLoginBasicListener extends GenericRequestListener<User> {

        private final String email;
        private final String password;

        public SetLoginBasicListener(final String email, final String password, final RequestType type) {

            super(Backend.this.bus, type);

            this.email = email;
            this.password = password;
        }

        @Override
        public void onErrorResponse(final VolleyError error) {

            // On a 402 reply, as on success, the credentials go through setBasicAuthHeader, which
            // saves email and password and keeps any non-Basic header.
            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 402) {
                Backend.this.setBasicAuthHeader(this.email, this.password);
            }

            super.onErrorResponse(error);
        }

        @Override
        public void onResponse(final User user) {

            Backend.this.setBasicAuthHeader(this.email, this.password);

            super.onResponse(user);
        }

    }

    private class SetLoginCookieListener extends GenericRequestListener<User> {

        private final String login;

        public SetLoginCookieListener(final String login) {

            super(Backend.this.bus, RequestType.LOGIN_COOKIE);

            this.login = login;
        }

        @Override
        public void onResponse(final User response) {

            // Stores the login= cookie string and sets the AUTH_COOKIE marker as the auth header,
            // only after the server accepted the cookie.
            Backend.this.preferences.setLogin(this.login);
            Backend.this.preferences.setAuthHeader(Backend.AUTH_COOKIE);

            super.onResponse(response);
        }
    }

    private class SetLoginTokenListener extends GenericRequestListener<User> {

        private final String token;

        public SetLoginTokenListener(final String token) {

            super(Backend.this.bus, RequestType.LOGIN_TOKEN);

            this.token = token;
        }

        @Override
        public void onResponse(final User response) {

            // Stores the full "Token ..." value as the auth header, replacing whatever scheme was
            // there.
            Backend.this.preferences.setAuthHeader(this.token);

            super.onResponse(response);
        }
    }
}
