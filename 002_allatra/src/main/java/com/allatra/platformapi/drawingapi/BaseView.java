/*
 * Base FrameLayout for the drawing API: it applies JSON modify requests for id, size, background,
 * visibility, opacity and a rounded border, and draws the background, children and border itself.
 * The border adds its width on every side, so the native size from getNativeWidth and
 * getNativeHeight exceeds the logical width and height, and children are offset by the border
 * through repositionChild. Position is cached in _x and _y. Removal notifies the listeners on this
 * view and then on its children before the view is detached.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all Views
 */

public abstract class BaseView extends FrameLayout
{
    protected final DrawingAPI mAPI;
    /**
     * Logical content size, excluding the border.
     */
    protected int width, height;
    protected float opacity;
    protected float pivotXPercent, pivotYPercent;
    protected boolean visibility;
    protected Paint bgPaint;

    protected Border border;
    /**
     * Keeps the last border JSON so that a later size change can rebuild the border at the new
     * size.
     */
    private JSONObject borderArgs;

    /**
     * Each listener runs once: onRemove clears the list after notifying.
     */
    private ArrayList<RemoveViewListener> _onRemoveViewListeners = new ArrayList<RemoveViewListener>();

    protected float _x = 0;
    protected float _y = 0;

    public interface RemoveViewListener
    {
        public void onWillRemove(BaseView view);
    }

    protected class Border
    {
        public final Path path;
        public final Path clipPath;
        public final int width;
        public Paint paint;

        Border(int width, int color, float[] radii, int viewW, int viewH, boolean shouldClip)
        {
            this.width = width;
            // A zero-width border is drawn as a 1-pixel stroke, and correction pulls its path in
            // by one pixel so that the stroke stays inside the view.
            int correction = 0;
            if (this.width == 0)
            {
                correction = 1;
            }

            path = new Path();
            float middle = width / 2.f;
            // The stroke is centred on the middle of the border band. Width 4 and viewW 100 give
            // middle 2 and a rect from 2 to 106; a 4-pixel stroke then covers 0..4 and 104..108,
            // the full native width of 108.
            RectF pathRect = new RectF(correction + middle,
                    correction + middle,
                    viewW + width + middle - correction,
                    viewH + width + middle - correction);
            path.addRoundRect(pathRect, radii, Path.Direction.CW);

            // The clip path follows the inner edge of the band, from width to width + viewW, with
            // each corner radius reduced by the border width and floored at 0.
            float[] innerRadii = new float[radii.length];
            for (int i = 0; i < innerRadii.length; ++i)
            {
                innerRadii[i] = Math.max(radii[i] - width, 0.f);
            }

            if (shouldClip)
            {
                clipPath = new Path();

                clipPath.addRoundRect(new RectF(width + correction,
                        width + correction,
                        width + viewW - correction,
                        width + viewH - correction),
                        innerRadii, Path.Direction.CW);
            } else
            {
                clipPath = null;
            }

            paint = new Paint();
            paint.setColor(color);
            if (width == 0)
                paint.setStrokeWidth(1.f);
            else
                paint.setStrokeWidth(width);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
        }
    }

    protected BaseView(DrawingAPI api, ViewGroup parent, JSONObject args, boolean skipModify) throws JSONException
    {
        // The view is added to parent before modify runs; skipModify defers modify to the
        // subclass.
        super(api.parentViewGroup.getContext());
        mAPI = api;
        parent.addView(this);
        if (!skipModify)
        {
            modify(args);
        }
    }

