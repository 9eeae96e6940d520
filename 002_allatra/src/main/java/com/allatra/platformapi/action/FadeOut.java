/*
 * Sets alpha to one minus the progress, going from fully opaque to transparent whatever the
 * starting alpha. Progress 0.25 gives alpha 0.75. reverse gives a FadeIn with the same duration.
 */
package com.allatra.platformapi.action;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action fade out.
 *
 */
public class FadeOut extends ActionInterval {

    @Override
    public void update(float time) {
        _target.setAlpha(1 - time);
    }

    @Override
    public Finite reverse() {
        return FadeIn.create(getDuration());
    }

    public static FadeOut create(float duration) {
        FadeOut action = new FadeOut();
        action.init(duration);
        return action;
    }

    public static FadeOut deserialize(View target, JSONObject json) throws JSONException {
        float duration = (float)json.getDouble("duration");
        return FadeOut.create(duration);
    }

}
