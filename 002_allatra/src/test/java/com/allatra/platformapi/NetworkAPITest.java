/*
 * Drives the page's network calls on javaBridge against a local StandInServer and checks the
 * callback URL each call loads into the WebView. The server is started once for the whole class,
 * while each test builds its own Page. Every call gets its own callback number, so Page.await can
 * tell its answer from earlier ones. A success reads resultForCallback(n,[result,0]); a failure
 * puts the URL and code 1 in the array instead. The cache tests first download with getFile, then
 * change or drop the file and read the returned path again.
 */
package com.allatra.platformapi;

import static com.allatra.platformapi.Page.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import com.allatra.helper.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NetworkAPITest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh activity and
     * WebView.
     */
    private final Page page = new Page();

    @BeforeClass
    public static void startServer() throws Exception {
        // Static so the server outlives every per-test Page; put registers a body at a path and
        // returns its full URL.
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The first callback argument of getFile is the local path of the downloaded file; args blocks
     * until the answer arrives.
     */
    private String getFile(int callback, String url) throws Exception {
        page.js.getFile(json("callback", callback, "url", url));
        return page.args(callback).getString(0);
    }

    @Test
    public void getJSONGivesTheObject() {
        page.js.getJSON(json("callback", 1, "url", StandInServer.put("/a.json", "{\"a\":1}")));
        // The trailing 0 is the success code; the failure test below gets 1 in that place.
        assertEquals(Page.PREFIX + "1,[{\"a\":1},0])", page.await(1));
    }

    @Test
    public void getStringGivesTheTextOnOneLine() {
        page.js.networkGetString(json("callback", 2, "url", StandInServer.put("/s.txt", "hello\n  world")));
        // The newline and the spaces after it come back as a single space, so the page gets the
        // text on one line.
        assertEquals(Page.PREFIX + "2,[\"hello world\",0])", page.await(2));
    }

    @Test
    public void sendJSONPostsTheDataAndGivesTheAnswer() {
        // url only builds the address and registers no body; the echo path answers with the posted
        // data, so the callback carries the same object back.
        page.js.sendJSON(json("callback", 3, "url", StandInServer.url("/echo"), "data", "{\"q\":\"x\"}"));
        assertEquals(Page.PREFIX + "3,[{\"q\":\"x\"},0])", page.await(3));
    }

    @Test
    public void sendMultipartDataPostsTheParts() throws Exception {
        JSONArray parts = new JSONArray().put(new JSONObject().put("name", "note").put("value", "hi"))
                .put(new JSONObject().put("name", "f").put("value", "YWJj").put("encoding", "base64")
                        .put("filename", "a.txt").put("contentType", "text/plain"));
        // The page chooses the boundary, which lets the body be checked byte for byte below; put
        // also sets the answer the upload returns.
        page.js.sendMultipartData(json("callback", 4, "url", StandInServer.put("/upload", "{\"stored\":2}"),
                "boundary", "XyZ", "parts", parts));
        assertEquals(Page.PREFIX + "4,[{\"stored\":2},0])", page.await(4));
        // The base64 value YWJj arrives decoded as abc, and the last part is closed by --XyZ--.
        // lastBody doubles as the failure message, so a mismatch shows the whole body.
        assertTrue(StandInServer.lastBody, StandInServer.lastBody.contains("--XyZ\r\nContent-Disposition: form-data; "
                + "name=\"f\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nabc\r\n--XyZ--"));
    }

    @Test
    public void getFileGivesTheCachedFile() throws Exception {
        String path = getFile(5, StandInServer.put("/f.txt", "file body"));
        assertEquals("file body", read(path));
    }

    @Test
    public void aDownloadWithoutExternalStorageIsPrivate() throws Exception {
        // Targets SDK N, and the wrapper's null external cache forces the download into private
        // storage, which must still be readable.
        page.activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        Context noExternalCache = new ContextWrapper(page.activity) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
        // Utils is called directly rather than through the bridge, so that the wrapped context is
        // the one consulted.
        String path = Utils.getFileFromURL(noExternalCache, StandInServer.put("/p.txt", "private"), true, null, false);
        assertEquals("private", read(path));
    }

    @Test
    public void getImageGivesAContentUrlOfTheFile() throws Exception {
        page.js.getImage(json("callback", 6, "url", StandInServer.put("/i.png", "png bytes")));
        JSONArray args = page.args(6);
        // The content URL is this prefix followed by the file's absolute path, so cutting the
        // prefix off leaves a path that read can open.
        String prefix = "content://com.allatra.qoocotalk1116";
        assertTrue(args.getString(0), args.getString(0).startsWith(prefix + "/"));
        assertEquals("png bytes", read(args.getString(0).substring(prefix.length())));
        assertEquals(0, args.getInt(1));
    }

    @Test
    public void isConnectedAnswers() {
        page.js.isConnected(json("callback", 7));
        // Robolectric reports a connected network by default, so the answer is true.
        assertEquals(Page.PREFIX + "7,[true])", page.await(7));
    }

    @Test
    public void failuresGiveTheErrorCode() throws Exception {
        // No body is put at /missing, so the server fails the request.
        String missing = StandInServer.url("/missing");
        page.js.getJSON(json("callback", 8, "url", missing));
        // getJSON and getImage report a failure in the same shape: the URL, then code 1.
        assertEquals(new JSONArray().put(missing).put(1).toString(), page.args(8).toString());
        page.js.getImage(json("callback", 9, "url", missing));
        assertEquals(new JSONArray().put(missing).put(1).toString(), page.args(9).toString());
    }

    @Test
    public void replaceCachedFileDownloadsAgain() throws Exception {
        String url = StandInServer.put("/r.txt", "old");
        String path = getFile(10, url);
        StandInServer.put("/r.txt", "new");
        // A second getFile for the same URL returns the cached copy, so the server's new body is
        // not seen yet.
        assertEquals("old", read(getFile(11, url)));
        page.js.replaceCachedFile(json("url", url));
        // replaceCachedFile rewrites the very path the first getFile returned.
        assertEquals("new", read(path));
    }

    @Test
    public void deleteCachedItemRemovesTheFile() throws Exception {
        String url = StandInServer.put("/d.txt", "x");
        String path = getFile(12, url);
        page.js.deleteCachedItem(json("url", url));
        assertFalse(new File(path).exists());
    }

    @Test
    public void clearCacheEmptiesTheCacheAndCallsBack() throws Exception {
        String path = getFile(13, StandInServer.put("/c.txt", "x"));
        // clearCache answers on resultCallback with no arguments, which is why the URL closes
        // straight after 14.
        page.js.clearCache(json("resultCallback", 14));
        assertEquals(Page.PREFIX + "14)", page.await(14));
        assertFalse(new File(path).exists());
    }
}
