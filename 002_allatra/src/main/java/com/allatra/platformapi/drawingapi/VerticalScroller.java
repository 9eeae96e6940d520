/*
 * A vertical scroll view that hands each Scroller operation to a ScrollerCommon built around
 * itself. Because it is a ScrollView, the helper uses scrollY for scroll-end checks, snapping and
 * sticky coordinates. Fling and touch dispatch consult the helper's flags before reaching the
 * platform view.
 */
package com.allatra.platformapi.drawingapi;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;

import org.json.JSONException;
import org.json.JSONObject;

class VerticalScroller extends android.widget.ScrollView implements Scroller {

	ScrollerCommon common;

    public VerticalScroller(Context ctx, Handler h) {
        super(ctx);
        common = new ScrollerCommon(this, h);
    }

    @Override
    public Point getScrollPosition() { return common.getScrollPosition(); }

    @Override
    public void setOnScrollEndCallback(int callback) { common.setOnScrollEndCallback(callback); }

    @Override
    public void onScrollEnd() { common.onScrollEnd(); }

    /**
     * Fling is skipped whenever sticky points are active, so the snap logic alone chooses the
     * final position after a release.
     */
    @Override
    public void fling(int velocityY) { if (common.flingEnabled) super.fling(velocityY); }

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
    public void setScrollEnabled (boolean b) { common.setScrollEnabled(b); }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A true result from the helper means scrolling is locked and the move is swallowed, so
        // the platform view never scrolls.
        return common.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }
}
