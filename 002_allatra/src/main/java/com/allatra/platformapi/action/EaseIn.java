/*
 * Eases in by raising the progress to the inherited rate before forwarding it, so the change
 * starts slowly and speeds up. With rate 2, progress 0.5 becomes 0.25. Progress 0 and 1 stay as
 * they are for any positive rate.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;

import org.json.JSONException;
import org.json.JSONObject;

public class EaseIn extends EaseRateAction {

    @Override
    public void update(float time) {
        _other.update((float)Math.pow(time, _rate));
    }

    public static EaseIn create(ActionInterval action, float rate) {
        EaseIn easeIn = new EaseIn();
        easeIn.init(action, rate);
        return easeIn;
    }

    public static EaseIn deserialize(BaseView target, JSONObject json) throws JSONException {
        Action other = ActionFactory.create(json.getJSONObject("other"), target);
        // rate is read even when the nested action is unknown. A nested action that is not an
        // ActionInterval fails the cast.
        float rate = (float)json.getDouble("rate");
        return other == null ? null : EaseIn.create((ActionInterval)other, rate);
    }

}
