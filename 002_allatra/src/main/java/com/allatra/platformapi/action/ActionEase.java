/*
 * Wraps another interval action and runs it for the same duration, passing start, stop and each
 * progress value straight through to it. Subclasses override update to reshape the progress before
 * handing it on, so the wrapped action sees eased time instead of linear time.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;

/**
 * Base class for Easing actions.
 *
 */
public class ActionEase extends ActionInterval {

    protected ActionInterval _other;

    public ActionEase() {
    }

    protected final void init(ActionInterval action) {
        super.init(action.getDuration());
        _other = action;
    }

    @Override
    public void start(BaseView target) {
        super.start(target);
        // Passes _target, which super.start has just set, so the wrapper and the wrapped action
        // act on the same view.
        _other.start(_target);
    }

    @Override
    public void stop() {
        // The inner action is stopped before this one clears its own target.
        _other.stop();
        super.stop();
    }

    @Override
    public void update(float time) {
        _other.update(time);
    }

    @Override
    public Finite reverse() {
        return ActionEase.create((ActionInterval)_other.reverse());
    }

    public static ActionEase create(ActionInterval action) {
        ActionEase ease = new ActionEase();
        ease.init(action);
        return ease;
    }
}
