/*
 * Checks the drawing API end to end as a page drives it over javaBridge. It covers views built
 * from JSON, then changed, removed and destroyed; touches turned into callbacks; images from
 * content URIs and HTTP; and what borders, canvases, text links, edit text and scroll views draw
 * or report. Each test gets a new page with a 200x200 drawing API made in setUp. page.view finds
 * views by id, with 0 for the root. page.lastUrl and page.await give the javascript: URL used to
 * answer a callback id. Native graphics mode gives bitmaps real pixels, so picture can render a
 * view and tests can read its colours back. Images over HTTP come from short-lived servers made by
 * serve.
 */
package com.allatra.platformapi.drawingapi;

import static com.allatra.platformapi.Page.j;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.allatra.platformapi.Page;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The drawing API as a page drives it through "javaBridge". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingBridgeTest {

    private final Page page = Page.local(Page.EMPTY);
    private int api;

    @Before
    public void setUp() {
        api = page.js.createDrawingAPI(j("{'x':0,'y':0,'width':200,'height':200}"));
        Page.idle(50);
    }

    /**
     * A JSON with a new id creates a view. One with an existing id changes only the fields it
     * names, as the x update in drawViewsBuildsEveryViewTypeAndDrawViewModifiesIt shows.
     */
    private void drawView(String json) {
        page.js.drawView(api, j(json));
        Page.idle(50);
    }

    private static void touch(android.view.View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0. The event comes from
        // MotionEvent's pool, so it is recycled after dispatch. The idle afterwards lets callbacks
        // posted by the view reach the page.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
        Page.idle(50);
    }

    private static Bitmap picture(android.view.View v, int w, int h) {
        // A view that is not on screen has no size of its own, so it is measured and laid out at
        // exactly w by h. The new bitmap starts transparent, so pixels nothing drew read 0.
        v.measure(android.view.View.MeasureSpec.makeMeasureSpec(w, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(h, android.view.View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void createDrawingApiPutsRootBesideWebViewAndAnswersWhenReady() {
        // The root is view 0 and keeps the 200 width it was created with.
        assertTrue(page.view(0) instanceof BaseView);
        assertEquals(200, page.view(0).getLayoutParams().width);
        page.js.doWhenReady(33);
        Page.idle(50);
        // The answer to doWhenReady repeats callback id 33 inside its argument object.
        assertEquals(j("javascript:NativeBridge.resultForCallback(33,[{'callback':33}])"), page.lastUrl());
    }

    @Test
    public void drawViewsBuildsEveryViewTypeAndDrawViewModifiesIt() {
        // types and classes are paired by index, and view i+1 gets types[i]. View here is the
        // drawingapi class in this package, which is why android.view.View is written out in full
        // elsewhere.
        String[] types = {"view", "text", "button", "image", "canvas", "scrollView", "editText", "draggable"};
        Class<?>[] classes = {View.class, Text.class, Button.class, Image.class, NewCanvas.class, ScrollView.class,
                EditText.class, Draggable.class};
        StringBuilder views = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            views.append(i == 0 ? "[" : ",").append("{'id':").append(i + 1).append(",'parentId':0,'type':'")
                    .append(types[i]).append("','x':10,'y':20,'width':30,'height':40}");
        }
        page.js.drawViews(api, j(views + "]"));
        Page.idle(50);
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], classes[i], page.view(i + 1).getClass());
            // The height of 40 reaches the layout params unchanged.
            assertEquals(types[i], 40, page.view(i + 1).getLayoutParams().height);
        }
        assertTrue(((EditText) page.view(7)).mTextView instanceof BorderedEditText);

        drawView("{'id':1,'x':50}");
        // The update names only x, and a drawn x of 50 becomes a left margin of 50.
        assertEquals(50, ((ViewGroup.MarginLayoutParams) page.view(1).getLayoutParams()).leftMargin);
    }

    @Test
    public void removeViewTakesChildrenAlongAndRemoveViewsTakesEach() {
        // View 2 is a child of view 1, while view 3 sits on the root beside it.
        page.js.drawViews(api, j("[{'id':1,'parentId':0,'type':'view','x':0,'y':0,'width':10,'height':10},"
                + "{'id':2,'parentId':1,'type':'view','x':0,'y':0,'width':5,'height':5},"
                + "{'id':3,'parentId':0,'type':'view','x':0,'y':0,'width':10,'height':10}]"));
        Page.idle(50);
        page.js.removeView(api, j("{'id':1}"));
        Page.idle(50);
        assertNull(page.view(1));
        assertNull(page.view(2));
        assertNotNull(page.view(3));
        page.js.removeViews(api, j("[{'id':3}]"));
        Page.idle(50);
        assertNull(page.view(3));
    }

    @Test
    public void buttonClickReachesThePageOnceUntilClickHandled() {
        // Called first so a click can be reported from the start. Later calls show that after one
        // reported click, the next is held back until onClickHandled.
        page.js.onClickHandled();
        drawView("{'id':5,'parentId':0,'type':'button','x':0,'y':0,'width':50,'height':50,"
                + "'onMouseDown':6,'onClick':7,'onTouchEnd':8}");
        android.view.View button = page.view(5);

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // DOWN reports onMouseDown 6 with the touch data.
        assertTrue(page.lastUrl(), page.lastUrl().startsWith("javascript:NativeBridge.resultForCallback(6,[{"));
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        // UP inside the button reports onClick 7 with its position and inside flag.
        assertEquals(j("javascript:NativeBridge.resultForCallback(7,[{'x':10,'y':10,'inside':true,'callback':7}])"),
                page.lastUrl());

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        // No onClickHandled since the first click, so the last URL is onTouchEnd 8 and click 7 is
        // not sent again.
        assertTrue(page.lastUrl(), page.lastUrl().startsWith("javascript:NativeBridge.resultForCallback(8,"));

        page.js.onClickHandled();
        Page.idle(50);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        // After onClickHandled, the same touches report click 7 once more.
        assertTrue(page.lastUrl(), page.lastUrl().startsWith("javascript:NativeBridge.resultForCallback(7,"));
        page.js.onClickHandled();
        Page.idle(50);
    }

    @Test
    public void secondPressSoonAfterATapIsAClickNotALongClick() {
        page.js.onClickHandled();
        drawView("{'id':5,'parentId':0,'type':'button','x':0,'y':0,'width':50,'height':50,"
                + "'onClick':7,'onLongClick':9,'longClickThreshold':500}");
        android.view.View button = page.view(5);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        page.js.onClickHandled();
        Page.idle(50);

        // The press is held 400 ms, under the 500 ms longClickThreshold, so the release must
        // report onClick 7 rather than onLongClick 9.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        Page.idle(400);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(page.lastUrl(), page.lastUrl().startsWith("javascript:NativeBridge.resultForCallback(7,"));
        page.js.onClickHandled();
        Page.idle(50);
    }

    @Test
    public void binImageIsDrawnAsVectorAndReported() throws IOException {
        // 10x10 image whose left half is a red square path
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DataOutputStream writes big-endian. The data is width and height as ints, then path
        // steps of one command byte with x and y floats, then 'Z', 'F' and the ARGB colour as an
        // int.
        DataOutputStream bin = new DataOutputStream(bytes);
        bin.writeInt(10);
        bin.writeInt(10);
        float[][] points = {{0, 0}, {5, 0}, {5, 10}, {0, 10}};
        for (int i = 0; i < points.length; i++) {
            bin.writeByte(i == 0 ? 'M' : 'L');
            bin.writeFloat(points[i][0]);
            bin.writeFloat(points[i][1]);
        }
        bin.writeByte('Z');
        bin.writeByte('F');
        bin.writeInt(0xFFFF0000);
        String url = "content://drawingtest/half.bin";
        // Robolectric's content resolver hands these bytes back when the URL is opened.
        shadowOf(page.activity.getContentResolver()).registerInputStream(Uri.parse(url),
                new ByteArrayInputStream(bytes.toByteArray()));

        drawView("{'id':7,'parentId':0,'type':'image','x':0,'y':0,'width':20,'height':20,'onDrawn':34,'url':'"
                + url + "'}");

        // onDrawn reports the image's own 10x10 size, not the view's 20x20. Local content is
        // expected to be reported by the time drawView's idle ends.
        assertEquals(j("javascript:NativeBridge.resultForCallback(34,[{'callback':34,'width':10,'height':10}])"),
                page.lastUrl());
        android.view.View svg = ((ViewGroup) page.view(7)).getChildAt(0);
        assertTrue(svg instanceof SvgView);
        Bitmap bitmap = picture(svg, 20, 20);
        // Drawn at 20x20, the left half of the picture is red, so (4,10) is red and (15,10) is
        // left transparent.
        assertEquals(0xFFFF0000, bitmap.getPixel(4, 10));
        assertEquals(0, bitmap.getPixel(15, 10));
    }

    @Test
    public void pngOverHttpIsDrawnAndReported() throws IOException {
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A fully red 10x10 PNG, encoded losslessly, so any decoded pixel must read exactly
        // 0xFFFF0000.
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = serve("/red.png", 200, png.toByteArray());
        try {
            drawView("{'id':7,'parentId':0,'type':'image','x':0,'y':0,'width':20,'height':20,'onDrawn':34,"
                    + "'url':'http://127.0.0.1:" + server.getAddress().getPort() + "/red.png'}");
            // Waits for callback 34 rather than reading lastUrl at once, as the download ends
            // after drawView returns.
            assertEquals(j("javascript:NativeBridge.resultForCallback(34,[{'callback':34,'width':10,'height':10}])"),
                    page.await(34));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop(0);
        }
        // The image is already held by the view, so the centre pixel is red after the server is
        // gone.
        assertEquals(0xFFFF0000, picture(page.view(7), 20, 20).getPixel(10, 10));
    }

    /** A local server answering path with status and body. */
    private static HttpServer serve(String path, int status, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // Length −1 tells HttpServer there is no body; 0 would mean chunked encoding.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** How many image views reported that the url could not be prepared. */
    private static long imageErrors(String url) {
        // Counts every log entry of the test under tag "Allatra" that starts with "Error preparing
        // image" and ends with " URL:" and this exact URL.
        return ShadowLog.getLogsForTag("Allatra").stream()
                .filter(item -> item.msg.startsWith("Error preparing image") && item.msg.endsWith(" URL:" + url)).count();
    }

    /** Two images ask for a url of the server at once; waits up to 3 s until both report an error. */
    private long errorsOfTwoImages(String path, int status, byte[] body) throws Exception {
        HttpServer server = serve(path, status, body);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        try {
            String image = ",'parentId':0,'type':'image','x':0,'y':0,'width':20,'height':20,'url':'" + url + "'}";
            // Both images ask for the same URL in one drawViews call, so the second asks while the
            // first is still waiting. The test expects the error to reach both, not only the
            // first.
            page.js.drawViews(api, j("[{'id':7" + image + ",{'id':8" + image + "]"));
            // Up to 300 rounds of 10 ms, about 3 s, ending early once two errors are logged. The
            // count is read again after the server has stopped.
            for (int i = 0; i < 300 && imageErrors(url) < 2; i++) {
                Page.idle();
                Thread.sleep(10);
            }
        } finally {
            server.stop(0);
        }
        return imageErrors(url);
    }

    @Test
    public void failedDownloadIsReportedToEveryImageWaitingForIt() throws Exception {
        // A 404 with an empty body.
        assertEquals(2, errorsOfTwoImages("/gone.png", 404, new byte[0]));
    }

    @Test
    public void undecodableDownloadIsReportedToEveryImageWaitingForIt() throws Exception {
        // A 200 whose bytes are not an image.
        assertEquals(2, errorsOfTwoImages("/bad.png", 200, "not a picture".getBytes()));
    }

    @Test
    public void undecodableLocalImageIsReportedAsAnError() {
        String url = "content://drawingtest/bad.png";
        shadowOf(page.activity.getContentResolver()).registerInputStream(Uri.parse(url),
                new ByteArrayInputStream("not a picture".getBytes()));
        drawView("{'id':7,'parentId':0,'type':'image','x':0,'y':0,'width':20,'height':20,'url':'" + url + "'}");
        // A local URL is expected to fail by the time drawView returns, with exactly one error
        // logged.
        assertEquals(1, imageErrors(url));
    }

    @Test
    public void borderFollowsANewWidth() {
        // backgroundColor −16776961 is 0xFF0000FF and border colour −65536 is 0xFFFF0000, at width
        // 2. The second drawView widens the view from 20 to 40.
        drawView("{'id':6,'parentId':0,'type':'view','x':0,'y':0,'width':20,'height':20,'backgroundColor':-16776961,"
                + "'border':{'width':2,'color':-65536,'radius':[0,0,0,0,0,0,0,0]}}");
        drawView("{'id':6,'width':40}");
        Bitmap bitmap = picture(page.view(6), 44, 24);
        // (30,12) lies beyond the old 20 width but still inside the fill, so it must be blue.
        // (43,12) is the last column of the 44-wide picture, so red there means the border moved
        // out with the new width.
        assertEquals(0xFF0000FF, bitmap.getPixel(30, 12));
        assertEquals(0xFFFF0000, bitmap.getPixel(43, 12));
    }

    @Test
    public void canvasDrawsItsCommands() {
        // The rect fills the left half in −65536 (0xFFFF0000). The ellipse fills the right half in
        // −16711936 (0xFF00FF00).
        drawView("{'id':6,'parentId':0,'type':'canvas','x':0,'y':0,'width':40,'height':40,'commands':["
                + "{'type':'rect','x':0,'y':0,'width':20,'height':40,'color':-65536},"
                + "{'type':'ellipse','x':20,'y':0,'width':20,'height':40,'color':-16711936}]}");

        Bitmap bitmap = picture(page.view(6), 40, 40);
        assertEquals(0xFFFF0000, bitmap.getPixel(10, 20));
        assertEquals(0xFF00FF00, bitmap.getPixel(30, 20));
        // (39,1) is a corner outside the ellipse, so nothing draws there.
        assertEquals(0, bitmap.getPixel(39, 1));
    }

    @Test
    public void textLinkClickIsReported() {
        drawView("{'id':3,'parentId':0,'type':'text','x':0,'y':0,'width':200,'height':40,"
                + "'onClickableClicked':21,'text':'Go <clickable id=a1>here</clickable>'}");
        android.widget.TextView textView = ((Text) page.view(3)).mTextView;
        ClickableSpan[] links = ((Spanned) textView.getText()).getSpans(0, textView.length(), ClickableSpan.class);
        assertEquals(1, links.length);

        links[0].onClick(textView);
        Page.idle(50);
        // Index 20 is where "here" starts in the raw text: "Go " has 3 characters and "<clickable
        // id=a1>" has 17.
        assertEquals(j("javascript:NativeBridge.resultForCallback(21,[{'callback':21,'id':'a1','index':20,"
                + "'text':'here','textIndex':20}])"), page.lastUrl());
    }

    @Test
    public void textLinkWithAHyphenInItsIdIsReported() {
        drawView("{'id':3,'parentId':0,'type':'text','x':0,'y':0,'width':200,'height':40,"
                + "'onClickableClicked':21,'text':'Go <clickable id=a-1>here</clickable>'}");
        android.widget.TextView textView = ((Text) page.view(3)).mTextView;
        ((Spanned) textView.getText()).getSpans(0, textView.length(), ClickableSpan.class)[0].onClick(textView);
        Page.idle(50);
        // The hyphen is kept in the id. The one extra character in the tag moves the index to 21.
        assertEquals(j("javascript:NativeBridge.resultForCallback(21,[{'callback':21,'id':'a-1','index':21,"
                + "'text':'here','textIndex':21}])"), page.lastUrl());
    }

    @Test
    public void editTextChangeIsReported() {
        drawView("{'id':4,'parentId':0,'type':'editText','x':0,'y':0,'width':100,'height':30,'onTextChanged':22}");
        // Setting the text through drawView is enough to fire onTextChanged 22.
        drawView("{'id':4,'text':'hello'}");
        assertEquals(j("javascript:NativeBridge.resultForCallback(22,[{'text':'hello','callback':22}])"), page.lastUrl());
    }

    @Test
    public void scrollViewReportsWhereTheScrollEnded() {
        page.js.drawViews(api, j("[{'id':10,'parentId':0,'type':'scrollView','x':0,'y':0,'width':100,'height':100,"
                + "'onScrollEndCallback':31},"
                + "{'id':11,'parentId':10,'type':'view','x':0,'y':0,'width':100,'height':300}]"));
        Page.idle(50);
        // The scrollView wraps its children in a VerticalScroller, so the scroller is the child's
        // grandparent.
        assertTrue(page.view(11).getParent().getParent() instanceof VerticalScroller);

        drawView("{'id':10,'scrollPosition':{'x':0,'y':50}}");
        // maxX 100 and maxY 300 match the content view's width and height.
        assertEquals(j("javascript:NativeBridge.resultForCallback(31,[{'callback':31,'x':0,'y':50,"
                + "'maxX':100,'maxY':300}])"), page.lastUrl());
    }

    @Test
    public void horizontalFlingReportsWhereItStopped() {
        page.js.drawViews(api, j("[{'id':10,'parentId':0,'type':'scrollView','scrollMode':'horizontal','x':0,'y':0,"
                + "'width':100,'height':100,'onScrollEndCallback':31},"
                + "{'id':11,'parentId':10,'type':'view','x':0,'y':0,'width':3000,'height':100}]"));
        Page.idle(50);
        android.view.View scroller = (android.view.View) page.view(11).getParent().getParent();
        // A quick swipe to the left and a release
        long down = SystemClock.uptimeMillis();
        // DOWN at x 90, MOVE at 70, 50 and 30, and UP at 10: steps of 20 px about 10 ms apart, a
        // quick leftward swipe.
        for (int i = 0; i <= 4; i++) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    90 - 20 * i, 50, 0);
            scroller.dispatchTouchEvent(event);
            event.recycle();
            if (i < 4) Page.idle(10);
        }
        // Frames are drawn as the display draws them, each moving the fling on.
        Canvas frame = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // A fling advances only when the view is drawn, so 100 draws 10 ms apart let it run to a
        // stop. The report must carry the x where the scroller ended.
        for (int i = 0; i < 100; i++) {
            page.view(10).draw(frame);
            Page.idle(10);
        }
        assertTrue(page.lastUrl(), page.lastUrl().startsWith(
                j("javascript:NativeBridge.resultForCallback(31,[{'callback':31,'x':" + scroller.getScrollX() + ",")));
    }

    @Test
    public void draggableFollowsTheFinger() {
        // The view is placed at 10,10 and reports moves to callback 12.
        drawView("{'id':9,'parentId':0,'type':'draggable','x':10,'y':10,'width':50,'height':50,'onMouseMove':12}");
        android.view.View draggable = page.view(9);

        touch(draggable, MotionEvent.ACTION_DOWN, 5, 5);
        touch(draggable, MotionEvent.ACTION_MOVE, 25, 35);
        // The finger moved 20,30 from 5,5 to 25,35, so the view moves from 10,10 to 30,40.
        assertEquals(30f, draggable.getX(), 0.01f);
        assertEquals(40f, draggable.getY(), 0.01f);
        // The reported x and y are the touch position inside the view, not its new place.
        assertEquals(j("javascript:NativeBridge.resultForCallback(12,[{'x':25,'y':35,'inside':true,'callback':12}])"),
                page.lastUrl());
        touch(draggable, MotionEvent.ACTION_UP, 25, 35);
        // Releases the touch so no handled-click state is left pending.
        page.js.onClickHandled();
        Page.idle(50);
    }

    @Test
    public void destroyTakesTheRootAway() {
        drawView("{'id':1,'parentId':0,'type':'view','x':0,'y':0,'width':10,'height':10}");
        page.js.destroy();
        Page.idle(50);
        // The root and the views under it are gone after destroy.
        assertNull(page.view(0));
        assertNull(page.view(1));
    }

    @Test
    public void createLayout2BuildsTheTreeInPercentOfTheParent() {
        // Parent 0 is the 200x200 root, and the numbers are percent of the parent. Width 50% gives
        // 100, x 10% gives 20, and y 20% gives 40. The inner y of 50% of the outer 100 height
        // gives a top margin of 50.
        page.js.createLayout2(api, 0, j("{'type':'view','id':20,'x':10,'y':20,'width':50,'height':50,'childViews':["
                + "{'type':'text','id':21,'x':0,'y':50,'width':100,'height':50,'text':'hi'}]}"));
        Page.idle(50);
        ViewGroup.MarginLayoutParams outer = (ViewGroup.MarginLayoutParams) page.view(20).getLayoutParams();
        assertEquals(100, outer.width);
        assertEquals(20, outer.leftMargin);
        assertEquals(40, outer.topMargin);
        android.view.View inner = page.view(21);
        assertTrue(inner instanceof Text);
        assertEquals(page.view(20), inner.getParent());
        assertEquals(50, ((ViewGroup.MarginLayoutParams) inner.getLayoutParams()).topMargin);
    }
}
