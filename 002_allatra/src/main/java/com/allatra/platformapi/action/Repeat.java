package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;

import org.json.JSONException;
import org.json.JSONObject;

public class Repeat extends ActionInterval {

    protected int _times;
    protected int _total;
    protected Finite _innerAction;

    protected final void init(Finite action, int times) {
        // The total duration is the inner duration times the count. A count of 0 gives 0, which
        // init replaces with 0.05.
        super.init(action.getDuration() * times);

        _times = times;
        _innerAction = action;
        _total = 0;
    }

    @Override
    public void start(BaseView target) {
        // The completed-repeat counter is reset before anything else, because isDone depends only
        // on it.
        _total = 0;
        super.start(target);
        _innerAction.start(target);
    }

    @Override
    public void update(float time) {

        // Scales the overall progress to repeat units. Example: times 3 and progress 0.5 give t =
        // 1.5, meaning halfway through the second run.
        float t = time * _times;

        // Set inner action to 100%
        if (t > _total + 1) {
            _innerAction.update(1.0f);
            _total++;
            _innerAction.stop();
            _innerAction.start(_target);

            // Add remainder
            if (_total == _times) {
                // After the last run is counted, the restarted inner action is left at progress 0.
                _innerAction.update(0);
            } else {
                _innerAction.update(t - _total > 1 ? 1 : t - _total);
            }
        } else {
            // Within a run, the fractional part of t is the inner progress. t = 1.5 gives 0.5.
            float r = t % 1.0f;

            // fix last repeat position otherwise it could be 0
            if (time == 1) {
                r = 1.0f;
                _total++;
            }

            _innerAction.update(r > 1 ? 1 : r);
        }
    }

    @Override
    public boolean isDone() {
        // Done is judged by the count of finished runs, not by elapsed time.
        return _total == _times;
    }

    public static Repeat create(Finite action, int times) {
        Repeat repeat = new Repeat();
        repeat.init(action, times);
        return repeat;
    }

    public static Repeat deserialize(BaseView target, JSONObject json) throws JSONException {
        JSONObject innerActionJson = json.getJSONObject("innerAction");
        Finite innerAction = (Finite)ActionFactory.create(innerActionJson, target);
        int times = json.getInt("times");
        return innerAction == null ? null : Repeat.create(innerAction, times);
    }

}
