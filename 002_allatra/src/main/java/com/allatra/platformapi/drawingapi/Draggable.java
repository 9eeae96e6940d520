/*
 * Moves the view with the finger by adding the finger's screen movement since touch down to the
 * view's X and Y at that moment, then passes every event on to Button's handling.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Button that follows the finger while it is pressed. The touch callbacks are Button's.
 */
@SuppressLint("ViewConstructor")
public class Draggable extends Button {

    private float touchStartX, touchStartY;
    private float viewStartX, viewStartY;

    public Draggable(DrawingAPI api, ViewGroup parent, JSONObject json) throws JSONException {
        super(api, parent, json);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Screen coordinates: the view moves under the finger, so coordinates inside it stay put.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = event.getRawX();
            touchStartY = event.getRawY();
            viewStartX = getX();
            viewStartY = getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // For example, a view at x 40 with the finger down at raw x 300 that moves to 320 ends
            // up at x 60.
            setX(viewStartX + event.getRawX() - touchStartX);
            setY(viewStartY + event.getRawY() - touchStartY);
        }
        // Events still reach Button, so its touch callbacks fire during a drag as well.
        return super.dispatchTouchEvent(event);
    }
}
