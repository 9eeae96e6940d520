/*
 * Drives the SDK's screens in Robolectric against a fresh SdkServer community. The constructor
 * points the SDK at the server through the beekeeper.url property, injects the app's Backend,
 * preferences and Volley queue into itself, and then signIn or open starts BeekeeperActivity the
 * way the app does. Every user action (click, back, stream, item, pull, choose, yes, pick, answer)
 * works on the live views and then calls settle(). settle() steps the main looper until the shared
 * RequestQueue holds no unfinished request, so a test reads the screen only after its round trips
 * ended. close() must come last: it tears the activity down and cancels whatever is still queued.
 * as() calls the same server directly over HTTP, acting as another member.
 */
package com.allatra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ch.beekeeper.sdk.core.model.Stream;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.BeekeeperFragment;
import ch.beekeeper.sdk.ui.R;

import com.allatra.platformapi.BeekeeperAPI;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.inject.Inject;

import standin.sdkserver.SdkServer;

/**
 * The SDK's screens as the app opens them (BeekeeperAPI.showUI, BeekeeperActivity), talking through
 * Volley to the SDK server stand-in. settle() runs the main looper until every request got its answer.
 */
final class SdkUi {
    /**
     * E-mail addresses of two accounts SdkServer knows; signIn and as() look their credentials up
     * there by these strings.
     */
    static final String ANN = "ann@example.com", BOB = "bob@example.com";
    /** The seeded posts: Welcome (Bob, General, #welcome) and Agenda (Ann, Team). */
    static final int WELCOME = 104, AGENDA = 105;

    /**
     * The three fields are filled by inject() in the constructor from the application graph;
     * settle() and close() inspect and cancel this queue.
     */
    @Inject Backend backend;
    @Inject BeekeeperPreferences preferences;
    @Inject RequestQueue queue;

    /**
     * The Robolectric application must be an AllatraApp, otherwise this cast fails; its graph
     * supplies the injected fields.
     */
    final AllatraApp app = (AllatraApp) RuntimeEnvironment.getApplication();
    final BeekeeperAPI api = new BeekeeperAPI(app);
    final String root;
    /**
     * Null until open(Intent) builds the activity; close() checks for that, while view() and the
     * actions need it set.
     */
    ActivityController<BeekeeperActivity> controller;
    BeekeeperFragment host;

