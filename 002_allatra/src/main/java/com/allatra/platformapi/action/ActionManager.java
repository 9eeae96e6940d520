/*
 * Keeps the running actions for one id and advances them once per frame. runAction adds an action
 * to the list and starts it on a view. update steps every action and removes those that report
 * done. associateWithTarget registers a listener so that, when the view is about to be removed,
 * all actions are dropped and the Director unregisters this manager.
 */
package com.allatra.platformapi.action;

import com.allatra.director.Director;
import com.allatra.platformapi.drawingapi.BaseView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionManager {

    private int _id;
    /**
     * Actions are stepped in the order they were added.
     */
    private List<Action> _actions;

    public ActionManager(int id) {
        _actions = new ArrayList<Action>();
        _id = id;
    }

    public final int getId() {
        return _id;
    }

    public final Action getActionByTag(int tag) {
        // INVALID_TAG is never matched, so untagged actions can't be found by tag. If several
        // actions share a tag, the first one added is returned.
        if (tag != Action.INVALID_TAG) {
            for (Action action : _actions) {
                if (action.getTag() == tag) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * A JSON error is printed and no action is run; neither is one of an unlisted type.
     */
    public final void runAction(JSONObject actionJson, BaseView target) {
        try {
            Action action = ActionFactory.create(actionJson, target);
            if (action != null) {
                // A null result from the factory means the type was not listed, and nothing is
                // queued.
                runAction(action, target);
            }
        } catch (JSONException e) {
            // TODO: Add logger
            e.printStackTrace();
        }
    }

    public final void runAction(Action action, BaseView target) {
        // The action is added to the list before it is started on the target.
        _actions.add(action);
        action.start(target);
    }

    public final void removeAllActions() {
        _actions.clear();
    }

    public final void associateWithTarget(BaseView target) {
        final ActionManager manager = this;
        BaseView.RemoveViewListener onRemove = new BaseView.RemoveViewListener() {
            @Override
            public void onWillRemove(BaseView view) {
                // Clears the list and unregisters the manager, so the removed view stops receiving
                // updates.
                removeAllActions();
                Director.getInstance().unregisterActionManager(manager);
            }
        };
        target.addOnWillRemoveListener(onRemove);
    }

    public final void update(float dt) {
        // Finished actions are collected and removed only after the loop, because removing from an
        // ArrayList inside a for-each loop throws ConcurrentModificationException.
        List<Action> toRemove = new ArrayList<Action>();

        for (Action action : _actions) {
            action.step(dt);
            // Done is checked right after each step. A Cyclic always reports false, so it is never
            // removed here.
            if (action.isDone()) {
                toRemove.add(action);
            }
        }

        _actions.removeAll(toRemove);
    }

}
