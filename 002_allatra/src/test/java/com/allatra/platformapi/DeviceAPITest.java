/*
 * Covers the device-facing bridge calls: dialogs, the spinner, launching apps and screens, mailing
 * logs and databases, screenshots and ids, cookies, key, back, pause and resume listeners, opening
 * files and URLs, a child browser and update installs. Each test calls a method on page.js and
 * lets queued main-thread work run with Page.idle. It then checks either the next started Intent
 * or the string page.await returns for that test's callback number. StandInServer runs once for
 * the whole class and serves the bodies that tests put on it for download.
 */
package com.allatra.platformapi;

import static com.allatra.platformapi.Page.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allatra.SettingsActivity;
import com.allatra.WIGActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceAPITest {
    private final Page page = new Page();

    /**
     * The server starts once for every test in the class; only the file-opening and install tests
     * use it, and stopServer shuts it down.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /**
     * The bridge posts its launches to the main thread, so this idles first. It returns null when
     * nothing has started, and the install test's polling loop relies on that.
     */
    private Intent started() {
        Page.idle();
        return shadowOf(page.activity).getNextStartedActivity();
    }

    /**
     * Reads the file behind a file-scheme Uri by its path as UTF-8 text, so a downloaded file can
     * be compared with the body the server was given.
     */
    private static String read(Uri file) throws Exception {
        return new String(Files.readAllBytes(new File(file.getPath()).toPath()), "UTF-8");
    }

    @Test
    public void messageBoxCallsBackWhenClosed() {
        // A callback without arguments answers as Page.PREFIX plus the number and ")", for example
        // PREFIX + "21)". Callbacks with arguments add ",[...]" before the parenthesis.
        page.js.displayMessageBox(json("title", "T", "message", "Saved", "callback", 21));
        Page.idle();
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(box).getMessage().toString());
        // The callback fires only when the positive button is pressed, so the await comes after
        // the click.
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Page.PREFIX + "21)", page.await(21));
    }

    @Test
    public void confirmationBoxCallsBackOnConfirm() {
        page.js.displayConfirmationBox(json("message", "Delete?", "callback", 22));
        Page.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Page.PREFIX + "22)", page.await(22));
    }

    @Test
    public void spinnerShowsHidesAndReportsCancel() {
        page.js.displaySpinner(json("message", "Wait", "callback", 23));
        Page.idle();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // Cancelling the dialog, rather than hiding it through the bridge, is what reports
        // callback 23.
        spinner.cancel();
        assertEquals(Page.PREFIX + "23)", page.await(23));
        // This second spinner has no callback, so hideSpinner has to dismiss it without reporting
        // anything.
        page.js.displaySpinner(json("message", "Wait"));
        Page.idle();
        Dialog second = ShadowDialog.getLatestDialog();
        page.js.hideSpinner();
        Page.idle();
        assertFalse(second.isShowing());
    }

    @Test
    public void exitApplicationClosesTheScreen() {
        page.js.exitApplication("{}");
        Page.idle();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void forceScreenRefreshTouchesTheWebView() {
        final List<MotionEvent> touches = new ArrayList<>();
        // The list's add returns true, so the listener consumes each touch it records.
        page.webView.setOnTouchListener((v, event) -> touches.add(event));
        page.js.forceScreenRefresh();
        Page.idle();
        // Only the first event is checked, so the refresh has to begin with ACTION_DOWN.
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
    }

    @Test
    public void showSoftKeyboardShowsIt() {
        page.js.showSoftKeyboard();
        Page.idle();
        assertTrue(shadowOf((InputMethodManager) page.activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible());
    }

    @Test
    public void runApplicationStartsAnInstalledApp() throws Exception {
        // The package manager resolves a launch activity only through an ACTION_MAIN filter with
        // CATEGORY_LAUNCHER, so the test installs the package, registers the activity and adds
        // that filter before calling runApplication.
        PackageInfo app = new PackageInfo();
        app.packageName = "org.example.game";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        shadowOf(page.activity.getPackageManager()).installPackage(app);
        ComponentName main = new ComponentName(app.packageName, "org.example.game.Main");
        shadowOf(page.activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(page.activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        page.js.runApplication("org.example.game");
        assertEquals(main, started().getComponent());
    }

    @Test
    public void runSettingsAndFavoritesOpenTheirScreens() {
        page.js.runSettings();
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
        page.js.runFavorites();
        // Favorites is recognised by the FLAG_ACTIVITY_CLEAR_TOP bit, tested with a mask because
        // other flags may also be set.
        assertTrue((started().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void logIsReturnedAndMailed() {
        String log = page.js.getLogFile(json("callback", 24));
        // The expected argument is the log with newlines and tabs turned into spaces and carriage
        // returns and both quote kinds removed, so it fits inside a single-quoted string; for
        // example "a\tb'c" arrives as 'a bc'.
        assertEquals(Page.PREFIX + "24,['" + log.replaceAll("[\n\t]", " ").replaceAll("[\r'\"]", "") + "'])",
                page.await(24));
        page.js.sendLogEmail(json("email", "support@site.example", "subject", "Log"));
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The recipient travels as a one-element String array in EXTRA_EMAIL, which is the form
        // ACTION_SEND expects.
        assertArrayEquals(new String[] { "support@site.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void databaseMailAttachesCopies() {
        // Opening and closing the database creates notes.db on disk, so there is something for
        // sendDatabaseEmail to attach.
        page.activity.openOrCreateDatabase("notes.db", Context.MODE_PRIVATE, null).close();
        page.js.sendDatabaseEmail(json("subject", "DB"));
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        File copy = null;
        for (Uri file : mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            // This keeps the last attachment whose path ends in /notes.db. If none matches, copy
            // stays null and the length call below throws.
            copy = file.getPath().endsWith("/notes.db") ? new File(file.getPath()) : copy;
        }
        // A non-zero length equal to that of the live database file shows that the attachment
        // holds the database's contents.
        assertEquals(page.activity.getDatabasePath("notes.db").length(), copy.length());
        assertTrue(copy.length() > 0);
    }

    @Test
    public void screenshotComesAsBase64() throws Exception {
        page.js.getScreenshot(json("callback", 25));
        // args(25) gives the callback's argument array; its first element must be base64 that
        // decodes to at least one byte.
        String data = page.args(25).getString(0);
        assertTrue(Base64.decode(data, Base64.DEFAULT).length > 0);
    }

    @Test
    public void guidIsNewEachTime() throws Exception {
        page.js.getGUID(json("callback", 26));
        String first = page.args(26).getString(0);
        page.js.getGUID(json("callback", 27));
        String second = page.args(27).getString(0);
        // The pattern is the 8-4-4-4-12 lowercase hex layout, 36 characters counting the hyphens;
        // a second call must return a different value.
        assertTrue(first.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertNotEquals(first, second);
    }

    @Test
    public void clearCookieRemovesTheDomainsCookies() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("http://site.example", "sid=1");
        cookies.setCookie("http://other.example", "sid=2");
        page.js.clearCookie(json("callback", 28, "domain", "site.example"));
        assertEquals(Page.PREFIX + "28)", page.await(28));
        String left = cookies.getCookie("http://site.example");
        // The cookie for site.example may be gone entirely or only lose sid=1, while the cookie
        // for the other domain has to survive unchanged.
        assertTrue(left, left == null || !left.contains("sid=1"));
        assertEquals("sid=2", cookies.getCookie("http://other.example"));
    }

    @Test
    public void keysListenerGetsDpadKeys() {
        page.js.setDeviceKeysListener(json("keysCallback", 29));
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // KEYCODE_DPAD_UP is 19, and it reaches keysCallback 29 as the string "19".
        assertEquals(Page.PREFIX + "29,[\"19\"])", page.await(29));
    }

    @Test
    public void backGoesToTheListenerWhileOneIsSet() {
        // While a back listener is set, back presses go to callback 30 and the screen stays open;
        // passing "{}" removes the listener, and the next back press finishes the activity.
        page.js.setOnBackListener(json("callback", 30));
        page.activity.onBackPressed();
        assertEquals(Page.PREFIX + "30,[])", page.await(30));
        assertFalse(page.activity.isFinishing());
        page.js.setOnBackListener("{}");
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void pauseAndResumeListenersAreCalled() {
        page.js.setOnPauseListener(json("pauseCallback", 31));
        page.js.setOnResumeListener(json("resumeCallback", 32));
        // The pause and resume listeners are driven by the activity's own lifecycle through the
        // controller, not by bridge calls.
        page.controller.pause();
        assertEquals(Page.PREFIX + "31)", page.await(31));
        page.controller.resume();
        assertEquals(Page.PREFIX + "32)", page.await(32));
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp")
    public void isLandscapeOnALargeScreen() {
        page.js.isLandscape(json("callback", 33));
        assertEquals(Page.PREFIX + "33,[true])", page.await(33));
    }

    @Test
    public void openCachedFileOpensTheDownloadedFile() throws Exception {
        // put returns the URL at which the server serves "%PDF". openCachedFile must download it
        // and start a VIEW intent with the given type on a local file holding those bytes.
        page.js.openCachedFile(json("url", StandInServer.put("/doc.pdf", "%PDF"), "mimeType", "application/pdf"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("%PDF", read(view.getData()));
    }

    @Test
    public void startBrowserOpensTheUrl() {
        page.js.startBrowser(json("url", "http://site.example/news"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://site.example/news"), view.getData());
    }

    /**
     * Opens a child browser with load, fail and cancel callbacks 34 to 36 and checks that its
     * intent asks to inherit the parent's bridge. It then builds the WIGActivity from that intent,
     * so events in the child's WebView answer on the parent page.
     */
    private WIGActivity openChildBrowser() {
        page.js.openChildBrowser(json("url", "http://site.example/login", "loadCallback", 34, "failCallback", 35,
                "cancelCallback", 36));
        Intent intent = started();
        assertEquals(WIGActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("inheritParentJavaBridge", false));
        WIGActivity child = Robolectric.buildActivity(WIGActivity.class, intent).setup().get();
        assertEquals("http://site.example/login", intent.getStringExtra("PlayURL"));
        return child;
    }

    @Test
    public void childBrowserReportsLoadsAndFailuresToTheParentPage() throws Exception {
        WIGActivity child = openChildBrowser();
        WebView view = child.getView();
        // Calling the WebViewClient directly simulates a navigation, and the new URL is expected
        // in the first argument of loadCallback 34.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://site.example/done");
        JSONObject loaded = page.args(34).getJSONObject(0);
        assertEquals("http://site.example/done", loaded.getString("url"));
        // The failCallback argument carries the same errorCode the WebViewClient received.
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", "http://site.example/x");
        assertEquals(WebViewClient.ERROR_HOST_LOOKUP, page.args(35).getJSONObject(0).getInt("errorCode"));
        // closeChildBrowser finishes only the child; the parent page's activity stays open.
        page.js.closeChildBrowser();
        Page.idle();
        assertTrue(child.isFinishing());
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void childBrowserBackReportsCancel() {
        WIGActivity child = openChildBrowser();
        // Back in the child reports cancelCallback 36 to the parent and finishes the child.
        child.onBackPressed();
        assertEquals(Page.PREFIX + "36)", page.await(36));
        assertTrue(child.isFinishing());
    }

    @Test
    public void deviceInfoAndIdAreSent() throws Exception {
        page.js.getDeviceInfo(json("callback", 37));
        JSONObject info = page.args(37).getJSONObject(0);
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdkVersion"));
        // ANDROID_ID is set to a known value so the answer of getDeviceId can be compared.
        Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        page.js.getDeviceId(json("callback", 38));
        assertEquals("device-42", page.args(38).getJSONObject(0).getString("deviceId"));
    }

    @Test
    public void installApplicationUpdateHandsTheDownloadToTheInstaller() throws Exception {
        page.js.installApplicationUpdate(json("url", StandInServer.put("/app.apk", "apk")));
        Intent install = null;
        // The download happens before the installer starts, so the loop polls up to 1000 times
        // with 10 ms sleeps, about 10 seconds, until started() returns an intent.
        for (int i = 0; i < 1000 && install == null; i++) {
            Thread.sleep(10);
            install = started();
        }
        assertNotNull(install);
        // The installer is reached through the package-archive MIME type, and the data must point
        // at a local file with the served "apk" bytes.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("apk", read(install.getData()));
    }
}
