/*
 * Runs JSON text through the same JsonParser the backend client uses and checks the resulting
 * model objects. The checks cover date strings in several shapes and zones, mention details given
 * either as objects or as plain strings, fallbacks for empty fields, dropdown custom fields and
 * nested "self" blocks. They also check how empty bodies, non-JSON bodies and invalid dates are
 * handled. The last test checks that dates written by the serializer read back to the same
 * instant. Every expected time is built from T, so one offset or zone mistake shows up as a
 * mismatch of whole hours or milliseconds.
 */
package ch.beekeeper.sdk.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.beekeeper.sdk.core.application.BeekeeperCoreApplication;
import ch.beekeeper.sdk.core.model.Comment;
import ch.beekeeper.sdk.core.model.ConfigObject;
import ch.beekeeper.sdk.core.model.Conversation;
import ch.beekeeper.sdk.core.model.Message;
import ch.beekeeper.sdk.core.model.Notification;
import ch.beekeeper.sdk.core.model.Photo;
import ch.beekeeper.sdk.core.model.Post;
import ch.beekeeper.sdk.core.model.Profile;
import ch.beekeeper.sdk.core.model.Status;
import ch.beekeeper.sdk.core.model.Stream;
import ch.beekeeper.sdk.core.model.User;
import ch.beekeeper.sdk.core.network.parser.JsonParser;
import ch.beekeeper.sdk.core.utils.GsonDateDeserializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

/** The models as the Backend's JsonParser reads them (GsonUtil: dates, mention details). */
@RunWith(RobolectricTestRunner.class)
@Config(application = BeekeeperCoreApplication.class)
public class JsonParsingTest {

    /** 2015-03-01T12:30:00Z */
    private static final long T = 1425213000000L;

    /**
     * Single quotes are turned into double quotes so the JSON can sit in Java literals without
     * escaping; as a result, no test value can contain an apostrophe.
     */
    private static <T> T parse(Class<T> type, String json) throws ApiException {
        return new JsonParser<>(type).parse(json.replace('\'', '"'));
    }

    @Test
    public void postWithCommentsDatesAndMentions() throws Exception {
        // The comment's date has a +01:00 offset and microseconds, and its mention detail has only
        // "name"; this exercises both the zone handling and the display-name fallback.
        Post post = parse(Post.class, "{'id':4,'title':'Hi','text':'@ann and @bob','created':'2015-03-01T12:30:00Z',"
                + "'photos':[{'url':'http://x/p.jpg'}],'labels':['news'],'mentions':['ann','bob'],"
                + "'mention_details':{'ann':{'display_name':'Ann A.','name':'ann'},'bob':'Bob B.'},"
                + "'comments':[{'id':8,'text':'@eve','created':'2015-03-01T13:30:00.123456+01:00',"
                + "'mentions':['eve'],'mention_details':{'eve':{'name':'Eve'}}}],'like_count':2}");
        // "Z" marks UTC, so 12:30 UTC is exactly T.
        assertEquals(T, post.getCreated().getTime());
        // A mention detail given as an object yields its display_name.
        assertEquals("Ann A.", post.getMention_details().get("ann"));
        // A mention detail given as a bare string is taken as the display name itself.
        assertEquals("Bob B.", post.getMention_details().get("bob"));
        assertEquals("http://x/p.jpg", post.getPhotos()[0].getUrl());
        Comment comment = post.getComments()[0];
        // 13:30+01:00 is 12:30 UTC, and the fraction .123456 keeps only its milliseconds, so the
        // result is T + 123.
        assertEquals(T + 123, comment.getCreated().getTime());
        // With no display_name in the object, the detail falls back to "name".
        assertEquals("Eve", comment.getMention_details().get("eve"));
        assertEquals(2, post.getLike_count());
    }

    @Test
    public void usersProfilesAndDropdownFields() throws Exception {
        // The id arrives as a string, display_name is empty, "created" has no zone and "used" uses
        // a space separator with +00:00; each of these must still parse.
        User user = parse(User.class, "{'id':'7','name':'ann','display_name':'','created':'2015-03-01T12:30:00',"
                + "'used':'2015-03-01 12:30:00+00:00','custom_fields':[{'key':'color','type':'dropdown','value':'2',"
                + "'options':[{'key':1,'value':'Blue'},{'key':2,'value':'Red'}]}]}");
        // An empty display_name falls back to the user's name.
        assertEquals("ann", user.getDisplay_name());
        // The zone-less form and the space-separated form both have to come out as T.
        assertEquals(T, user.getCreated().getTime());
        assertEquals(T, user.getUsed().getTime());
        // The value "2" is matched against option key 2, which gives "Red".
        assertEquals("Red", user.getCustom_fields()[0].getSelectedOption());
        // An option's toString is its value, not its key.
        assertEquals("Blue", user.getCustom_fields()[0].getOptions()[0].toString());

        Profile.User[] users = parse(Profile.User[].class, "[{'name':'bob','created':'2015-03-01T12:30:00Z','total_posts':3,"
                + "'custom_fields':[{'key':'firstname','value':'Bob'},{'key':'lastname','value':'Brown'}]}]");
        // The first and last names come from the firstname and lastname custom fields, joined by a
        // single space.
        assertEquals("Bob Brown", users[0].getFirstLastName());
        assertEquals(T, users[0].getCreated().getTime());
        assertEquals(3, users[0].getTotal_posts());
    }

