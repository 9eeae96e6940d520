/*
 * Wraps a horizontal or vertical scroller that holds a single content View, and sends child views
 * to that content, so the base View's child handling sees only the content. modify applies the
 * shared View arguments first. It then copies the size to the content and passes scroll options, a
 * position jump and a position query to the scroller through the Scroller interface. Position
 * answers go back later as DRAWING_CALLBACK messages on the API's handler, carrying the caller's
 * callback id.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

import com.allatra.platformapi.JavaBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View whose children scroll. "scrollMode" "horizontal" scrolls sideways, anything else (or none)
 * up and down; it is read once, at creation. The children drawn into this view go into a content
 * view inside the scroller, which grows to hold them.
 */
@SuppressLint("ViewConstructor")
public class ScrollView extends View {

    /**
     * This is the same object as the ViewGroup added as a child; the cast relies on both scroller
     * classes implementing Scroller.
     */
    protected final Scroller mScroller;
    /**
     * Null until the constructor creates it, which addView checks.
     */
    protected final View mContent;

    public ScrollView(DrawingAPI api, ViewGroup parent, JSONObject args) throws JSONException {
        super(api, parent, args, true);
        ViewGroup scroller;
        // The mode is fixed here, and later modify calls do not change it.
        if ("horizontal".equals(args.optString(DrawingAPI.JSONKey.SCROLLMODE))) {
            scroller = new HorizontalScroller(getContext(), api.mHandler);
        } else {
            scroller = new VerticalScroller(getContext(), api.mHandler);
        }
        mScroller = (Scroller) scroller;
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mContent = new View(api, scroller, new JSONObject());
        // modify is called only after mContent exists, because it writes to the content's size.
        modify(args);
    }

    /**
     * Views created with this view as their parent are put into the content.
     */
    @Override
    public void addView(android.view.View child) {
        // While mContent is still null during construction, children are added to this view
        // itself.
        if (mContent != null) {
            mContent.addView(child);
        } else {
            super.addView(child);
        }
    }

    /**
     * The content is the only child this view manages; the scroller around it is hidden.
     */
    @Override
    protected View getChildViewAt(int index) {
        // The index is ignored; with a count of 1, the only valid index is 0.
        return mContent;
    }

    @Override
    protected int getChildViewCount() {
        return 1;
    }

    @Override
    void modify(JSONObject args) throws JSONException {
        super.modify(args);

        // The content's children take percentages of the visible size.
        if (args.has(DrawingAPI.JSONKey.WIDTH)) {
            // For example, a scroll view 300 wide gives its content a width of 300, so a child at
            // half the width gets 150.
            mContent.width = width;
        }
        if (args.has(DrawingAPI.JSONKey.HEIGHT)) {
            mContent.height = height;
        }
        if (args.has(DrawingAPI.JSONKey.ENABLED)) {
            mScroller.setScrollEnabled(args.getBoolean(DrawingAPI.JSONKey.ENABLED));
        }
        if (args.has(DrawingAPI.JSONKey.HIDESCROLLBAR)) {
            // The key hides the bar, so its value is inverted.
            mScroller.setScrollBarEnabled(!args.getBoolean(DrawingAPI.JSONKey.HIDESCROLLBAR));
        }
        if (args.has(DrawingAPI.JSONKey.ISFLINGENABLED)) {
            mScroller.setFlingEnabled(args.getBoolean(DrawingAPI.JSONKey.ISFLINGENABLED));
        }
        if (args.has(DrawingAPI.JSONKey.ONSCROLLENDCALLBACK)) {
            mScroller.setOnScrollEndCallback(args.getInt(DrawingAPI.JSONKey.ONSCROLLENDCALLBACK));
        }
        if (args.has(DrawingAPI.JSONKey.STICKYSCROLLPOSITIONS)) {
            mScroller.setStickyScrollPositions(args.getJSONObject(DrawingAPI.JSONKey.STICKYSCROLLPOSITIONS));
        }
        if (args.has(DrawingAPI.JSONKey.SCROLLPOSITION)) {
            // {x, y} in pixels; the jump ends the scroll at once.
            JSONObject position = args.getJSONObject(DrawingAPI.JSONKey.SCROLLPOSITION);
            mScroller.scrollTo(position.getInt(DrawingAPI.JSONKey.X), position.getInt(DrawingAPI.JSONKey.Y), 0);
        }
        if (args.has(DrawingAPI.JSONKey.GETSCROLLPOSITIONCALLBACK)) {
            // Final because the runnable below captures it.
            final int callback = args.getInt(DrawingAPI.JSONKey.GETSCROLLPOSITIONCALLBACK);
            // Posted so the position is read after a scroll asked for in the same command.
            ((ViewGroup) mScroller).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject position = mScroller.getScrollPositionJSON();
                        position.put("callback", callback);
                        // The message carries the scroller's position JSON with the callback id
                        // added.
                        mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, position));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
