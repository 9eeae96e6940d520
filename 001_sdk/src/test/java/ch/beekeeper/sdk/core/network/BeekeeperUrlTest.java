/*
 * Checks the exact URL strings BeekeeperUrl builds once a BeekeeperConfig holds a tenant id,
 * covering paging parameters, query encoding, path encoding and the format of "before" dates.
 */
package ch.beekeeper.sdk.core.network;

import static org.junit.Assert.assertEquals;

import ch.beekeeper.sdk.core.application.BeekeeperCoreApplication;
import ch.beekeeper.sdk.core.config.BeekeeperConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = BeekeeperCoreApplication.class)
public class BeekeeperUrlTest {

    private static final String BASE = "https://acme.beekeeper.io/api/2";

    @Test
    public void pagingUrls() {
        BeekeeperConfig config = new BeekeeperConfig();
        BeekeeperUrl url = new BeekeeperUrl(config);
        // After this call every URL starts with BASE, so the id "acme" becomes the first label of
        // the host.
        config.setBeekeeperId("acme", url);
        // The same instant in `at`: dates are written in UTC with milliseconds and a trailing Z.
        Date before = new Date(1425213000000L); // 2015-03-01 12:30 UTC
        String at = "2015-03-01T12:30:00.000Z";

        // The query is form-encoded (space becomes +, & becomes %26), and without an offset
        // argument the offset is 0.
        assertEquals(BASE + "/profiles?offset=0&limit=20&q=a+b%26c&sort=asc", url.getUserUrlFor(20, "a b&c"));
        // A null query leaves the q parameter out entirely.
        assertEquals(BASE + "/profiles?offset=40&limit=20&sort=asc", url.getUserUrlFor(20, 40, null));
        // Member searches name the parameter "query" rather than "q", and they omit the offset
        // when none is given.
        assertEquals(BASE + "/streams/7/profiles?limit=10&query=x&sort=asc", url.getMembersUrlFor(7, 10, "x"));
        // An empty query is dropped just like a null one.
        assertEquals(BASE + "/streams/7/profiles?offset=30&limit=10&sort=asc", url.getMembersUrlFor(7, 10, 30, ""));
        assertEquals(BASE + "/streams/3/posts?limit=15&before=" + at, url.getStreamPostsBeforeUrlFor(3, 15, before));
        assertEquals(BASE + "/streams/3/labels/news/posts?limit=15", url.getStreamPostsByLabelUrlFor(3, "news", 15));
        assertEquals(BASE + "/streams/3/labels/news/posts?limit=15&before=" + at,
                url.getStreamPostsByLabelBeforeUrlFor(3, "news", 15, before));
        assertEquals(BASE + "/conversations?limit=10&before=" + at, url.getConversationUrlFor(10, before));
        assertEquals(BASE + "/conversations/9/messages?limit=10&before=" + at, url.getMessagesUrlFor(9, 10, before));
        // The address is encoded as a path segment, so @ becomes %40.
        assertEquals(BASE + "/users/a%40b.ch", url.getUserUrlFor("a@b.ch"));
    }
}