    @Test
    public void streamsConversationsMessagesNotificationsStatusConfig() throws Exception {
        Stream stream = parse(Stream[].class, "[{'id':3,'name':'News','type':'open','created':'2015-03-01T12:30:00Z',"
                + "'coverimage':{'url':'http://x/c.jpg'},'self':{'unread':5,'subscribed':true,'membership':'active',"
                + "'permission':['read','write']}}]")[0];
        // Each flag is read from the nested "self" object; canWrite holds because "write" appears
        // in the permission list.
        assertTrue(stream.canWrite() && stream.hasActiveMembership() && stream.isSubscribed());
        assertEquals(5, stream.getUnread());
        // getImage takes its URL from the coverimage object.
        assertEquals("http://x/c.jpg", stream.getImage());
        assertEquals(T, stream.getCreated().getTime());

        // 14:30+02:00 is 12:30 UTC, which equals T.
        Conversation conversation = parse(Conversation.class, "{'id':9,'unread':1,'modified':'2015-03-01T14:30:00+02:00'}");
        assertEquals(T, conversation.getModified().getTime());
        Message message = parse(Message[].class, "[{'id':1,'text':'yo','sent_by_user':true,'created':'2015-03-01T12:30:00Z'}]")[0];
        assertEquals(T, message.getCreated().getTime());
        assertTrue(message.isSent_by_user());
        Notification notification = parse(Notification.class, "{'notification_type':'liked_your_post','data_type':'post',"
                + "'data_id':4,'created':'2015-03-01T12:30:00Z'}");
        // The data_type string maps onto the enum constant of the same name.
        assertEquals(Notification.DataType.post, notification.getData_type());
        assertEquals(T, notification.getCreated().getTime());
        assertEquals(2, parse(Status.class, "{'unread_messages':2,'notifications':1}").getUnread_messages());

        ConfigObject config = parse(ConfigObject.class, "{'feature_flags':{'signup':true,'device_auth':false},"
                + "'styling':{'color':'#336699'},'general':{'name':'Acme','tagline':'We'}}");
        // The boolean feature_flags are exposed through the allowsX accessors.
        assertTrue(config.getFeature_flags().allowsSignup());
        assertFalse(config.getFeature_flags().allowsDevice_auth());
        assertEquals("#336699", config.getStyling().getColor());
        assertEquals("Acme", config.getGeneral().getName());
        assertEquals("http://x/a.jpg", parse(Photo.class, "{'url':'http://x/a.jpg'}").getUrl());
    }

    @Test
    public void emptyAndNonJsonBodies() throws Exception {
        // An empty body yields null rather than an exception.
        assertNull(parse(Post.class, ""));
        // Parsing as Void discards the content, so even "{}" yields null.
        assertNull(parse(Void.class, "{}"));
        try {
            // A body that is not JSON must fail with ApiException, even for Void.
            parse(Void.class, "code=1234");
            fail("a form body is not JSON");
        } catch (ApiException expected) {
        }
        try {
            // An unreadable date makes the whole parse fail instead of leaving the field null.
            parse(Post.class, "{'created':'yesterday'}");
            fail("not a date");
        } catch (ApiException expected) {
        }
    }

    @Test
    public void datesAreWrittenAsTheyAreRead() throws Exception {
        // This is the same UTC, millisecond, Z format that BeekeeperUrlTest expects in its
        // "before" parameters.
        assertEquals("2015-03-01T12:30:00.000Z", GsonDateDeserializer.formatDate(new Date(T)));
        // T + 7 shows the round trip keeps milliseconds, not just whole seconds.
        String json = GsonUtil.createDefaultSerializer().toJson(new Date(T + 7));
        assertEquals(T + 7, GsonUtil.createDefaultSerializer().fromJson(json, Date.class).getTime());
    }
}
