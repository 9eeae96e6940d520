/*
 * Waits for its duration and changes nothing on the view itself. This makes it usable as a pause
 * inside composite actions.
 */
package com.allatra.platformapi.action;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class Nop extends ActionInterval {

    public static Nop create(float duration) {
        Nop action = new Nop();
        action.init(duration);
        return action;
    }

    public static Nop deserialize(View target, JSONObject json) throws JSONException {
        float duration = (float)json.getDouble("duration");
        return Nop.create(duration);
    }

}
