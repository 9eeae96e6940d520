/*
 * Rotates a view by a fixed amount starting from its rotation when the action starts. Each update
 * sets the rotation to start plus amount times progress. Example: a start of 30 and an amount of
 * 90 give 75 at progress 0.5. No wrapping is applied, so an amount of 720 turns the view twice.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action rotate by x degrees.
 * 
 */
public class RotateBy extends ActionInterval {

    /**
     * The start angle.
     */
    protected float _startAngle;

    /**
     * The angle to rotate by.
     */
    protected float _angle;

    public RotateBy() {
    }

    protected void init(float duration, float deltaAngle) {
        super.init(duration);
        _angle = deltaAngle;
    }

    @Override
    public void start(BaseView target) {
        super.start(target);
        // The start angle is read from the target argument on every start, so each restart
        // continues from the current rotation.
        _startAngle = target.getRotation();
    }

    @Override
    public void update(float time) {
        // After stop clears the target, update leaves the view alone.
        if (_target != null) {
            _target.setRotation(_startAngle + _angle * time);
        }
    }

    public static RotateBy create(float duration, float deltaAngle) {
        RotateBy action = new RotateBy();
        action.init(duration, deltaAngle);
        return action;
    }

    public static RotateBy deserialize(BaseView target, JSONObject json) throws JSONException {
        float duration = (float)json.getDouble("duration");
        // The rotation amount comes from the "angle" key, the same key RotateTo reads for its
        // destination.
        float deltaAngle = (float)json.getDouble("angle");
        return RotateBy.create(duration, deltaAngle);
    }
}
