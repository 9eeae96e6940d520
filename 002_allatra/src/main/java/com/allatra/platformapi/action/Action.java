package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;

/**
 * Base class for actions.
 *
 */
public class Action {

    /**
     * Tag value meaning "untagged". ActionManager.getActionByTag never matches it, so an untagged
     * action cannot be looked up.
     */
    public static final int INVALID_TAG = -1;

    /** Whether or not the action has finished. **/
    protected boolean _isDone;

    /** The target view. **/
    protected BaseView _target;

    /** The action tag. Used to identify the action. **/
    protected int _tag = INVALID_TAG;

    public Action() {
    }

    public boolean isDone() {
        return _isDone;
    }

    public final int getTag() {
        return _tag;
    }

    public final void setTag(int tag) {
        _tag = tag;
    }

    /** Called after the action has finished. Will set _target to null. **/
    public void stop() {
        _target = null;
    }

    /** Called before the action starts. **/
    public void start(BaseView target) {
        _target = target;
    }

    /**
     * Receives the progress for the current frame. Subclasses apply their effect here; the default
     * does nothing.
     */
    protected void update(float time) {
    }

    /** Called every frame with it's delta time. DON'T override unless you know what you are doing. **/
    public void step(float dt) {
    }
}