    /** A fresh community on the stand-in; the intro counts as seen unless intro is set. */
    SdkUi(boolean intro) {
        // start() gives the API URL and reset() follows it, so data left on the server by an
        // earlier test does not carry over.
        String apiUrl = SdkServer.start();
        SdkServer.reset();
        // close() clears this property again so it does not leak into later tests.
        System.setProperty("beekeeper.url", apiUrl);
        root = apiUrl.replace("/api/2", "");
        // The user taps the screens: the window is in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // Drops a fragment a previous test registered, so open() reads only the host that this
        // test's activity registers.
        BeekeeperBoard.setBeekeeperFragment(null);
        // Screens of earlier tests whose activities were never destroyed stay in the board's static listener lists.
        try {
            // Clears every static List field of BeekeeperBoard whatever its name; the fields are
            // static, so get(null) reads them.
            for (Field field : BeekeeperBoard.class.getDeclaredFields()) {
                if (List.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    ((List<?>) field.get(null)).clear();
                }
            }
        } catch (IllegalAccessException e) {
            // A reflective failure becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
        // Registers the MediaStore below under the authority "media", so a call() made on that
        // authority gets an answer.
        Robolectric.setupContentProvider(MediaStore.class, "media");
        api.prepare();
        // plus(new Module()) extends the application graph with this class as an entry point,
        // which fills the three @Inject fields.
        app.getApplicationGraph().plus(new Module()).inject(this);
        if (!intro) {
            backend.showOnboarding();
        }
    }

    /**
     * Default: the intro counts as already seen.
     */
    SdkUi() {
        this(false);
    }

    /** Signs in by single sign-on (as a page does through the bridge), then opens the screens: home. */
    void signIn(String email) {
        // Signing in comes before open(), so showUI starts the screens for a signed-in user;
        // SdkServer.ssoCheck supplies the value matching this e-mail.
        api.ssoLogin("example", email, SdkServer.ssoCheck(email));
        open();
    }

    void open() {
        // showUI only asks for an activity start; Robolectric records it on the application's
        // shadow, and that recorded intent is what open(Intent) builds the activity from.
        api.showUI();
        open(shadowOf(app).getNextStartedActivity());
    }

    /** BeekeeperActivity started with this intent. */
    void open(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // host fragment has registered itself on BeekeeperBoard by the next line.
        controller = Robolectric.buildActivity(BeekeeperActivity.class, intent).setup();
        host = BeekeeperBoard.getBeekeeperFragment();
        // Waits for the requests the first screen sends while loading.
        settle();
    }

    void close() {
        if (controller != null) {
            // Destroying the activity keeps its screens out of the board lists that the
            // constructor would otherwise have to clear.
            controller.pause().stop().destroy();
        }
        // A filter returning true cancels every request still in the queue, so no late answer
        // reaches a later test.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        System.clearProperty("beekeeper.url");
    }

    /** Runs the main looper (16 ms frames) until no request waits for its answer, at most 10 s. */
    void settle() {
        until(new Callable<Boolean>() {
            public Boolean call() {
                final boolean[] busy = {false};
                // cancelAll is used only to visit each request the queue still holds (Volley keeps
                // a request there until it finishes): the filter returns false so nothing is
                // cancelled, and it records whether any visited request is not cancelled.
                queue.cancelAll(new RequestQueue.RequestFilter() {
                    public boolean apply(Request<?> request) {
                        busy[0] |= !request.isCanceled();
                        return false;
                    }
                });
                // Done when every remaining request is already cancelled or none is left.
                return !busy[0];
            }
        });
    }

    void until(Callable<Boolean> done) {
        try {
            // Each round advances the main looper by one 16 ms frame and runs what became due,
            // then sleeps 5 ms of real time so Volley's network threads can deliver. The deadline
            // is 10 s of wall time, checked after each round.
            for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                if (done.call()) {
                    // done must hold twice with one more frame between: an answer handled on the
                    // looper can send new requests, and the second check catches them.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                    if (done.call()) {
                        return;
                    }
                }
                // Fails once the wall clock passes end; this AssertionError is an Error, not an
                // Exception, so the catch below lets it through unchanged.
                assertTrue("nothing came in time", System.currentTimeMillis() < end);
            }
        } catch (Exception e) {
            // Exceptions from done or from the sleep become test failures.
            throw new AssertionError(e);
        }
    }

    /** The screen on top of the host's stack. */
    Fragment top() {
        // Screens are nested inside the host, so the lookup uses its child fragment manager and
        // the holder container.
        return host.getChildFragmentManager().findFragmentById(R.id.beekeeper_fragmentholder);
    }

    @SuppressWarnings("unchecked")
    <T> T top(Class<T> type) {
        Fragment top = top();
        // The message names the actual top fragment, and the unchecked cast below is always backed
        // by this isInstance check.
        assertTrue("on top: " + top, type.isInstance(top));
        return (T) top;
    }

    /** A view of the window: the screen on top, the overlays or the action bar. */
    View view(int id) {
        // Searches the whole activity window, so an id shared by two visible views gives whichever
        // findViewById finds first.
        View v = controller.get().findViewById(id);
        assertTrue("no view " + app.getResources().getResourceEntryName(id), v != null);
        return v;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Unlike the other actions this does not settle(), so anything the text change starts runs at
     * the next settle().
     */
    void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** A tap; the host drops a screen pushed within 150 ms of the one before, so taps wait that long first. */
    void click(View v) {
        // The tap waits first and then settles, so the screen is read only after what the tap sent
        // has finished.
        pause();
        v.performClick();
        settle();
    }

    /**
     * Sleeps 160 ms of real time, 10 ms more than the 150 ms window named above, so a tap right
     * after an earlier push is not dropped.
     */
    private static void pause() {
        try {
            Thread.sleep(160);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void click(int id) {
        click(view(id));
    }

    void back() {
        // Goes through the activity's onBackPressed, so the host's back handling decides what is
        // popped.
        controller.get().onBackPressed();
        settle();
    }

    /** Picks the stream (or Discover) in home's stream spinner. */
    void stream(String name) {
        // Items of this spinner are Stream objects; the first one whose getName() equals name
        // exactly is selected.
        Spinner spinner = (Spinner) view(R.id.beekeeper_stream_selection);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Stream) spinner.getItemAtPosition(i)).getName().equals(name)) {
                spinner.setSelection(i);
                // settle() runs the looper, so the selection and whatever it requests have
                // finished before returning.
                settle();
                return;
            }
        }
        throw new AssertionError("no stream " + name);
    }

    /** Taps the entry of the list (a ListView) at the position. */
    void item(int listId, int position) {
        ListView list = (ListView) view(listId);
        pause();
        // getChildAt takes an index among the attached children, so the adapter position is
        // shifted by the first visible one: position 5 with 3 first visible is child 2. A position
        // that is not laid out passes a null view.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        settle();
    }

    /** The entry of a ListView at the position, as its adapter makes it (the list may not show it yet). */
    View entry(int listId, int position) {
        ListView list = (ListView) view(listId);
        // With a null convertView the adapter builds a fresh view on each call; the list itself is
        // left unchanged.
        return list.getAdapter().getView(position, null, list);
    }

    /** The row of a RecyclerView at the adapter position. */
    View row(int listId, int position) {
        RecyclerView list = (RecyclerView) view(listId);
        // scrollToPosition only asks for a layout; settle() runs it so the row's holder is bound
        // before the lookup.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Pulls the list down as a user does to refresh it (SwipeRefreshLayout calls its listener). */
    void pull(int swipeId) {
        // The layout shows its spinner, then calls its listener.
        ((SwipeRefreshLayout) view(swipeId)).setRefreshing(true);
        try {
            // setRefreshing(true) only shows the indicator and never calls the listener, so the
            // listener is read from the private mListener field and called directly; a missing
            // field fails the test.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(swipeId))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /** Taps the entry with this label in the dialog or popup menu shown last. */
    void choose(String label) {
        // Window roots come in the order they were added, so walking them backwards searches a
        // dialog or popup opened last before the activity's own window.
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            for (ListView list : lists(roots.get(i), new ArrayList<ListView>())) {
                for (int p = 0; p < list.getCount(); p++) {
                    // Items are compared by String.valueOf with the label exactly; the first
                    // match, in depth order of shown ListViews, is tapped the same way item()
                    // does.
                    if (String.valueOf(list.getItemAtPosition(p)).equals(label)) {
                        pause();
                        list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, list.getItemIdAtPosition(p));
                        settle();
                        return;
                    }
                }
            }
        }
        // Reached only when no shown list in any window has the label.
        throw new AssertionError("no entry " + label);
    }

    /** The message of the dialog shown last. */
    static String message() {
        // Reads the view with id android.R.id.message from the most recent dialog Robolectric
        // tracked.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Confirms the dialog shown last. */
    void yes() {
        // Its positive button (framework or support dialog).
        assertTrue(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick());
        // performClick returns true only when a click listener is attached, so the assertion fails
        // on a button without one.
        settle();
    }

    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            // Reads the private mViews list of the WindowManagerGlobal singleton: the root view of
            // each window added, in order of adding.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // Copied, so a window that opens while choose() walks the roots does not change the
            // list being iterated.
            return new ArrayList<View>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<ListView> lists(View v, List<ListView> found) {
        // A shown ListView is collected without searching inside it. A hidden ListView is still a
        // ViewGroup, so only its children are searched. The same found list is filled by the whole
        // recursion and returned.
        if (v instanceof ListView && v.isShown()) {
            found.add((ListView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                lists(((ViewGroup) v).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Answers the picker the screen started (for a result) with these pictures, PNG files made here. */
    void pick(String... names) {
        Intent data = new Intent();
        try {
            for (String name : names) {
                // Each name becomes a 40×30 RGB PNG in the cache directory, written with ImageIO.
                File file = new File(app.getCacheDir(), name + ".png");
                ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
                ClipData.Item item = new ClipData.Item(Uri.fromFile(file));
                // The first item creates the ClipData with MIME type image/png; each later item is
                // appended to it.
                if (data.getClipData() == null) {
                    data.setClipData(new ClipData("pictures", new String[] {"image/png"}, item));
                } else {
                    data.getClipData().addItem(item);
                }
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // One picture is sent in the single-pick form, with the Uri moved to setData and the
        // ClipData removed. Two or more travel only in the ClipData, and no names give an empty
        // intent.
        if (names.length == 1) {
            data.setData(data.getClipData().getItemAt(0).getUri());
            data.setClipData(null);
        }
        answer(data);
    }

    /** The activity that the screen started for a result answers OK with data. */
    void answer(Intent data) {
        ShadowActivity activity = shadowOf(controller.get());
        // Takes the next activity the screen started for a result, recorded by Robolectric, and
        // returns OK with data for that same intent. This needs a startActivityForResult from the
        // screen beforehand.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        settle();
    }

    /** What another member does on the community's web site (Basic login); returns the JSON answer. */
    String as(String email, String method, String path, String body) {
        try {
            // The URL is root plus /api/2 plus path, so a path "/x" reaches root/api/2/x.
            HttpURLConnection c = (HttpURLConnection) new URL(root + "/api/2" + path).openConnection();
            c.setRequestMethod(method);
            String password = SdkServer.account(email).password;
            // Basic credentials are "email:password" in UTF-8, Base64-encoded, with the password
            // SdkServer holds for that account.
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)));
            if (body != null) {
                c.setDoOutput(true);
                // The type is chosen by the first character: a body starting with { goes as JSON,
                // anything else, such as "a=1", as a form. A null body sends nothing.
                c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Only status 200 passes; the failure message carries the path and the code.
            assertTrue(path + " " + c.getResponseCode(), c.getResponseCode() == 200);
            // The \A delimiter makes the whole stream one token; an empty body has no token and
            // gives "".
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return s.hasNext() ? s.next() : "";
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's media store, as far as a camera intent needs it: starting one scans its output file (arg). */
    public static final class MediaStore extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returning true marks the provider as loaded; the remaining methods answer null or 0 and
         * store nothing.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Makes this helper an entry point of a graph added to the application graph (plus()). */
    @dagger.Module(injects = SdkUi.class, complete = false, library = true)
    static final class Module {
    }

    /** Dagger 1.2.0 loads a module's adapter by the name Module$$ModuleAdapter; written like the checked-in ones. */
    public static final class Module$$ModuleAdapter extends dagger.internal.ModuleAdapter<Module> {
        public Module$$ModuleAdapter() {
            // Arguments in order: the members key of SdkUi as the only injectable type, no static
            // injections, no overrides, no includes, complete false and library true, matching the
            // @Module annotation above.
            super(Module.class, new String[] {"members/com.allatra.SdkUi"}, new Class<?>[0], false, new Class<?>[0], false, true);
        }
    }
}
