package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves to an absolute position. It is a MoveBy whose delta is computed at start from the current
 * position.
 */
public class MoveTo extends MoveBy {

    protected float _endPositionX;
    protected float _endPositionY;

    public MoveTo() {
    }

    /**
     * Initializes the action with destination coordinates of (x, y)
     * @param duration
     *            The duration of the action
     * @param toPositionX
     *            X coordinate on the screen
     * @param toPositionY
     *            Y coordinate on the screen
     */
    @Override
    protected final void init(float duration, float toPositionX, float toPositionY) {
        // Calls the one-argument ActionInterval init, so the inherited deltas stay unset until
        // start computes them.
        super.init(duration);
        _endPositionX = toPositionX;
        _endPositionY = toPositionY;
    }

    @Override
    public void start(BaseView target) {
        super.start(target);
        // Must run after super.start has captured the start position. For example, moving from x
        // 30 to 100 gives a delta of 70.
        _deltaX = _endPositionX - _startPositionX;
        _deltaY = _endPositionY - _startPositionY;
    }

    public static MoveTo create(float duration, float x, float y) {
        MoveTo action = new MoveTo();
        action.init(duration, x, y);
        return action;
    }
    
    public static MoveTo deserialize(BaseView target, JSONObject json) throws JSONException {
        float duration = (float)json.getDouble("duration");
        JSONObject coords = json.getJSONObject("coords");
        float x = (float)coords.getDouble("x");
        float y = (float)coords.getDouble("y");
        Point newCoords = MoveTo.convertToAndroidCoords(target, x, y);

        return MoveTo.create(duration, newCoords.x, newCoords.y);
    }
}
