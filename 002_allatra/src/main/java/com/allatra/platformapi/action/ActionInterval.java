/*
 * Turns a duration in seconds into a progress value from 0 to 1. Each step adds the frame's delta
 * to the elapsed time and calls update with elapsed divided by duration, capped at 1. The first
 * step after start or init reports progress 0 no matter what delta it receives.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;

public class ActionInterval extends Finite {

    private float _elapsed;
    private boolean _isFirstTick = true;

    protected final void init(float duration) {
        _duration = duration;

        // Prevent division by 0
        if (_duration == 0) {
            // A zero duration is replaced by 0.05 so the division in step stays finite.
            _duration = 0.05f; //Should be an epsilon here
        }

        _elapsed = 0;
        _isFirstTick = true;
    }

    public float getElapsed() {
        return _elapsed;
    }

    @Override
    public boolean isDone() {
        // Strictly greater, so with duration 1 and steps of 0.5 the update at elapsed 1.0 still
        // runs at progress 1, and the action only reports done at elapsed 1.5.
        return _elapsed > _duration;
    }

    @Override
    public void start(BaseView target) {
        super.start(target);
        _elapsed = 0;
        _isFirstTick = true;
    }

    @Override
    public void step(float dt) {
        if (_isFirstTick) {
            _isFirstTick = false;
            // The first tick ignores dt, so time spent before the first frame does not advance the
            // action.
            _elapsed = 0;
        } else {
            _elapsed += dt;
        }
        // Caps progress at 1. Example: elapsed 1.3 with duration 1 gives 1.3, so update receives
        // 1.
        update(1 > _elapsed / _duration ? _elapsed / _duration : 1);
    }
}
