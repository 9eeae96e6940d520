/*
 * Wraps one ActionInterval and plays it faster or slower by scaling the elapsed time handed to its
 * step. Completion, start and stop are delegated to the inner action, so the wrapper keeps no
 * timing state of its own beyond the factor, which setSpeed can change while it runs.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speed action
 */
public class Speed extends Action
{
    protected ActionInterval _innerAction = null;
    protected float _speed;

    //--------------------------------------------------isDone------------------------------------------------
    @Override
    public boolean isDone()
    {
        // Finished exactly when the inner action is; _innerAction must be set through create or
        // init first.
        return _innerAction.isDone();
    }

    //-----------------------------------------------------setterGetter--------------------------------------------------
    public final void setSpeed(float speed)
    {
        _speed = speed;
    }

    public final float getSpeed()
    {
        return _speed;
    }

    //-----------------------------------------------------init--------------------------------------------------------
    protected final void init(ActionInterval action, float speed)
    {
        _innerAction = action;
        _speed = speed;
    }

    //-----------------------------------------------------start-------------------------------------------------
    @Override
    public void start(BaseView view)
    {
        super.start(view);
        _innerAction.start(view);
    }

    //-------------------------------------------------------stop--------------------------------------------------------
    @Override
    public void stop()
    {
        _innerAction.stop();
        super.stop();
    }

    //------------------------------------------------------step----------------------------------------------------------
    @Override
    public void step(float dt)
    {
        // A speed of 2 turns a 16 ms frame into 32 ms of inner progress, so a 1 s action ends
        // after 0.5 s; a speed of 0 freezes it.
        _innerAction.step(_speed * dt);
    }

    //--------------------------------------------------create---------------------------------------------------
    public static Speed create(ActionInterval action, float speed)
    {
        Speed ret = new Speed();
        ret.init(action, speed);
        return ret;
    }

    //---------------------------------------------------deserialize---------------------------------------------------
    public static Speed deserialize(BaseView view, JSONObject def) throws JSONException
    {
        JSONObject innerActionDef = def.getJSONObject("innerAction");
        ActionInterval innerAction = (ActionInterval) ActionFactory.create(innerActionDef, view);
        float speed = (float) def.getDouble("speed");
        // Both speed and tag are required keys; getDouble and getInt throw JSONException when
        // either is absent, before the null check on the inner action.
        int tag = def.getInt("tag");
        if (innerAction == null) return null;

        Speed ret = Speed.create(innerAction, speed);
        ret.setTag(tag);

        return ret;
    }
}
