/*
 * Eases out by raising the progress to one over the rate, so the change starts fast and slows
 * down. With rate 2, progress 0.25 becomes 0.5. This is the curve EaseIn uses with the exponent
 * inverted.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;

import org.json.JSONException;
import org.json.JSONObject;

public class EaseOut extends EaseRateAction {

    @Override
    public void update(float time) {
        _other.update((float)Math.pow(time, 1f / _rate));
    }

    public static EaseOut create(ActionInterval action, float rate) {
        EaseOut easeOut = new EaseOut();
        easeOut.init(action, rate);
        return easeOut;
    }

    public static EaseOut deserialize(BaseView target, JSONObject json) throws JSONException {
        Action other = ActionFactory.create(json.getJSONObject("other"), target);
        float rate = (float)json.getDouble("rate");
        // A null nested action gives null. The cast requires the nested action to be an
        // ActionInterval.
        return other == null ? null : EaseOut.create((ActionInterval)other, rate);
    }

}
