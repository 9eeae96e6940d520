package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;

import org.json.JSONException;
import org.json.JSONObject;

/** Execute an action forever. Does not affect isDone. Stops only when the view is destroyed. */
public class Cyclic extends ActionInterval {

    /** The inner action that will be re-run. */
    protected ActionInterval _innerAction;

    /**
     * Never done, so ActionManager never removes it. It runs until the manager clears its actions
     * when the view is removed.
     */
    @Override
    public boolean isDone() {
        return false;
    }

    protected final void init(ActionInterval action) {
        _innerAction = action;
    }

    @Override
    public void start(BaseView target) {
        super.start(target);
        _innerAction.start(target);
    }

    @Override
    public void step(float dt) {
        _innerAction.step(dt);

        // Restart the action if it has finished
        if (_innerAction.isDone()) {
            // Subtract elapsed time leftovers from the time so
            // it doesn't skip frames
            float diff = _innerAction.getElapsed() - _innerAction.getDuration();
            // With duration 1.0 and elapsed 1.03, diff is 0.03. Through ActionInterval.step, the
            // first step after start sets elapsed to 0 whatever dt it receives, so the leftover
            // follows it.
            _innerAction.start(_target); // it could be that inner action does not make use of diff
                                        // such as RotateTo
            _innerAction.step(0);
            _innerAction.step(diff);
        }
    }

    @Override
    public Finite reverse() {
        // The reverse loops the reversed inner action forever.
        return Cyclic.create((ActionInterval) _innerAction.reverse());
    }

    public static Cyclic create(ActionInterval action) {
        Cyclic ret = new Cyclic();
        ret.init(action);
        return ret;
    }

    public static Cyclic deserialize(BaseView target, JSONObject json) throws JSONException {
        JSONObject innerActionJson = json.getJSONObject("innerAction");
        ActionInterval innerAction = (ActionInterval)ActionFactory.create(innerActionJson, target);
        return innerAction == null ? null : Cyclic.create(innerAction);
    }

}
