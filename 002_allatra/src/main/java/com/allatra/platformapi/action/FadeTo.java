/*
 * Fades from whatever alpha the target has when the action starts to a fixed opacity. The opacity
 * is interpolated linearly with the progress. Example: from 0.2 to 1.0, progress 0.5 gives 0.2 +
 * 0.8 × 0.5 = 0.6.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ease fade to.
 *
 */
public class FadeTo extends ActionInterval {

    /** The opacity to fade to. */
    protected float _toOpacity;

    /** The origin opacity. */
    protected float _fromOpacity;

    public FadeTo() {
    }

    protected final void init(float duration, float opacity) {
        super.init(duration);
        _toOpacity = opacity;
    }

    @Override
    public void start(BaseView target) {
        super.start(target);
        // The start alpha is captured again on every start, so a restarted FadeTo fades from the
        // current alpha, not from the first one.
        _fromOpacity = target.getAlpha();
    }

    @Override
    public void update(float time) {
        _target.setAlpha(_fromOpacity + (_toOpacity - _fromOpacity) * time);
    }

    public static FadeTo create(float duration, float opacity) {
        FadeTo action = new FadeTo();
        action.init(duration, opacity);
        return action;
    }

    public static FadeTo deserialize(BaseView target, JSONObject json) throws JSONException {
        float duration = (float)json.getDouble("duration");
        // The target opacity comes from the "toOpacity" key.
        float opacity = (float)json.getDouble("toOpacity");
        return FadeTo.create(duration, opacity);
    }

}
