package ch.beekeeper.sdk.ui.utils;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;

import ch.beekeeper.sdk.ui.R;

/**
 * SRC_ATOP keeps the icon's alpha shape and paints it in one colour. The cast throws if the
 * resource is not a BitmapDrawable. With a colour given, the icon is mutated first, so only the
 * returned drawable is tinted; without one, the filter lands on the resource's shared state and so
 * on every use of the icon.
 */
public class IconFilter {
    public static BitmapDrawable applyFilter(Resources res, int resourceId) {
        BitmapDrawable icon = ((BitmapDrawable) res.getDrawable(resourceId));
        icon.setColorFilter(res.getColor(R.color.beekeeper_default_button), PorterDuff.Mode.SRC_ATOP);
        return icon;
    }

    public static BitmapDrawable applyFilter(Resources res, int resourceId, int color) {
        BitmapDrawable icon = ((BitmapDrawable) res.getDrawable(resourceId).mutate());
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return icon;
    }
}
