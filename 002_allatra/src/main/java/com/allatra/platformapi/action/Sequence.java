/*
 * Chains two Finite actions so the first plays over the opening share of the total duration and
 * the second over the rest. init stores both children and sums their durations. start turns the
 * first child's duration into the split fraction _split. update maps the sequence's normalized
 * time onto whichever child owns it, finishing and stopping the previous child before starting the
 * next. Longer chains are built by folding pairs left to right, and deserialize builds the child
 * list from JSON through ActionFactory.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs actions sequentially, one after another.
 */
public class Sequence extends ActionInterval
{

    /**
     * Holds exactly two children: index 0 runs first and index 1 second. _last holds the index of
     * the child currently started, or -1 before the first update.
     */
    protected Finite _actions[] = new Finite[2];
    protected float _split;
    protected int _last;

    //----------------------------------------------------init-----------------------------------------------------------
    protected final void init(Finite actionOne, Finite actionTwo)
    {
        super.init(actionOne.getDuration() + actionTwo.getDuration());

        _actions[0] = actionOne;
        _actions[1] = actionTwo;
    }

    //-----------------------------------------------------start---------------------------------------------------------
    @Override
    public void start(BaseView view)
    {
        super.start(view);

        if (_duration == 0)
        {
            _split = 0;
        }
        else
        {
            // Fraction of the normalized time owned by the first child; durations 1 and 3 give 1 /
            // 4 = 0.25.
            _split = _actions[0].getDuration() / _duration;
        }

        _last = -1;
    }

    //-------------------------------------------------------stop--------------------------------------------------------
    @Override
    public void stop()
    {
        this._actions[0].stop();
        this._actions[1].stop();
        super.stop();
    }

    //------------------------------------------------------update-------------------------------------------------------
    @Override
    public void update(float time)
    {
        int found;
        float new_t;

        // Rescales time to the owning child's own 0..1 range. With _split 0.25 and time 0.5, the
        // second child gets (0.5 - 0.25) / 0.75 = 1/3. A split of 1 (second child of zero length)
        // or 0 (first child of zero length) would divide by zero, so those cases use 1.
        if (time >= _split)
        {
            found = 1;
            if (_split == 1)
            {
                new_t = 1;
            }
            else
            {
                new_t = (time - _split) / (1 - _split);
            }
        }
        else
        {
            found = 0;
            if (_split != 0)
            {
                new_t = time / _split;
            }
            else
            {
                new_t = 1;
            }
        }

        // If the very first update already lands in the second child's share, the first child
        // never ran, so it is played to its end in one step and its final state is applied before
        // the second starts.
        if (_last == -1 && found == 1)
        {
            _actions[0].start(_target);
            _actions[0].update(1.0f);
            _actions[0].stop();
        }

        //Last action found and it is done.
        if (_last != found)
        {
            // On a switch the outgoing child is forced to time 1 before stopping, so it ends at
            // its final state even if the last frame skipped past it.
            if (_last != -1)
            {
                _actions[this._last].update(1.0f);
                _actions[this._last].stop();
            }

            _actions[found].start(_target);
        }

        _actions[found].update(new_t);
        _last = found;
    }

    //--------------------------------------------------------reverse----------------------------------------------------
    @Override
    public Finite reverse()
    {
        // Reversal swaps the order as well as reversing each child.
        return Sequence.create(this._actions[1].reverse(), this._actions[0].reverse());
    }

    //------------------------------------------------------create-------------------------------------------------------
    public static Sequence create(Finite actionOne, Finite actionTwo)
    {
        Sequence seq = new Sequence();
        seq.init(actionOne, actionTwo);
        return seq;
    }

    /**
     * Folds left: [a, b, c] becomes Sequence(Sequence(a, b), c). A one-element array returns that
     * element itself, and an empty array throws on actions[0].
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
            // A single child that ActionFactory cannot build makes the whole sequence null.
            if (innerAction == null) return null;
            innerActions[i] = innerAction;
        }

        return Sequence.create(innerActions);
    }
}
