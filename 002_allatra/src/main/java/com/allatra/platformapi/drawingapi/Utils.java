/*
 * Sets a view's layout width and height in pixels and requests a new layout, logging the size when
 * logging is INFO or VERBOSE.
 */
package com.allatra.platformapi.drawingapi;

import android.util.Log;
import android.view.ViewGroup;

public class Utils {
  static void setSize(android.view.View v, int w, int h) {
    if (DrawingAPI.LOGGING == DrawingAPI.LOG.INFO
        || DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE) {
      Log.i("Set size: ", "Width: " + w + ", height: " + h);
    }
    // The view must already have layout params, since their fields are written directly.
    ViewGroup.LayoutParams lp = v.getLayoutParams();
    lp.width = w;
    lp.height = h;
    v.requestLayout();
  }
}
