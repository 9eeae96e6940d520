/*
 * Operations shared by both scroll views and their common helper: position queries, a numeric
 * scroll-end callback id, sticky snap points given as JSON, timed scrolling, and switches for
 * scroll bars, scrolling and fling.
 */
package com.allatra.platformapi.drawingapi;

import android.graphics.Point;
import android.view.MotionEvent;

import org.json.JSONException;
import org.json.JSONObject;

interface Scroller {

    public Point getScrollPosition ();

    /**
     * The id is echoed in every scroll-end report; -1 means none is set.
     */
    public void setOnScrollEndCallback (int callback);

    public JSONObject getScrollPositionJSON();

    public void setStickyScrollPositions (JSONObject json) throws JSONException;

    public void scrollTo(int x, int y, int millis);

    public void setScrollBarEnabled (boolean b);

    public void setScrollEnabled (boolean b);

    public void setFlingEnabled (boolean b);

    public boolean dispatchTouchEvent(MotionEvent ev);

    public void onScrollEnd();

}
