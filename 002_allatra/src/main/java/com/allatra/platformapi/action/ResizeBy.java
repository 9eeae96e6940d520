/*
 * Reuses ResizeTo's start and update, but treats the stored width and height as amounts to add
 * rather than a final size. Example: a start width of 100 with a stored 50 grows the view to 150.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;
import com.allatra.platformapi.drawingapi.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action resize by (width, height)
 * 
 */
public class ResizeBy extends ResizeTo {

    public ResizeBy() {
    }

    @Override
    public void start(BaseView target) {
        super.start(target);
        // Overwrites the delta that ResizeTo.start computed as end minus start, so the stored size
        // is used as the offset.
        _deltaWidth = _endWidth;
        _deltaHeight = _endHeight;
    }

    public static ResizeBy create(float duration, int width, int height) {
        ResizeBy action = new ResizeBy();
        action.init(duration, width, height);
        return action;
    }

    public static ResizeBy deserialize(BaseView target, JSONObject json) throws JSONException {
        // The target must be a drawingapi View, or the cast throws ClassCastException.
        View view = (View)target;

        float duration = (float)json.getDouble("duration");
        int width = json.getInt("deltaWidth");
        int height = json.getInt("deltaHeight");
        // The JSON "deltaWidth" and "deltaHeight" values are passed through the view's pixel
        // conversion before the action is created.
        return ResizeBy.create(duration, view.convertToPixelWidth(width), view.convertToPixelHeight(height));
    }
}
