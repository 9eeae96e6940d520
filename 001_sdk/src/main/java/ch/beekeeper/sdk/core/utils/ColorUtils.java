/*
 * Derives each colour's relative luminance from linearised sRGB channels; isDark compares it with
 * a threshold, and enoughContrast compares two of them by ratio.
 */
package ch.beekeeper.sdk.core.utils;

import android.graphics.Color;

/**
 * Colour contrast after WCAG 2.0 (relative luminance, contrast ratio).
 */
public class ColorUtils {

    /** Ratio that WCAG asks for large text and graphical objects. */
    private static final double MIN_CONTRAST = 3.0;

    /** Luminance at which black and white text have the same contrast. */
    private static final double DARK_LIMIT = 0.179;

    /** True when the two colours differ enough to draw one on the other. */
    public static boolean enoughContrast(int color1, int color2) {
        double l1 = luminance(color1);
        double l2 = luminance(color2);
        // Putting the brighter colour on top keeps the ratio at 1 or more: white on black gives
        // 1.05 / 0.05 = 21, and white on pure red gives 1.05 / 0.2626 ≈ 4.0.
        double ratio = (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
        return ratio >= MIN_CONTRAST;
    }

    /** True when white text reads better on the colour than black text. */
    public static boolean isDark(int color) {
        // Mid grey 128,128,128 has a luminance of about 0.216, so it is not dark.
        return luminance(color) < DARK_LIMIT;
    }

    private static double luminance(int color) {
        return 0.2126 * channel(Color.red(color)) + 0.7152 * channel(Color.green(color)) + 0.0722 * channel(Color.blue(color));
    }

    private static double channel(int value) {
        double c = value / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
