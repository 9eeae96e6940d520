package com.allatra.platformapi.drawingapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.allatra.WIGActivity;
import com.allatra.platformapi.JavaBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Issue 9, job 3: the drawing API as a page drives it through "javaBridge". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingBridgeTest {

    private WIGActivity activity;
    private WebView webView;
    private JavaBridge.JavaScriptInterface page;
    private int api;

    @Before
    public void setUp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WIGActivity.class)
                .putExtra("LocalURL", "file:///android_asset/empty.html");
        activity = Robolectric.buildActivity(WIGActivity.class, intent).setup().get();
        webView = activity.getView();
        page = (JavaBridge.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("javaBridge");
        api = page.createDrawingAPI(j("{'x':0,'y':0,'width':200,'height':200}"));
        idle();
    }

    /** Lets single quotes stand for JSON's double quotes. */
    private static String j(String json) {
        return json.replace('\'', '"');
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    private android.view.View view(int id) {
        return ((ViewGroup) webView.getParent()).findViewById(id);
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void drawView(String json) {
        page.drawView(api, j(json));
        idle();
    }

    private static void touch(android.view.View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    private static Bitmap picture(android.view.View v, int w, int h) {
        v.measure(android.view.View.MeasureSpec.makeMeasureSpec(w, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(h, android.view.View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void createDrawingApiPutsRootBesideWebViewAndAnswersWhenReady() {
        assertTrue(view(0) instanceof BaseView);
        assertEquals(200, view(0).getLayoutParams().width);
        page.doWhenReady(33);
        idle();
        assertEquals(j("javascript:NativeBridge.resultForCallback(33,[{'callback':33}])"), lastUrl());
    }

    @Test
    public void drawViewsBuildsEveryViewTypeAndDrawViewModifiesIt() {
        String[] types = {"view", "text", "button", "image", "canvas", "scrollView", "editText", "draggable"};
        Class<?>[] classes = {View.class, Text.class, Button.class, Image.class, NewCanvas.class, ScrollView.class,
                EditText.class, Draggable.class};
        StringBuilder views = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            views.append(i == 0 ? "[" : ",").append("{'id':").append(i + 1).append(",'parentId':0,'type':'")
                    .append(types[i]).append("','x':10,'y':20,'width':30,'height':40}");
        }
        page.drawViews(api, j(views + "]"));
        idle();
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], classes[i], view(i + 1).getClass());
            assertEquals(types[i], 40, view(i + 1).getLayoutParams().height);
        }
        assertTrue(((EditText) view(7)).mTextView instanceof BorderedEditText);

        drawView("{'id':1,'x':50}");
        assertEquals(50, ((ViewGroup.MarginLayoutParams) view(1).getLayoutParams()).leftMargin);
    }

    @Test
    public void removeViewTakesChildrenAlongAndRemoveViewsTakesEach() {
        page.drawViews(api, j("[{'id':1,'parentId':0,'type':'view','x':0,'y':0,'width':10,'height':10},"
                + "{'id':2,'parentId':1,'type':'view','x':0,'y':0,'width':5,'height':5},"
                + "{'id':3,'parentId':0,'type':'view','x':0,'y':0,'width':10,'height':10}]"));
        idle();
        page.removeView(api, j("{'id':1}"));
        idle();
        assertNull(view(1));
        assertNull(view(2));
        assertNotNull(view(3));
        page.removeViews(api, j("[{'id':3}]"));
        idle();
        assertNull(view(3));
    }

    @Test
    public void buttonClickReachesThePageOnceUntilClickHandled() {
        page.onClickHandled();
        drawView("{'id':5,'parentId':0,'type':'button','x':0,'y':0,'width':50,'height':50,"
                + "'onMouseDown':6,'onClick':7,'onTouchEnd':8}");
        android.view.View button = view(5);

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        assertTrue(lastUrl(), lastUrl().startsWith("javascript:NativeBridge.resultForCallback(6,[{"));
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(j("javascript:NativeBridge.resultForCallback(7,[{'x':10,'y':10,'inside':true,'callback':7}])"),
                lastUrl());

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(lastUrl(), lastUrl().startsWith("javascript:NativeBridge.resultForCallback(8,"));

        page.onClickHandled();
        idle();
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(lastUrl(), lastUrl().startsWith("javascript:NativeBridge.resultForCallback(7,"));
        page.onClickHandled();
        idle();
    }

    @Test
    public void binImageIsDrawnAsVectorAndReported() throws IOException {
        // 10x10 image whose left half is a red square path
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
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
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse(url),
                new ByteArrayInputStream(bytes.toByteArray()));

        drawView("{'id':7,'parentId':0,'type':'image','x':0,'y':0,'width':20,'height':20,'onDrawn':34,'url':'"
                + url + "'}");

        assertEquals(j("javascript:NativeBridge.resultForCallback(34,[{'callback':34,'width':10,'height':10}])"),
                lastUrl());
        android.view.View svg = ((ViewGroup) view(7)).getChildAt(0);
        assertTrue(svg instanceof SvgView);
        Bitmap bitmap = picture(svg, 20, 20);
        assertEquals(0xFFFF0000, bitmap.getPixel(4, 10));
        assertEquals(0, bitmap.getPixel(15, 10));
    }

    @Test
    public void canvasDrawsItsCommands() {
        drawView("{'id':6,'parentId':0,'type':'canvas','x':0,'y':0,'width':40,'height':40,'commands':["
                + "{'type':'rect','x':0,'y':0,'width':20,'height':40,'color':-65536},"
                + "{'type':'ellipse','x':20,'y':0,'width':20,'height':40,'color':-16711936}]}");

        Bitmap bitmap = picture(view(6), 40, 40);
        assertEquals(0xFFFF0000, bitmap.getPixel(10, 20));
        assertEquals(0xFF00FF00, bitmap.getPixel(30, 20));
        assertEquals(0, bitmap.getPixel(39, 1));
    }

    @Test
    public void textLinkClickIsReported() {
        drawView("{'id':3,'parentId':0,'type':'text','x':0,'y':0,'width':200,'height':40,"
                + "'onClickableClicked':21,'text':'Go <clickable id=a1>here</clickable>'}");
        android.widget.TextView textView = ((Text) view(3)).mTextView;
        ClickableSpan[] links = ((Spanned) textView.getText()).getSpans(0, textView.length(), ClickableSpan.class);
        assertEquals(1, links.length);

        links[0].onClick(textView);
        idle();
        assertEquals(j("javascript:NativeBridge.resultForCallback(21,[{'callback':21,'id':'a1','index':20,"
                + "'text':'here','textIndex':20}])"), lastUrl());
    }

    @Test
    public void editTextChangeIsReported() {
        drawView("{'id':4,'parentId':0,'type':'editText','x':0,'y':0,'width':100,'height':30,'onTextChanged':22}");
        drawView("{'id':4,'text':'hello'}");
        assertEquals(j("javascript:NativeBridge.resultForCallback(22,[{'text':'hello','callback':22}])"), lastUrl());
    }

    @Test
    public void scrollViewReportsWhereTheScrollEnded() {
        page.drawViews(api, j("[{'id':10,'parentId':0,'type':'scrollView','x':0,'y':0,'width':100,'height':100,"
                + "'onScrollEndCallback':31},"
                + "{'id':11,'parentId':10,'type':'view','x':0,'y':0,'width':100,'height':300}]"));
        idle();
        assertTrue(view(11).getParent().getParent() instanceof VerticalScroller);

        drawView("{'id':10,'scrollPosition':{'x':0,'y':50}}");
        assertEquals(j("javascript:NativeBridge.resultForCallback(31,[{'callback':31,'x':0,'y':50,"
                + "'maxX':100,'maxY':300}])"), lastUrl());
    }

    @Test
    public void draggableFollowsTheFinger() {
        drawView("{'id':9,'parentId':0,'type':'draggable','x':10,'y':10,'width':50,'height':50,'onMouseMove':12}");
        android.view.View draggable = view(9);

        touch(draggable, MotionEvent.ACTION_DOWN, 5, 5);
        touch(draggable, MotionEvent.ACTION_MOVE, 25, 35);
        assertEquals(30f, draggable.getX(), 0.01f);
        assertEquals(40f, draggable.getY(), 0.01f);
        assertEquals(j("javascript:NativeBridge.resultForCallback(12,[{'x':25,'y':35,'inside':true,'callback':12}])"),
                lastUrl());
        touch(draggable, MotionEvent.ACTION_UP, 25, 35);
        page.onClickHandled();
        idle();
    }

    @Test
    public void destroyTakesTheRootAway() {
        drawView("{'id':1,'parentId':0,'type':'view','x':0,'y':0,'width':10,'height':10}");
        page.destroy();
        idle();
        assertNull(view(0));
        assertNull(view(1));
    }

    @Test
    public void createLayout2BuildsTheTreeInPercentOfTheParent() {
        page.createLayout2(api, 0, j("{'type':'view','id':20,'x':10,'y':20,'width':50,'height':50,'childViews':["
                + "{'type':'text','id':21,'x':0,'y':50,'width':100,'height':50,'text':'hi'}]}"));
        idle();
        ViewGroup.MarginLayoutParams outer = (ViewGroup.MarginLayoutParams) view(20).getLayoutParams();
        assertEquals(100, outer.width);
        assertEquals(20, outer.leftMargin);
        assertEquals(40, outer.topMargin);
        android.view.View inner = view(21);
        assertTrue(inner instanceof Text);
        assertEquals(view(20), inner.getParent());
        assertEquals(50, ((ViewGroup.MarginLayoutParams) inner.getLayoutParams()).topMargin);
    }
}
