/*
 * Completes in a single step: isDone is always true, and step applies the final state through
 * update(1) whatever dt is.
 */
package com.allatra.platformapi.action;

/**
 * Action that takes no time: its duration is 0 and it is done as soon as it has been stepped once.
 */
public class ActionInstant extends Finite {

    public ActionInstant() {
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public void step(float dt) {
        update(1);
    }
}
