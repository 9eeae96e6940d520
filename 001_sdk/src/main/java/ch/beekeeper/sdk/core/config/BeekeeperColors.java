/*
 * Keeps the current colour set of the UI: defaults from the constructor, overridden by hex colours
 * from BeekeeperConfig when its main colour is set. update recomputes every field, and it must be
 * called again after the config changes because the getters only read its last result. Text
 * colours over a configured fill are chosen by ColorUtils.isDark, between textLight and textDark.
 */
package ch.beekeeper.sdk.core.config;

import android.graphics.Color;
import android.text.TextUtils;

import ch.beekeeper.sdk.core.utils.ColorUtils;

/**
 * The palette of the screens: the app's colour resources, replaced by the community's colours from
 * the config when it styles itself. Text colours then follow the darkness of what they lie on.
 */
public class BeekeeperColors {

    private final int defaultMain;
    private final int defaultMainText;
    private final int defaultAction;
    private final int defaultBackground;
    private final int defaultBackgroundText;
    private final int textLight;
    private final int textDark;
    private final BeekeeperConfig config;

    private int main;
    private int mainText;
    private int action;
    private int background;
    private int backgroundText;
    private int link;

    public BeekeeperColors(int main, int mainText, int action, int background, int backgroundText, int textLight, int textDark,
                           BeekeeperConfig config) {
        this.defaultMain = main;
        this.defaultMainText = mainText;
        this.defaultAction = action;
        this.defaultBackground = background;
        this.defaultBackgroundText = backgroundText;
        this.textLight = textLight;
        this.textDark = textDark;
        this.config = config;
        // Runs last, because update reads config and the text colours assigned above.
        update();
    }

    /** Re-reads the community's colours, e.g. after the config was loaded. */
    public void update() {
        // All three stay null unless the config names a main colour, so a background or link
        // colour alone is ignored and every field falls back to its default.
        Integer configMain = config.selfStylingAllowed() ? parse(config.getColor()) : null;
        Integer configBackground = config.selfStylingAllowed() ? parse(config.getBackground_color()) : null;
        Integer configLink = config.selfStylingAllowed() ? parse(config.getLink_color()) : null;

        if (configMain != null) {
            main = configMain;
            // For "#336699" the luminance is about 0.125, below 0.179, so mainText and action
            // become textLight.
            mainText = ColorUtils.isDark(main) ? textLight : textDark;
            action = mainText;
        } else {
            main = defaultMain;
            mainText = defaultMainText;
            action = defaultAction;
        }
        if (configBackground != null) {
            background = configBackground;
            backgroundText = ColorUtils.isDark(background) ? textLight : textDark;
        } else {
            background = defaultBackground;
            backgroundText = defaultBackgroundText;
        }
        // With no link colour, "#336699" on white gives a contrast ratio near 6.0, so the main
        // colour itself becomes the link.
        link = configLink != null ? configLink : getMainOnWhite();
    }

    /** "#336699" or "336699"; null when missing or not a colour. */
    private static Integer parse(String color) {
        if (TextUtils.isEmpty(color)) {
            return null;
        }
        try {
            // Bad hex digits or a wrong length throw IllegalArgumentException
            // (NumberFormatException included), which is caught below and returned as null.
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public int getMain() {
        return main;
    }

    public int getMainText() {
        return mainText;
    }

    public int getAction() {
        return action;
    }

    public int getBackground() {
        return background;
    }

    public int getBackgroundText() {
        return backgroundText;
    }

    public int getLink() {
        return link;
    }

    /** The main colour where it is readable on white, otherwise the dark text colour. */
    public int getMainOnWhite() {
        // Yellow "#FFFF00" scores about 1.07 against white, under 3.0, so textDark is returned
        // instead.
        return ColorUtils.enoughContrast(Color.WHITE, main) ? main : textDark;
    }

    public boolean isDarkBackground() {
        return ColorUtils.isDark(background);
    }

    public boolean isDarkMain() {
        return ColorUtils.isDark(main);
    }
}