    //-----------------------------------------------------modify--------------------------------------------------------
    @SuppressLint("NewApi")
    void modify(final JSONObject args) throws JSONException
    {
        if (args.has("id"))
        {
            int id = args.getInt("id");
            setId(id);
        }

        boolean sizeOrBorder = false;

        if (args.has("width"))
        {
            width = args.getInt("width");
            sizeOrBorder = true;
        }

        if (args.has("height"))
        {
            height = args.getInt("height");
            sizeOrBorder = true;
        }

        if (args.has("backgroundColor"))
        {
            // The background is painted by dispatchDraw inside the border clip, so the native
            // background is set to transparent.
            bgPaint = new Paint();
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(args.getInt("backgroundColor"));
            setBackgroundColor(Color.TRANSPARENT);
        }

        boolean visibilityOrOpacity = false;

        if (args.has("visibility"))
        {
            visibilityOrOpacity = true;
            visibility = args.getBoolean("visibility");
        }

        if (args.has("opacity"))
        {
            visibilityOrOpacity = true;
            opacity = (float) args.getDouble("opacity");
        }

        // Both fields are applied together, so a request carrying only one of them uses the stored
        // value of the other; the fields start as false and 0. Before Honeycomb there is no alpha,
        // so the view is shown only when it is visible and its opacity is above 0.5.
        if (visibilityOrOpacity)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                setAlpha(opacity);
                setVisibility(visibility ? VISIBLE : INVISIBLE);
            } else
            {
                setVisibility(visibility && opacity > 0.5f ? VISIBLE : INVISIBLE);
            }
        }

        // A new size without "border" rebuilds the border last passed, to fit the new size.
        if (args.has("border") || sizeOrBorder && this.border != null)
        {
            sizeOrBorder = true;
            // A border rebuilt only because of a size change reuses borderArgs; an empty border
            // object removes the border.
            JSONObject border = args.has("border") ? args.getJSONObject("border") : borderArgs;
            borderArgs = border;
            if (border.length() > 0)
            {
                JSONArray radius = border.getJSONArray("radius");
                float[] radii = new float[radius.length()];
                for (int i = 0; i < radii.length; ++i) radii[i] = radius.getInt(i);
                // The border captures the width and height already updated above. It is rebuilt
                // when "border", the width or the height is passed again. shouldClip defaults to
                // true.
                this.border = new Border(border.getInt("width"), border.getInt("color"), radii, width, height, border.optBoolean("shouldClip", true));
            }
            else
            {
                this.border = null;
            }

            // update all children
            int childN = getChildViewCount();
            // Children keep their logical x and y; only their margins change to follow the new
            // border width.
            for (int i = 0; i < childN; ++i)
            {
                View child = getChildViewAt(i);
                repositionChild(child, child.x, child.y);
            }
        }

        // The native size includes the border on both sides.
        if (sizeOrBorder)
        {
            Utils.setSize(this, getNativeWidth(), getNativeHeight());
        }

        invalidate();
    }

    //-----------------------------------------------------onDraw--------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    //-----------------------------------------------------dispatchDraw--------------------------------------------------------
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        canvas.save();
        // Background and children are drawn under the inner clip, and the canvas is restored
        // before the border, so the border stroke itself is not clipped.
        if (border != null && border.clipPath != null)
        {
            canvas.clipPath(border.clipPath);
        }

        int w = getNativeWidth();
        int h = getNativeHeight();
        // TODO: add gradient option
        if (bgPaint != null) canvas.drawRect(0, 0, w, h, bgPaint);
        super.dispatchDraw(canvas);
        canvas.restore();
        if (border != null)
        {
            // A zero-width border draws its 1-pixel outline in the background colour, and only
            // when a background is set.
            if (border.width > 0)
            {
                canvas.drawPath(border.path, border.paint);
            }
            else
            {
                if (bgPaint != null)
                {
                    border.paint.setColor(bgPaint.getColor());
                    canvas.drawPath(border.path, border.paint);
                }
            }
        }
    }

    protected final void repositionChild(android.view.View child, int x, int y)
    {
        // Margins are the logical position plus the border width: border 4 and x 10 give
        // leftMargin 14. The child must already have FrameLayout layout params.
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int borderWidth = border == null ? 0 : border.width;
        lp.leftMargin = borderWidth + x;
        lp.topMargin = borderWidth + y;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        child.setLayoutParams(lp);
    }

    //----------------------------------------getterSetter----------------------------------------
    @Override
    public float getX(){ return _x; }

    /**
     * getX and getY return the values last passed to setX and setY, or 0, rather than values
     * derived from the layout.
     */
    @Override
    public float getY(){ return _y; }

    @Override
    public void setX(float x)
    {
        _x = x;
        super.setX(x);
    }

    @Override
    public void setY(float y)
    {
        _y = y;
        super.setY(y);
    }

    //---------------------------------------- children management ----------------------------------------
    protected View getChildViewAt(int index)
    {
        return (View) getChildAt(index);
    }

    protected int getChildViewCount()
    {
        return getChildCount();
    }

    protected void addChildView(View v, int index)
    {
        super.addView(v, index);
    }

    //----------------------------------------addOnRemoveViewListener----------------------------------------
    public void addOnWillRemoveListener(RemoveViewListener listener)
    {
        this._onRemoveViewListeners.add(listener);
    }

    //------------------------------------------onRemove------------------------------------------
    private void onRemove()
    {
        // Listeners of this view run and are cleared before the children are walked, and every
        // child is cast to BaseView.
        for(RemoveViewListener listener : _onRemoveViewListeners)
        {
            listener.onWillRemove(this);
        }

        _onRemoveViewListeners.clear();

        for (int i=0; i<getChildViewCount(); i++)
        {
            ((BaseView)getChildViewAt(i)).onRemove();
        }
    }

    //----------------------------------------------------remove-----------------------------------------------
    void remove()
    {
        ViewGroup parent = (ViewGroup) getParent();
        // A view without a parent is already detached, so no listeners run.
        if (parent != null)
        {
            onRemove();
            parent.removeView(this);
        }
    }

    //-----------------------------------------------------getNativeWidth--------------------------------------------------------
    public int getNativeWidth()
    {
        // Example: width 100 with a 4-pixel border gives 108.
        return border == null ? width : width + border.width * 2;
    }

    //----------------------------------------------------getNativeHeight-----------------------------------------------
    public int getNativeHeight()
    {
        return border == null ? height : height + border.width * 2;
    }
}
