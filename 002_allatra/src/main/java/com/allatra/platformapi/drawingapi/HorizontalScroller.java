/*
 * A horizontal scroll view that hands each Scroller operation to a ScrollerCommon built around
 * itself, so scroll-end reports, sticky snapping, timed scrolling and touch locking work the same
 * way as in the vertical view. Only fling and touch dispatch add logic of their own: both consult
 * state held by the shared helper before reaching the platform scroll view.
 */
package com.allatra.platformapi.drawingapi;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import org.json.JSONException;
import org.json.JSONObject;

class HorizontalScroller extends HorizontalScrollView implements Scroller {

	ScrollerCommon common;

    public HorizontalScroller(Context ctx, Handler h) {
        super(ctx);
        // The helper keeps this view as its target and finds the axis from its type, which is
        // horizontal here because this is not a ScrollView.
        common = new ScrollerCommon(this, h);
    }

    @Override
    public Point getScrollPosition () { return common.getScrollPosition(); }

    @Override
    public void setOnScrollEndCallback (int callback) { common.setOnScrollEndCallback(callback); }

    @Override
    public void onScrollEnd () { common.onScrollEnd(); }

    /**
     * The flag is cleared whenever sticky points are set, so a release then stops where the finger
     * left it and the snap logic picks the final position.
     */
    @Override
    public void fling (int velocityX) { if (common.flingEnabled) super.fling(velocityX); }

    @Override
    public void setFlingEnabled (boolean b) { common.setFlingEnabled(b); }

    @Override
    public JSONObject getScrollPositionJSON() { return common.getScrollPositionJSON(); }

    @Override
    public void setStickyScrollPositions(JSONObject json) throws JSONException { common.setStickyScrollPositions(json); }

    @Override
    public void scrollTo(int x, int y, int millis) { common.scrollTo(x, y, millis); }

    @Override
    public void setScrollBarEnabled(boolean b) { common.setScrollBarEnabled(b); }

    @Override
    public void setScrollEnabled(boolean b) { common.setScrollEnabled(b); }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the helper consumes the event while scrolling is locked, the platform view never
        // sees it and cannot scroll.
        return common.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }
}
