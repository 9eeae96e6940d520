/*
 * Resizes a view from the native size it has when the action starts to a stored width and height.
 * start records the start size and the difference. Each update sets the size to start plus
 * difference times progress, truncated to whole pixels.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;
import com.allatra.platformapi.drawingapi.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action resize to (width,height)
 * 
 */
public class ResizeTo extends ActionInterval {

    /**
     * All sizes are ints, so fractional sizes are dropped when each frame's size is computed.
     */
    protected int _endWidth;
    protected int _endHeight;
    protected int _deltaWidth;
    protected int _deltaHeight;
    protected int _startWidth;
    protected int _startHeight;

    public ResizeTo() {
    }

    protected void init(float duration, int width, int height) {
        super.init(duration);
        _endWidth = width;
        _endHeight = height;
    }

    @Override
    public void start(BaseView target) {
        super.start(target);
        // The target must be a drawingapi View, because the native size and setSize come from that
        // class.
        View view = (View)target;
        _startWidth = view.getNativeWidth();
        _startHeight = view.getNativeHeight();

        // The deltas are computed per start, so a restarted resize works from the view's current
        // size.
        _deltaWidth = _endWidth - _startWidth;
        _deltaHeight = _endHeight - _startHeight;
    }

    @Override
    public void update(float time) {
        // After stop clears the target, update does nothing.
        if (_target != null) {
            View view = (View)_target;
            // The int cast truncates toward zero. Example: start 100, delta 55, progress 0.5 gives
            // 127.5, which becomes 127.
            view.setSize((int)(_startWidth + _deltaWidth * time), (int)(_startHeight + _deltaHeight * time));
        }
    }

    public static ResizeTo create(float duration, int width, int height) {
        ResizeTo action = new ResizeTo();
        action.init(duration, width, height);
        return action;
    }

    public static ResizeTo deserialize(BaseView target, JSONObject json) throws JSONException {
        View view = (View)target;

        float duration = (float)json.getDouble("duration");
        int width = json.getInt("endWidth");
        int height = json.getInt("endHeight");
        // "endWidth" and "endHeight" are converted to pixels by the view before the action is
        // created.
        return ResizeTo.create(duration, view.convertToPixelWidth(width), view.convertToPixelHeight(height));
    }

}
