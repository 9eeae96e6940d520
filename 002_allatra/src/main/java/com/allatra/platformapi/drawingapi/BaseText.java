/*
 * Shared base for text views that keep a native TextView and apply the text-related keys of a JSON
 * modify request on top of the generic view keys: size, border offset, font, horizontal and
 * vertical alignment, colour, and a request to report the current state back. Child-view indexing
 * is shifted by one, so the first native child is hidden from the drawing-API child operations.
 * deserialize converts a percentage font size into an absolute one using the view height.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allatra.platformapi.JavaBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for Text
 */
public abstract class BaseText extends View
{
    protected TextView mTextView;
    protected int horizontalAlign = Gravity.NO_GRAVITY;
    protected int verticalAlign = Gravity.NO_GRAVITY;

    /**
     * Passes true to the parent so its constructor never calls modify; modify dereferences
     * mTextView, so mTextView must be assigned before modify runs. skipModify itself is not read
     * here.
     */
    protected BaseText(DrawingAPI api, ViewGroup parent, JSONObject args, boolean skipModify) throws JSONException
    {
        super(api, parent, args, true);
    }

    public BaseText(DrawingAPI api, ViewGroup parent, JSONObject args) throws JSONException
    {
        this(api, parent, args, false);
    }

    //--------------------- modify --------------------------------------------------
    @SuppressLint("DefaultLocale")
    @Override
    public void modify(final JSONObject args) throws JSONException
    {
        super.modify(args);
        if (args.has("width") || args.has("height"))
        {
            Utils.setSize(mTextView, width, height);
        }

        // A border change moves the text view inside the border width through repositionChild.
        if (args.has("border"))
        {
            repositionChild(mTextView, 0, 0);
        }

        if (args.has("fontFamily"))
        {
            String arg = args.getString("fontFamily");
            String locase = arg.toLowerCase();
            Typeface newFont;
            // The four generic family names go to Typeface.create; any other name is loaded from a
            // .ttf asset, falling back to plain sans when the asset cannot be loaded.
            if (locase.equals("sans") || locase.equals("serif") || locase.equals("sans-serif") || locase.equals("monospace"))
            {
                newFont = Typeface.create(locase, Typeface.NORMAL);
            }
            else
            {
                try
                {
                    newFont = Typeface.createFromAsset(getParentView().getContext().getAssets(), "cloudapp/staticResources/common/fonts/" + arg + ".ttf");
                }
                catch (RuntimeException e)
                {
                    Log.e("Allatra", "Cannot find the font " + arg);
                    newFont = Typeface.create("sans", Typeface.NORMAL);
                }
            }
            mTextView.setTypeface(newFont, Typeface.NORMAL);
        }

        if (args.has("textAlign"))
        {
            String arg = args.getString("textAlign");
            // justify maps to left alignment; an unknown value keeps the previous horizontal
            // alignment, but gravity is still reapplied.
            if (arg.equals("center"))
            {
                horizontalAlign = Gravity.CENTER_HORIZONTAL;
            }
            else if (arg.equals("left") || arg.equals("justify"))
            {
                horizontalAlign = Gravity.LEFT;
            }
            else if (arg.equals("right"))
            {
                horizontalAlign = Gravity.RIGHT;
            }
            updateGravity();
        }

        if (args.has("verticalTextAlign"))
        {
            String arg = args.getString("verticalTextAlign");
            if (arg.equals("middle"))
            {
                verticalAlign = Gravity.CENTER_VERTICAL;
            }
            else if (arg.equals("top"))
            {
                verticalAlign = Gravity.TOP;
            }
            else if (arg.equals("bottom"))
            {
                verticalAlign = Gravity.BOTTOM;
            }
            mTextView.setGravity(horizontalAlign | verticalAlign);
        }

        if (args.has("color"))
        {
            mTextView.setTextColor(args.getInt("color"));
        }

        if (args.has("getCurrentStateCallback"))
        {
            // Posting runs the report on the UI thread after work already queued, so the state it
            // reads reflects changes queued before it. The callback id from the request is added
            // to the state, which is then sent as a DRAWING_CALLBACK message.
            mTextView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        JSONObject curState = getCurrentState();
                        curState.put("callback", args.getInt("getCurrentStateCallback"));
                        // report the current text state back through the API handler
                        mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, curState));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    //--------------------- getCurrentState --------------------------------------------------
    abstract JSONObject getCurrentState();

    //--------------------- updateGravity --------------------------------------------------
    protected void updateGravity()
    {
        mTextView.setGravity(horizontalAlign | verticalAlign);
    }

    //--------------------- getChildViewAt -----------------------------------------------------------------------------
    @Override
    protected View getChildViewAt(int index)
    {
        // The three child helpers add 1 to indices and subtract 1 from the count, so index 0 of
        // the underlying layout is skipped.
        return super.getChildViewAt(index + 1);
    }

    protected int getChildViewCount()
    {
        return super.getChildViewCount() - 1;
    }

    protected void addChildView(View v, int index)
    {
        super.addChildView(v, index + 1);
    }

    static void deserialize(JSONObject def, BaseView view) throws JSONException
    {
        View.deserialize(def, view);
        // fontSize arrives as a percentage of height: 50 with height 40 becomes 20. A fontSize
        // without a height key throws JSONException.
        if (def.has("fontSize"))
            def.put("fontSize", def.getDouble("fontSize") / 100. * def.getInt("height"));
    }
}
