package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action move by (x,y).
 * 
 */
public class MoveBy extends ActionInterval {

    /**
     * Start position.
     */
    protected float _startPositionX;
    protected float _startPositionY;

    /**
     * Delta x,y movement.
     */
    protected float _deltaX;
    protected float _deltaY;

    public MoveBy() {
    }

    /**
     * Initializes the action of a given duration, and distance with start position
     * @param duration
     *            The duration of the action
     * @param deltaX
     * @param deltaY
     */
    protected void init(float duration, float deltaX, float deltaY) {
        // MoveTo overrides this method and treats the two values as a destination instead of a
        // delta.
        super.init(duration);
        _deltaX = deltaX;
        _deltaY = deltaY;
    }

    /**
     * Returns the current x position of the target
     * 
     * @return Current x position
     */
    protected float getX() {
        return _target.getX();
    }

    /**
     * Returns the current y position of the target
     * 
     * @return Current y position
     */
    protected float getY() {
        return _target.getY();
    }

    /**
     * Sets the target's position to (x, y).
     * 
     * @param x
     *            Desired x position
     * @param y
     *            Desired y position
     */
    protected void setPosition(float x, float y) {
        _target.setX(x);
        _target.setY(y);
    }
    
    /** Converts percentages of the parent's size to pixel coordinates. */
    protected static Point convertToAndroidCoords(BaseView target, float x, float y) {
        Point newCoords = new Point(0.0f, 0.0f);
        // The target must already have a BaseView parent; the cast fails otherwise.
        BaseView parent = (BaseView)target.getParent();
        float parentW = parent.getWidth();
        float parentH = parent.getHeight();
        // With a 400-pixel-wide parent, x = 25 gives 100 pixels. The parent's size at call time is
        // used, so a parent of width 0 yields 0.
        newCoords.x = (parentW/100)*x;
        newCoords.y = (parentH/100)*y;
        return newCoords;
    }

    
    @Override
    public void start(BaseView target) {
        super.start(target);
        if (_target != null) {
            // The start position is captured at start. A restarted MoveBy moves by the delta again
            // from wherever the view is then.
            _startPositionX = getX();
            _startPositionY = getY();

            System.out.println("getY: " +_startPositionY);
        }
    }

    @Override
    protected void update(float time) {
        if (_target != null) {
            // Linear interpolation. For example, start 50, delta 100 and time 0.3 give 80.
            setPosition(_startPositionX + _deltaX * time, _startPositionY + _deltaY * time);
        }
    }

    public static MoveBy create(float duration, float deltaX, float deltaY) {
        MoveBy action = new MoveBy();
        action.init(duration, deltaX, deltaY);
        return action;
    }

    /**
     * Coordinates are percentages of the parent's size. They are converted to pixels once, here,
     * so later parent resizes do not change the delta.
     */
    public static MoveBy deserialize(BaseView target, JSONObject json) throws JSONException {
        float duration = (float)json.getDouble("duration");
        JSONObject coords = json.getJSONObject("coords");
        float x = (float)coords.getDouble("x");
        float y = (float)coords.getDouble("y");
        Point newCoords = MoveBy.convertToAndroidCoords(target, x, y);

        return MoveBy.create(duration, newCoords.x, newCoords.y);
    }
}
