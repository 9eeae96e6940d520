/*
 * Checks how ErrorUtils turns failures into user-facing text and into authentication codes. The
 * failures include HTTP responses with JSON or other bodies, connection errors, a missing account
 * and JSON parse errors. The tests also check that StringFormatter inserts its arguments
 * literally.
 */
package ch.beekeeper.sdk.core.utils;

import static org.junit.Assert.assertEquals;

import ch.beekeeper.sdk.core.application.BeekeeperCoreApplication;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.JsonParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = BeekeeperCoreApplication.class)
public class ErrorUtilsTest {

    /**
     * Wraps a status and a UTF-8 body in a VolleyError, with notModified false, a network time of
     * 0 and no headers.
     */
    private static VolleyError http(int status, String body) throws Exception {
        return new VolleyError(new NetworkResponse(status, body.getBytes("UTF-8"), false, 0,
                Collections.<com.android.volley.Header>emptyList()));
    }

    @Test
    public void messageFromServerTextStatusOrConnection() throws Exception {
        // A JSON "error" field in the body wins over the status code.
        assertEquals("Post not found", ErrorUtils.getErrorMessage(http(404, "{\"error\":\"Post not found\"}")));
        // A body that is not JSON falls back to the loading-failed template, filled with the
        // status.
        assertEquals("Loading failed (error 500).", ErrorUtils.getErrorMessage(http(500, "<html>oops</html>")));
        assertEquals("No connection to the server.", ErrorUtils.getErrorMessage(new NoConnectionError()));
        // A missing account produces an empty message, not a generic one.
        assertEquals("", ErrorUtils.getErrorMessage(new NoAccountException()));
        // A throwable that is not a VolleyError gives its own message.
        assertEquals("bad json", ErrorUtils.getErrorMessage(new JsonParseException("bad json")));

        // The template is static state shared by the whole test run, so the finally block restores
        // the default for the other tests.
        ErrorUtils.setLoadingFailedErrorMessage("Fehler %d");
        try {
            // An empty body also falls back to the template, and %d receives 503.
            assertEquals("Fehler 503", ErrorUtils.getErrorMessage(http(503, "")));
        } finally {
            ErrorUtils.setLoadingFailedErrorMessage("Loading failed (error %d).");
        }
    }

    @Test
    public void authenticationErrors() throws Exception {
        // An HTTP response reports its own status as the code.
        assertEquals(401, ErrorUtils.getAuthenticationErrorCode(http(401, "{\"error\":\"Wrong password\"}")));
        assertEquals(402, ErrorUtils.getAuthenticationErrorCode(http(402, "")));
        // A missing account counts as 401.
        assertEquals(401, ErrorUtils.getAuthenticationErrorCode(new NoAccountException()));
        // A failure without any response gives -1.
        assertEquals(-1, ErrorUtils.getAuthenticationErrorCode(new TimeoutError()));
    }

    @Test
    public void formatInsertsDollarAndBackslashAsTheyAre() {
        // The placeholders are [[n]] indexes, and $ and backslash in the arguments appear
        // unchanged in the result.
        assertEquals("Ann $ paid $5 to C:\\temp", StringFormatter.format("[[0]] paid [[1]] to [[2]]", "Ann $", "$5", "C:\\temp").toString());
    }
}
