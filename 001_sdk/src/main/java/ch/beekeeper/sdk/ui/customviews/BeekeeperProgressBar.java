/*
 * ProgressBar that tints its indeterminate drawable with one color. The color comes from
 * android:tint in the XML attributes or, later, from setTint. Each constructor sets color before
 * calling init, which applies it as an SRC_IN color filter, so the drawable's shape keeps the new
 * color.
 */
package ch.beekeeper.sdk.ui.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import ch.beekeeper.sdk.ui.R;

public class BeekeeperProgressBar extends ProgressBar {

    private int color;

    public BeekeeperProgressBar(Context context) {
        super(context);
        // Without attributes, color is -1, as for a layout without a tint, until setTint is called.
        color = -1;
        init();
    }

    public BeekeeperProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        getColor(context, attrs);
        init();
    }

    public BeekeeperProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getColor(context, attrs);
        init();
    }

    public void init() {
        // Runs on every color change; it recolors the existing drawable instead of replacing it.
        getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void getColor(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BeekeeperProgressBar, 0, 0);
        try {
            // Without the attribute the value is -1, the same as the attribute-less constructor
            // uses.
            color = a.getColor(R.styleable.BeekeeperProgressBar_android_tint, -1);
        } finally {
            // Recycled in finally, so the TypedArray is returned even if reading the color throws.
            a.recycle();
        }
    }

    /**
     * The new tint is applied at once through init.
     */
    public void setTint(int tint) {
        this.color = tint;
        init();
    }
}
