/*
 * Adds a seconds duration and a reverse hook to Action; subclasses set _duration, and callers of
 * reverse must allow for null.
 */
package com.allatra.platformapi.action;

/**
 * Base class for actions that last a known time: _duration seconds.
 */
public class Finite extends Action {

    /** The duration in seconds. **/
    protected float _duration;

    public Finite() {
    }

    public float getDuration() {
        return _duration;
    }

    /**
     * Returns the action that undoes this one. A plain finite action has no opposite and returns
     * null; the actions that have one override this.
     */
    public Finite reverse() {
        return null;
    }
}
