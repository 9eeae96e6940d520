/*
 * Runs drawing API actions given as JSON through the page's javaBridge and checks where views end
 * up after Director updates. Each test gets a new page and drawing API in setUp. drawViews puts
 * views 1..n on the root, run hands one action for a target view to an action manager id, and
 * advance steps the Director's clock. The expectations double the action's own numbers: a MoveBy
 * of 10 ends at x 20, and a ResizeTo of 50 ends at width 100. Sizes from drawViews are not
 * doubled, so a ResizeBy of 10 on a 20-wide view ends at 40. Angles and opacities are not doubled
 * either.
 */
package com.allatra.platformapi.drawingapi;

import static com.allatra.platformapi.Page.j;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.allatra.director.Director;
import com.allatra.platformapi.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Actions run through "javaBridge" on drawing API views. Time is advanced by calling
 * the Director's update, the step its timer makes every 33 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBridgeTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own page.
     */
    private final Page page = Page.local(Page.EMPTY);
    private int api;

    @Before
    public void setUp() {
        // A 200x200 root at 0,0. Every later call addresses views through the api id returned
        // here.
        api = page.js.createDrawingAPI(j("{'x':0,'y':0,'width':200,'height':200}"));
        Page.idle(50);
    }

    private BaseView view(int id) {
        return (BaseView) page.view(id);
    }

    /** Draws views 1..count, 20x20 at 0,0 with opacity 0.2. */
    private void drawViews(int count) {
        StringBuilder views = new StringBuilder();
        for (int id = 1; id <= count; id++) {
            views.append(id == 1 ? "[" : ",").append("{'id':").append(id)
                    .append(",'parentId':0,'type':'view','x':0,'y':0,'width':20,'height':20,'opacity':0.2,'visibility':true}");
        }
        page.js.drawViews(api, j(views + "]"));
        Page.idle(50);
    }

    private void run(int manager, int target, String action) {
        // The action string is spliced into the JSON unchanged, so it must be a complete JSON
        // object in the same quoting.
        page.js.runAction(manager, j("{'apiId':" + api + ",'targetId':" + target + ",'action':" + action + "}"));
        Page.idle(50);
    }

    /** The first step after start only marks the start; the next ones move the action on. */
    private static void advance(float... seconds) {
        Director.getInstance().update(0);
        for (float dt : seconds) {
            Director.getInstance().update(dt);
        }
    }

    @Test
    public void eachIntervalActionEndsWhereItSays() {
        // Each of views 1..9 gets one action under manager 11. advance(5) runs past every 1 s
        // duration, so only end states are checked.
        drawViews(9);
        run(11, 1, "{'type':'MoveBy','duration':1,'coords':{'x':10,'y':20}}");
        run(11, 2, "{'type':'MoveTo','duration':1,'coords':{'x':50,'y':25}}");
        run(11, 3, "{'type':'RotateTo','duration':1,'angle':90}");
        run(11, 4, "{'type':'RotateBy','duration':1,'angle':-30}");
        run(11, 5, "{'type':'ResizeTo','duration':1,'endWidth':50,'endHeight':25}");
        run(11, 6, "{'type':'ResizeBy','duration':1,'deltaWidth':10,'deltaHeight':5}");
        run(11, 7, "{'type':'FadeIn','duration':1}");
        run(11, 8, "{'type':'FadeOut','duration':1}");
        run(11, 9, "{'type':'FadeTo','duration':1,'toOpacity':0.5}");
        advance(5);

        assertEquals(20f, view(1).getX(), 0.01f);
        assertEquals(40f, view(1).getY(), 0.01f);
        assertEquals(100f, view(2).getX(), 0.01f);
        assertEquals(50f, view(2).getY(), 0.01f);
        // Rotation is not doubled: RotateTo 90 ends at 90 and RotateBy −30 from 0 ends at −30.
        assertEquals(90f, view(3).getRotation(), 0.01f);
        assertEquals(-30f, view(4).getRotation(), 0.01f);
        assertEquals(100, view(5).getLayoutParams().width);
        assertEquals(50, view(5).getLayoutParams().height);
        assertEquals(40, view(6).getLayoutParams().width);
        assertEquals(30, view(6).getLayoutParams().height);
        // The views start at opacity 0.2. FadeIn and FadeOut end at 1 and 0, and FadeTo ends at
        // its own 0.5.
        assertEquals(1f, view(7).getAlpha(), 0.01f);
        assertEquals(0f, view(8).getAlpha(), 0.01f);
        assertEquals(0.5f, view(9).getAlpha(), 0.01f);
    }

    @Test
    public void easeInStartsSlowAndEaseOutStartsFast() {
        drawViews(2);
        // After 50 of 100 seconds, t is 0.5. EaseIn with rate 2 gives 0.5² = 0.25 of the move: 50
        // doubled is 100, times 0.25 is 25. EaseOut with rate 2 gives √0.5 ≈ 0.707 of the turn:
        // 100 × 0.707 = 70.7 degrees.
        run(12, 1, "{'type':'EaseIn','rate':2,'other':{'type':'MoveBy','duration':100,'coords':{'x':50,'y':0}}}");
        run(12, 2, "{'type':'EaseOut','rate':2,'other':{'type':'RotateBy','duration':100,'angle':100}}");
        advance(50);
        assertEquals(25f, view(1).getX(), 0.5f);
        assertEquals(70.7f, view(2).getRotation(), 0.5f);
    }

    @Test
    public void sequenceRepeatsThenWaitsThenCallsThePage() {
        drawViews(1);
        // Timeline: two turns of 90 take seconds 0 to 2, Nop takes 2 to 3, and CallFunc follows.
        // At 2.5 s the view is at 180 and the callback has not run. One more second passes 3, so
        // callback 42 is sent.
        run(13, 1, "{'type':'Sequence','innerActions':["
                + "{'type':'Repeat','times':2,'innerAction':{'type':'RotateBy','duration':1,'angle':90}},"
                + "{'type':'Nop','duration':1},{'type':'CallFunc','callback':42}]}");
        String callFunc = "javascript:NativeBridge.resultForCallback(42)";
        advance(2.5f);
        assertEquals(180f, view(1).getRotation(), 0.01f);
        assertNotEquals(callFunc, shadowOf(page.webView).getLastLoadedUrl());
        Director.getInstance().update(1);
        assertEquals(callFunc, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void actionOfAnUnlistedTypeIsNotRunAndOthersStillAre() {
        drawViews(1);
        // The unlisted Jump type is run first under the same manager and target. The MoveBy after
        // it must still end at 10 doubled.
        run(19, 1, "{'type':'Jump','duration':1}");
        run(19, 1, "{'type':'MoveBy','duration':1,'coords':{'x':10,'y':0}}");
        advance(5);
        assertEquals(20f, view(1).getX(), 0.01f);
    }

    @Test
    public void spawnRunsBothAtOnce() {
        drawViews(1);
        // After 1 s the MoveBy has ended at 20. FadeTo is halfway through its 2 s: 0.2 + (1 − 0.2)
        // × 0.5 = 0.6.
        run(14, 1, "{'type':'Spawn','innerActions':[{'type':'MoveBy','duration':1,'coords':{'x':10,'y':0}},"
                + "{'type':'FadeTo','duration':2,'toOpacity':1}]}");
        advance(1);
        assertEquals(20f, view(1).getX(), 0.01f);
        assertEquals(0.6f, view(1).getAlpha(), 0.01f);
    }

    @Test
    public void cyclicTurnsUntilRemoveAllActions() {
        drawViews(1);
        run(15, 1, "{'type':'Cyclic','innerAction':{'type':'RotateBy','duration':1,'angle':10}}");
        // Three seconds in 1.5 s steps make three 10-degree turns, so the rotation is 30; the
        // Cyclic action does not stop after one.
        advance(1.5f, 1.5f);
        assertEquals(30f, view(1).getRotation(), 0.01f);

        page.js.removeAllActions(15);
        Page.idle(50);
        // Read after removal, so any turn already made counts. The check is only that nothing
        // moves afterwards.
        float rotation = view(1).getRotation();
        advance(1.5f, 1.5f);
        assertEquals(rotation, view(1).getRotation(), 0.01f);
    }

    @Test
    public void spriteSheetAnimationShowsFrameAfterFrame() {
        page.js.drawView(api, j("{'id':1,'parentId':0,'type':'image','x':0,'y':0,'width':20,'height':20}"));
        Page.idle(50);
        // Two frames over a 1 s duration give 0.5 s per frame. advance() with no steps only marks
        // the start, showing frame 0 at left 0. At 0.75 s the second frame, at x 10, is showing.
        run(16, 1, "{'type':'SpriteSheetAnimation','animation':{'duration':1,'loops':1,'textureFrameData':{'frames':["
                + "{'frame':{'x':0,'y':0,'w':10,'h':10},'rotated':false},"
                + "{'frame':{'x':10,'y':0,'w':10,'h':10},'rotated':false}]}}}");
        Image image = (Image) view(1);
        advance();
        assertEquals(0f, image.mViewPort.left, 0.01f);
        Director.getInstance().update(0.75f);
        assertEquals(10f, image.mViewPort.left, 0.01f);
    }

    @Test
    public void speedIsChangedByTag() {
        drawViews(1);
        // Speed 0 holds the inner MoveBy still through 5 s. Tag 171 is how setSpeedByTag finds it
        // later.
        run(17, 1, "{'type':'Speed','tag':171,'speed':0,'innerAction':"
                + "{'type':'MoveBy','duration':1,'coords':{'x':50,'y':0}}}");
        advance(5);
        assertEquals(0f, view(1).getX(), 0.01f);

        page.js.setSpeedByTag(j("{'tag':171,'speed':1}"));
        Page.idle(50);
        // No update(0) is needed here, because the start was already marked by advance. Speed 1
        // over 5 s completes the MoveBy: 50 doubled is 100.
        Director.getInstance().update(5);
        assertEquals(100f, view(1).getX(), 0.01f);
    }

    @Test
    public void associatedManagerDropsItsActionsWhenTheTargetIsRemoved() {
        drawViews(1);
        // Manager 18 is tied to view 1, so removing that view must drop the manager's actions. Tag
        // 181 makes the action findable through the Director.
        page.js.associateWithTarget(18, j("{'apiId':" + api + ",'targetId':1}"));
        run(18, 1, "{'type':'Speed','tag':181,'speed':0,'innerAction':{'type':'Nop','duration':1}}");
        assertNotNull(Director.getInstance().getActionByTag(181));

        page.js.removeView(api, j("{'id':1}"));
        Page.idle(50);
        assertNull(Director.getInstance().getActionByTag(181));
    }
}
