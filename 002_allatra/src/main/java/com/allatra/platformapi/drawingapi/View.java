/*
 * Base positioned element of the drawing API. deserialize converts the percentages in a JSON
 * description into pixels relative to the parent view. modify then applies position, z-order and
 * rotation, with the base class handling the rest. Position and z-order changes go through the
 * nearest BaseView ancestor, which repositions or reinserts this view.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class View extends BaseView {

  protected int x, y, zIndex;

  View(DrawingAPI api, ViewGroup parent, JSONObject args) throws JSONException {
    this(api, parent, args, false);
  }

  /**
   * Always reports the event as handled, whatever the children return.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent ev) {
    super.dispatchTouchEvent(ev);
    return true;
  }

  /**
   * Converts percentages into parent pixels in place. With a parent of 800x600, a width of 25
   * becomes 200 and a y of 50 becomes 300. The border width is a percentage of the parent height,
   * so 1 becomes 6.0.
   */
  static void deserialize(JSONObject args, BaseView parent) throws JSONException {
    args.put("width", (int) (args.getInt("width") / 100f * parent.width));
    args.put("height", (int) (args.getInt("height") / 100f * parent.height));

    args.put("x", (int) (args.getInt("x") / 100f * parent.width));
    args.put("y", (int) (args.getInt("y") / 100f * parent.height));

    if (args.has("border")) {
      JSONObject border = args.getJSONObject("border");
      if (border.length() > 0) {
        border.put("width", border.getInt("width") / 100f * parent.height);
        JSONArray radii = border.getJSONArray("radius");
        for (int i = 0; i < radii.length(); i++) {
          float f = radii.getInt(i) / 100f;
          // Uses the width and height already converted to pixels, so radii at even positions are
          // percentages of this view's own width and odd ones of its height. A radius of 10 on a
          // 200-px-wide view becomes 20.
          radii.put(i, args.getInt(i % 2 == 0 ? "width" : "height") * f);
        }
      }
    }
  }

  @Override void modify(JSONObject args) throws JSONException {
    super.modify(args);

    boolean coords = false;

    if (args.has("x")) {
      x = args.getInt("x");
      coords = true;
    }
    if (args.has("y")) {
      y = args.getInt("y");
      coords = true;
    }

    // A border change alone also repositions the view, because the offset depends on the border
    // width.
    if (coords || args.has("border")) {
      int x = this.x;
      int y = this.y;

      // Moves the view up and left by the border width: x = 100 with a 4-px border places it at
      // 96.
      if (this.border != null) {
        x -= this.border.width;
        y -= this.border.width;
      }

      BaseView parent = getParentView();
      if (parent != null) {
        // _x and _y are stored only when a BaseView ancestor exists to reposition the view.
        _x = x;
        _y = y;
        parent.repositionChild(this, x, y);
      }
    }

    if (args.has("zIndex")) {
      int z = args.getInt("zIndex");
      setZIndex(z);
    }

    if (args.has("rotation")) {
      JSONArray rotation = args.getJSONArray("rotation");
      // rotation holds [angle in radians, pivot x %, pivot y %]. For example, [π/2, 50, 50] turns
      // the view 90 degrees about its centre.
      setPivotX((float) rotation.getDouble(1) * getNativeWidth() / 100);
      setPivotY((float) rotation.getDouble(2) * getNativeHeight() / 100);
      // note: pivot values have to be set before setting rotation!

      setRotation((float) Math.toDegrees(rotation.getDouble(0)));
    }

  }

  protected View(DrawingAPI api, ViewGroup parent, JSONObject args, boolean skipModify)
      throws JSONException {
    super(api, parent, args, true);
    if (!skipModify) {
      modify(args);
    }
  }

  /**
   * Removes the view and reinserts it before the first sibling whose zIndex is larger, so views
   * with equal zIndex keep insertion order. For sibling z values [0, 1, 1, 3] and z = 1, the view
   * goes to position 3.
   */
  protected void setZIndex(int z) {
    zIndex = z;
    BaseView parent = getParentView();
    if (parent != null) {
      ((ViewGroup) getParent()).removeView(this);
      int myPlace = -1;
      do {
        myPlace++;
      } while (myPlace < parent.getChildViewCount()
          && parent.getChildViewAt(myPlace).zIndex <= zIndex);
      parent.addChildView(this, myPlace);
    }
  }

  /**
   * Walks up past parents that are not a BaseView and returns null if none is found.
   */
  protected BaseView getParentView() {
    ViewParent parent = getParent();
    while (parent != null && !(parent instanceof BaseView))
      parent = parent.getParent();

    return (BaseView) parent;
  }

  /**
   * Goes through modify so the size handling in the base class applies; a JSONException is only
   * printed.
   */
  public void setSize(int w, int h) {
    try {
      JSONObject args = new JSONObject();
      args.put("width", w);
      args.put("height", h);

      modify(args);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Converts a percentage of the parent view's width into pixels, so 25 with a parent width of 800
   * gives 200.
   */
  public int convertToPixelWidth(float percentWidth) {
    return (int) (getParentView().width * percentWidth / 100f);
  }

  public int convertToPixelHeight(float percentHeight) {
    return (int) (getParentView().height * percentHeight / 100f);
  }
}
