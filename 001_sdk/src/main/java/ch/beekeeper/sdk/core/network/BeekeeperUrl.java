/*
 * Builds the REST endpoint URLs the SDK calls, all rooted at one base URL taken from the injected
 * config. The constructor stores the config and calls reset(), which picks the base URL and caches
 * a set of resource prefixes (streams, users, profiles and others). The getters then join those
 * prefixes, or baseUrl itself, with ids, path segments and query parameters. The prefixes are
 * plain fields filled only by reset(), so a config change shows up only after reset() runs again.
 */
package ch.beekeeper.sdk.core.network;

import android.text.TextUtils;
import android.util.Log;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.utils.GsonDateDeserializer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BeekeeperUrl {

    /**
     * Each resource prefix below is set only in reset(). Until it runs the prefix is null, and
     * concatenation would then put the literal text "null" into the URL.
     */
    String avatar;
    String baseUrl;
    String comments;
    String config;
    String conversation;
    String device;
    String notifications;
    String photo;
    String posts;
    String profile;
    String status;
    String streams;
    private String TAG = BeekeeperUrl.class.getSimpleName();
    String users;

    @Inject
    BeekeeperConfig beekeeperConfig;

    /**
     * The field is set here before reset() runs, because reset() reads it. The injector's later
     * member injection writes the field again but does not call reset(), so the cached prefixes
     * still come from this constructor argument.
     */
    @Inject
    public BeekeeperUrl(BeekeeperConfig beekeeperConfig) {
        this.beekeeperConfig = beekeeperConfig;
        reset();
    }

    public String getUserUrlFor(String username) {
        String user;
        try {
            // users ends with "/", so the encoded name follows it directly. URLEncoder turns a
            // space into "+", so "a b" becomes baseUrl + "/users/a+b".
            user = users + URLEncoder.encode(username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Could not create url for user " + username + " => UnsupportedEncodingException: " + e);
            // UTF-8 is a charset every Java platform must support, so this empty-string fallback
            // is not reached in practice.
            user = "";
        }

        return user;
    }

    public String getStreamJoinUrlFor(int streamId) {
        return streams + "/" + streamId + "/join";
    }

    public String getStreamSubscribeUrlFor(int streamId) {
        return streams + "/" + streamId + "/subscribe";
    }

    public String getStreamPostsUrlFor(int streamId) {
        return streams + "/" + streamId + "/posts";
    }

    public String getStreamPostsByLabelUrlFor(int streamId, String label, int limit) {
        // For streamId 7, label "news" and limit 10 the path ends in
        // "/streams/7/labels/news/posts?limit=10". The label is inserted as given.
        return streams + "/" + streamId + "/labels/" + label + "/posts?limit=" + limit;
    }

    public String getStreamPostsByLabelBeforeUrlFor(int streamId, String label, int limit, Date date) {
        return streams + "/" + streamId + "/labels/" + label + "/posts?limit=" + limit + "&before=" + GsonDateDeserializer.formatDate(date);
    }

    /**
     * The staging flag chooses plain http on one host family or https on the other, with the
     * config's id as the subdomain. Each derived prefix is rebuilt from the result, so call this
     * again after the config or the property changes.
     */
    public void reset() {
        if (beekeeperConfig.isStaging()) {
            this.baseUrl =  "http://" + beekeeperConfig.getBeekeeperId() + ".beekeeper.rocks/api/2";
        } else {
            this.baseUrl =  "https://" + beekeeperConfig.getBeekeeperId() + ".beekeeper.io/api/2";
        }
        // Tests and the start runner point the SDK at the local server stand-in with this property.
        if (System.getProperty("beekeeper.url") != null) this.baseUrl = System.getProperty("beekeeper.url");
        this.avatar = baseUrl + "/files/avatar";
        this.config = baseUrl + "/config";
        this.conversation = baseUrl + "/conversations";
        this.device = baseUrl + "/devices";
        this.notifications = baseUrl + "/notifications";
        this.photo = baseUrl + "/photos";
        // profile and users keep a trailing slash because their getters append a name directly,
        // while the other prefixes get "/" + id added by their getters.
        this.profile = baseUrl + "/profiles/";
        this.status = baseUrl + "/status";
        this.streams = baseUrl + "/streams";
        this.users = baseUrl + "/users/";
        this.posts = baseUrl + "/posts";
        this.comments = baseUrl + "/comments";
    }

    public String getConfirmCodeUrl() {
        return baseUrl + "/users/me/confirm";
    }

    public String getConfirmCodeGetUrl() {
        return baseUrl + "/users/me/confirm?confirm_method=code";
    }

    public String getMessagesUrlFor(int conversationId) {
        return baseUrl + "/conversations/" + conversationId + "/messages";
    }

    /**
     * The limit and the "before" cursor page backwards from the given date. The date text comes
     * from GsonDateDeserializer.formatDate, so it matches the format the Gson setup reads.
     */
    public String getMessagesUrlFor(int conversationId, int limit, Date lastServerMessageDate) {
        return baseUrl + "/conversations/" + conversationId + "/messages?limit=" + limit + "&before=" + GsonDateDeserializer.formatDate(lastServerMessageDate);
    }

    public String getPostUrlFor(int postId) {
        return baseUrl + "/posts/" + postId;
    }

    public String getPostLikeUrlFor(int postId) {
        return getPostUrlFor(postId) + "/like";
    }

    public String getPostSubscribeUrlFor(int postId) {
        return getPostUrlFor(postId) + "/subscribe";
    }

    public String getPostReportUrlFor(int postId) {
        return getPostUrlFor(postId) + "/report";
    }

    public String getPostCommentUrlFor(int postId) {
        return getPostUrlFor(postId) + "/comments";
    }

    public String getCommentUrlFor(int commentId) {
        // This gives the same string as comments + "/" + commentId, since both come from baseUrl.
        return baseUrl + "/comments" + "/" + commentId;
    }

    public String getCommentLikeUrlFor(int commentId) {
        return getCommentUrlFor(commentId) + "/like";
    }

    public String getReportCommentUrlFor(int commentId) {
        return getCommentUrlFor(commentId) + "/report";
    }

    public String getStreamPostsBeforeUrlFor(int streamId, int amount, Date lastDate) {
        return streams + "/" + streamId + "/posts?limit=" + amount + "&before=" + GsonDateDeserializer.formatDate(lastDate);
    }

    public String getProfileUrlFor(String username) {
        // The username is appended unencoded, unlike getUserUrlFor(String).
        return profile + username;
    }

    /**
     * The first page always starts at offset 0. With amount 20 and filter "a b" the result is
     * baseUrl + "/profiles?offset=0&limit=20&q=a+b&sort=asc". With a null or empty filter the q
     * parameter is left out.
     */
    public String getUserUrlFor(int amount, String filter) {
        try {
            String suffix = "";
            if (!TextUtils.isEmpty(filter)) {
                suffix = "&q=" + URLEncoder.encode(filter, "UTF-8");
            }
            return baseUrl + "/profiles?offset=0&limit=" + amount + suffix + "&sort=asc";

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        return "";
    }

    public String getUserUrlFor(int amount, int offset, String filter) {
        try {
            String suffix = "";
            if (!TextUtils.isEmpty(filter)) {
                suffix = "&q=" + URLEncoder.encode(filter, "UTF-8");
            }
            return baseUrl + "/profiles?offset=" + offset + "&limit=" + amount + suffix + "&sort=asc";

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        return "";
    }

    /**
     * Stream members take their search text in "query" rather than the "q" used by the profile
     * search above. The encoding failure path returns an empty string here too.
     */
    public String getMembersUrlFor(int streamId, int pageSize, String filter) {
        try {
            String suffix = "";
            if (!TextUtils.isEmpty(filter)) {
                suffix = "&query=" + URLEncoder.encode(filter, "UTF-8");
            }
            return baseUrl + "/streams/" + streamId + "/profiles?limit=" + pageSize + suffix + "&sort=asc";

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        return "";
    }

    public String getMembersUrlFor(int streamId, int amount, int offset, String filter) {
        try {
            String suffix = "";
            if (!TextUtils.isEmpty(filter)) {
                suffix = "&query=" + URLEncoder.encode(filter, "UTF-8");
            }
            return baseUrl + "/streams/" + streamId + "/profiles?offset=" + offset + "&limit=" + amount + suffix + "&sort=asc";

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        return "";
    }

    public String getConversationUrlFor(int pageSize, Date lastUpdated) {
        // The conversation list pages backwards by last-updated date, using the same limit/before
        // cursor style as the message and post lists.
        return conversation + "?limit=" + pageSize + "&before=" + GsonDateDeserializer.formatDate(lastUpdated);
    }

    public String getPostLikesUrlFor(int postId) {
        return posts + "/" + postId + "/likes";
    }

    public String getCommentLikesUrlFor(int commentId) {
        return comments + "/" + commentId + "/likes";
    }
}
