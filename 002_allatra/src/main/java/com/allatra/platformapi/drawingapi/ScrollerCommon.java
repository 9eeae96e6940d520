/*
 * Scroll-end detection, sticky snapping and timed scrolling for whichever scroll view wraps it,
 * with the axis chosen by whether that view is a vertical ScrollView. Once a callback id is set, a
 * touch listener records where and when a drag began, and on release it polls the position until
 * it stops changing. onScrollEnd then builds a JSON report and either posts it to the handler or
 * first snaps to the nearest sticky point. The snap uses scrollTo, whose finish calls onScrollEnd
 * again, and the isSticking flag makes that second pass send the report instead of snapping again.
 */
package com.allatra.platformapi.drawingapi;

import android.graphics.Point;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.allatra.platformapi.JavaBridge;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ScrollerCommon implements Scroller {

    ViewGroup scrollView;
    Handler handler;
    /**
     * Until this changes from -1, onScrollEnd sends nothing and no touch listener is installed.
     */
    protected int onScrollEndCallback = -1;
    /**
     * Positions along the scroll axis in pixels; null turns snapping off. The magnet is added to
     * the current position before the nearest point is found and subtracted from the chosen point
     * before scrolling.
     */
    protected ArrayList<Integer> stickyScrollPoints;
    protected int stickyScrollMagnet;

    /**
     * Read by the wrapping views' fling overrides; setStickyScrollPositions sets it to whether the
     * sticky set is empty.
     */
    boolean flingEnabled = true;

    boolean scrollEnabled = true;

	/**
	 * Finger position at ACTION_DOWN while scrolling is locked, used to tell a tap from a drag on
	 * release.
	 */
	private int mPositionX, mPositionY;

    /**
     * Gesture start snapshot plus a "time" field; onScrollEnd uses it for the diffs and duration
     * and then clears it.
     */
    protected JSONObject scrollStarted;

    ScrollerCommon (ViewGroup c, Handler h) {
        scrollView = c;
        handler = h;

        scrollerTask = new Runnable() {

            public void run() {
                int newPosition = axisPosition();
                // Compares the position along the scroll axis across checks 20 ms apart. An
                // unchanged value counts as the end of scrolling.
                if(initialPosition - newPosition == 0){//has stopped

                    onScrollEnd();
                }

                else {
                    initialPosition = newPosition;
                    // Still moving, so the task keeps rescheduling itself until two checks match.
                    scrollView.postDelayed(scrollerTask, newCheck);
                }
            }
        };
    }

    @Override
    public Point getScrollPosition () {
        return new Point(scrollView.getScrollX(), scrollView.getScrollY());
    }

    /**
     * The position along the scroll axis: scrollY for the vertical view, scrollX for the horizontal one.
     */
    private int axisPosition() {
        return scrollView instanceof android.widget.ScrollView ? scrollView.getScrollY() : scrollView.getScrollX();
    }

    @Override
    public JSONObject getScrollPositionJSON() {
        JSONObject obj = null;
        try {
            Point pos = getScrollPosition();
            obj = new JSONObject();
            obj.put("callback", onScrollEndCallback);
            obj.put("x", pos.x);
            obj.put("y", pos.y);

            // maxX and maxY are the width and height of the first child, so the view must hold a
            // child when this runs.
            obj.put("maxX", scrollView.getChildAt(0).getWidth());
            obj.put("maxY", scrollView.getChildAt(0).getHeight());
        } catch (JSONException e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    private Runnable scrollerTask;

    private int initialPosition;

    private int newCheck = 20;

    @Override
    public void setOnScrollEndCallback (int callback) {
        onScrollEndCallback = callback;


        // Returning false leaves every event to the scroll view; the listener only watches.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // && binds tighter than ||, so ACTION_DOWN always takes a new snapshot, while
                // ACTION_MOVE takes one only if none exists yet.
                if (event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getAction() == MotionEvent.ACTION_MOVE && scrollStarted == null) {
                    try {
                        scrollStarted = getScrollPositionJSON();
                        scrollStarted.put("time", System.currentTimeMillis());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    initialPosition = axisPosition();
                    // Removing the pending task first keeps a single polling chain when releases
                    // come quickly.
                    scrollView.removeCallbacks(scrollerTask);
                    scrollView.postDelayed(scrollerTask, newCheck);
                }
                return false;
            }
        });

    }

    @Override
    public void onScrollEnd () {
        if (onScrollEndCallback != -1) {
            try {
                JSONObject res = getScrollPositionJSON();
                // Without a gesture snapshot, for example after a programmatic scrollTo, the
                // report has no diffX, diffY or duration fields.
                if (scrollStarted != null) {
                    res.put("diffX", res.getInt("x") - scrollStarted.getInt("x"));
                    res.put("diffY", res.getInt("y") - scrollStarted.getInt("y"));

                    res.put("duration", System.currentTimeMillis() - scrollStarted.getLong("time"));

                    scrollStarted = null;
                }
                res.put("callback", onScrollEndCallback);

                // With snap points the report is held back; stickScroll scrolls first and sends it
                // when that scroll ends.
                if (stickyScrollPoints != null) stickScroll(res,false);
                else handler.sendMessage(handler.obtainMessage(JavaBridge.DRAWING_CALLBACK, res));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Without a callback nothing is sent, and a snap that ends here is done all the same.
            isSticking = false;
        }
    }

    @Override
    public void setFlingEnabled (boolean b) {
        flingEnabled = b;
    }

    /**
     * Index of the last point snapped to, used to step to a neighbour on quick swipes.
     */
    private int lastStickedIndex = -1;
    private boolean isSticking = false;

    protected void stickScroll(JSONObject curPosPX, boolean immediately) {

        if (stickyScrollPoints == null) return;

        // Second pass: the snap scroll has just ended, so the report goes out and the flag resets
        // for the next gesture.
        if (isSticking) {
            isSticking = false;
            handler.sendMessage(handler.obtainMessage(JavaBridge.DRAWING_CALLBACK, curPosPX));
            return;
        }

        boolean vertical = scrollView instanceof android.widget.ScrollView;

        try {
            int maxCoord = curPosPX.getInt(vertical ? "maxY" : "maxX");
            int curDiff = Integer.MAX_VALUE;
            int resIndex = 0;
            // Example: points [0, 300, 600], magnet 50, y 220 gives 270 here; distances are -270,
            // 30 and 330, and 0 is skipped because 0 - 50 is negative, so index 1 wins and the
            // target is 300 - 50 = 250. If no point qualifies, index 0 is used.
            int curCoord = curPosPX.getInt(vertical ? "y" : "x") + stickyScrollMagnet;
            for (int i = 0; i < stickyScrollPoints.size(); i++) {
                int pt = stickyScrollPoints.get(i);
                int diff = pt - curCoord;
                if (Math.abs(diff) < Math.abs(curDiff)) {
                    int scrollCoord = curCoord - stickyScrollMagnet + diff;
                    if (scrollCoord >= 0) {
                        curDiff = diff;
                        resIndex = i;
                    }
                }
            }
            // A gesture shorter than 700 ms that lands on the same point as last time moves one
            // point in the direction the position changed, so a short swipe still advances; ends
            // of the list are not passed.
            if (curPosPX.has("duration") && curPosPX.getInt("duration") < 700) {
                if (resIndex == lastStickedIndex) {
                    int diff = curPosPX.getInt(vertical ? "diffY" : "diffX");
                    if (diff < 0 && resIndex > 0) resIndex--;
                    else if (diff > 0 && resIndex < stickyScrollPoints.size() - 1) resIndex++;
                }
            }
            lastStickedIndex = resIndex;
            int resCoord = stickyScrollPoints.get(resIndex) - stickyScrollMagnet;
            // The target is capped at the content size taken from the report.
            if (resCoord > maxCoord) resCoord = maxCoord;

            int x = 0, y = 0;
            if (vertical) y = resCoord;
            else x = resCoord;
            isSticking = true;
            // From setStickyScrollPositions the jump takes 0 ms; after a gesture it takes 100 ms.
            scrollTo(x, y, immediately ? 0 : 100);

        } catch (JSONException e) {
            Log.e("Allatra", "Something wrong with sticky scroll arguments: " + e);
        }
    }

    @Override
    public void setStickyScrollPositions(JSONObject json) throws JSONException {

        // An empty object turns snapping off and fling back on. Otherwise "magnet" and "points"
        // are required, fling is disabled before they are read, and a missing key throws to the
        // caller.
        boolean empty = json.length() == 0;
        setFlingEnabled(empty);
        if (empty) {
            stickyScrollPoints = null;
            stickyScrollMagnet = 0;
        } else {
            stickyScrollMagnet = json.getInt("magnet");
            stickyScrollPoints  = new ArrayList<Integer>();
            JSONArray pts = json.getJSONArray("points");
            for (int i = 0; i < pts.length(); i++) {
                stickyScrollPoints.add(pts.getInt(i));
            }
            // Snaps straight away so the view starts aligned to a point.
            stickScroll(getScrollPositionJSON(), true);
        }
    }

    @Override
    public void scrollTo(final int x, final int y, final int millis) {
        // The post runs on the view's thread, and the start position is read at that moment, not
        // at the call.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                final int x0 = scrollView.getScrollX();
                final int y0 = scrollView.getScrollY();

                new CountDownTimer(millis, 20) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // With f = millisUntilFinished / millis, each axis is target - (target -
                        // start) * f; for example start 0, target 100, millis 100 and 60 ms left
                        // gives 100 - 100 * 0.6 = 40.
                        scrollView.scrollTo((int)(x - (x - x0) * ((float) millisUntilFinished / millis)), (int)(y - (y - y0) * ((float) millisUntilFinished / millis)));
                    }

                    @Override
                    public void onFinish() {
                        // Ticks can stop short of the target, so the last step sets it exactly,
                        // then reports the end.
                        scrollView.scrollTo(x, y);
                        onScrollEnd();
                    }
                }.start();

            }
        });
    }

    @Override
    public void setScrollBarEnabled(boolean b) {
        scrollView.setHorizontalScrollBarEnabled(b); scrollView.setVerticalScrollBarEnabled(b);
    }

    @Override
    public void setScrollEnabled (boolean b) {
        scrollEnabled = b;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While locked, ACTION_DOWN returns false so the view still gets it, ACTION_MOVE is
        // consumed so the wrapper skips the platform scrolling, and ACTION_UP is consumed only if
        // the finger moved. A tap and any other action fall through to false.
        if (!scrollEnabled) {
            final int action = ev.getActionMasked() & MotionEvent.ACTION_MASK;

            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    mPositionX = (int) ev.getX();
                    mPositionY = (int) ev.getY();
                    return false;

                case MotionEvent.ACTION_MOVE:
                    return true;

                case MotionEvent.ACTION_UP:
                    int xCurrent = (int) ev.getX();
                    int yCurrent = (int) ev.getY();

                    if (xCurrent != mPositionX || yCurrent != mPositionY) {
                        // it's moving action, 'cancel' it
                        scrollView.setPressed(false);
                        scrollView.invalidate();
                        return true;
                    }
            }
        }
        return false;
    }
}
