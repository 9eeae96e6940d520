/*
 * Runs two Finite actions side by side over one shared duration, the longer of the two. init pads
 * the shorter child with a Sequence ending in a Nop of the difference, so both children have equal
 * length and each update passes the same normalized time to both. start and stop forward to both
 * children. Longer lists are folded pairwise into nested Spawns.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs two actions in parallel
 */
public class Spawn extends ActionInterval
{
    protected Finite _one;
    protected Finite _two;

    //-----------------------------------------------------------init--------------------------------------------------
    protected void init(Finite action1, Finite action2)
    {
        float d1 = action1.getDuration();
        float d2 = action2.getDuration();

        super.init(Math.max(d1, d2));

        _one = action1;
        _two = action2;

        // Example: durations 2 and 0.5 turn the second child into Sequence(action2, Nop(1.5)), so
        // it finishes its own work at time 0.25 and then idles; equal durations need no padding.
        if (d1 > d2)
        {
            _two = Sequence.create(action2, Nop.create(d1 - d2));
        }
        else if (d1 < d2)
        {
            _one = Sequence.create(action1, Nop.create(d2 - d1));
        }
    }

    //-----------------------------------------------------start----------------------------------------------------------
    @Override
    public void start(BaseView view)
    {
        super.start(view);
        _one.start(view);
        _two.start(view);
    }

    //-----------------------------------------------------stop-----------------------------------------------------------
    @Override
    public void stop()
    {
        super.stop();
        _one.stop();
        _two.stop();
    }

    //------------------------------------------------------update--------------------------------------------------------
    @Override
    public void update(float time)
    {
        if (_one != null)
        {
            _one.update(time);
        }

        if (_two != null)
        {
            _two.update(time);
        }
    }

    //-----------------------------------------------------------create-----------------------------------------------
    public static Spawn create(Finite action1, Finite action2)
    {
        Spawn ret = new Spawn();
        ret.init(action1, action2);
        return ret;
    }

    /**
     * Folds left, so [a, b, c] becomes Spawn(Spawn(a, b), c); a single element is returned
     * unchanged and an empty array throws.
     */
    public static Finite create(Finite[] actions)
    {
        Finite prev = actions[0];
        for (int i = 1; i < actions.length; i++)
        {
            prev = create(prev, actions[i]);
        }
        return prev;
    }

    //-----------------------------------------------------deserialize-----------------------------------------------
    public static Finite deserialize(BaseView view, JSONObject def) throws JSONException
    {
        JSONArray innerActionDefs = def.getJSONArray("innerActions");
        Finite[] innerActions = new Finite[innerActionDefs.length()];
        for (int i = 0; i < innerActionDefs.length(); i++)
        {
            JSONObject innerActionDef = innerActionDefs.getJSONObject(i);
            Finite innerAction = (Finite) ActionFactory.create(innerActionDef, view);
            // Any inner action that ActionFactory cannot build makes the result null.
            if (innerAction == null) return null;
            innerActions[i] = innerAction;
        }

        return Spawn.create(innerActions);
    }
}
