/*
 * Sets the target's alpha equal to the progress, going from 0 to 1 whatever the alpha was before.
 * reverse gives a FadeOut with the same duration.
 */
package com.allatra.platformapi.action;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action fade in.
 * 
 */
public class FadeIn extends ActionInterval {

    @Override
    public void update(float time) {
        _target.setAlpha(time);
    }

    @Override
    public Finite reverse() {
        return FadeOut.create(getDuration());
    }

    public static FadeIn create(float duration) {
        FadeIn action = new FadeIn();
        action.init(duration);
        return action;
    }

    public static FadeIn deserialize(View target, JSONObject json) throws JSONException {
        // Only "duration" is read from the JSON; the target is not consulted.
        float duration = (float)json.getDouble("duration");
        return FadeIn.create(duration);
    }

}
