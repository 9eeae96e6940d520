package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action rotate to x degrees.
 * 
 */
public class RotateTo extends ActionInterval {

    /** The destination angle to rotate to. */
    protected float _destinationAngle;

    /** The number of degrees to rotate. */
    protected float _diffAngle;

    /** The starting angle of rotation. */
    protected float _startAngle;

    public RotateTo() {
    }

    /**
     * Init with a duration and a rotation angle.
     * 
     * @param duration
     *            Duration of rotation
     * @param destinationAngle
     *            Angle to rotate to
     */
    protected final void init(float duration, float destinationAngle) {
        super.init(duration);
        _destinationAngle = destinationAngle;
    }

    @Override
    public void start(BaseView target) {
        super.start(target);
        _startAngle = target.getRotation();

        // Brings the start angle into (-360, 360) and keeps its sign. For example, 450 becomes 90
        // and -450 becomes -90.
        if (_startAngle > 0) {
            _startAngle = _startAngle % 360.0f;
        } else {
            _startAngle = _startAngle % -360.0f;
        }

        _diffAngle = _destinationAngle - _startAngle;
        // Keeps the difference within [-180, 180] so the view turns the short way. For example,
        // start 350 and destination 10 give 20 rather than -340.
        if (_diffAngle > 180) {
            _diffAngle -= 360;
        }
        if (_diffAngle < -180) {
            _diffAngle += 360;
        }
    }

    @Override
    public void update(float time) {
        if (_target != null) {
            // The final rotation is _startAngle + _diffAngle, which can differ from
            // _destinationAngle by 360. In the example above it ends at 370.
            _target.setRotation(_startAngle + _diffAngle * time);
        }
    }

    public static RotateTo create(float duration, float destinationAngle) {
        RotateTo action = new RotateTo();
        action.init(duration, destinationAngle);
        return action;
    }

    public static RotateTo deserialize(BaseView target, JSONObject json) throws JSONException {
        float duration = (float)json.getDouble("duration");
        float angle = (float)json.getDouble("angle");
        return RotateTo.create(duration, angle);
    }
}
