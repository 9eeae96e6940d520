/*
 * Builds the top-level drawing node, with its position offset by another view's margins and its
 * id, opacity, background and visibility forced.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
class RootView extends BaseView
{
    private static JSONObject prepareArgs(JSONObject args, android.view.View v) throws JSONException
    {
        // Offset the requested position by the margins of the given view
        ViewGroup.MarginLayoutParams vmlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // Example: args x 10, y 5 with margins left 20, top 8 gives x 30, y 13. v's layout params
        // must be MarginLayoutParams, or the cast throws ClassCastException.
        int x = vmlp.leftMargin, y = vmlp.topMargin;

        // args is changed in place and the same object is returned, so the caller's JSON carries
        // the forced values.
        return args.put("id", 0)
                .put("x", args.getInt("x") + x)
                .put("y", args.getInt("y") + y)
                .put("opacity", 1)
                .put("backgroundColor", 0)
                .put("visibility", true);
    }

    public RootView(DrawingAPI api, android.view.View v, JSONObject args) throws JSONException
    {
        super(api, api.parentViewGroup, prepareArgs(args, v), false);
    }
}
