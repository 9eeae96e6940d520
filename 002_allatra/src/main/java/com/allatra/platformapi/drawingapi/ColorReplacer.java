/*
 * Holds a color-to-color map: getReplacedColor returns the mapped color when one exists, and
 * otherwise the color it was given.
 */
package com.allatra.platformapi.drawingapi;

import android.util.Log;
import android.util.SparseArray;

class ColorReplacer {

    private final SparseArray<Integer> colorDictionary = new SparseArray<>();

    public Integer getReplacedColor(Integer color) {
        if (colorDictionary == null) {
            return color;
        }
        // Keys are int, so a null color cannot be looked up; a missing key yields null.
        Integer replacement = colorDictionary.get(color, null);
        if (replacement == null) {
            return color;
        }
        if(DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE) {
            Log.i("Allatra", "Replacing color " + color + " with " + replacement);
        }
        return replacement;
    }

    public void replaceColor(Integer colorToReplace, Integer replacementColor) {
        // A null replacement deletes the mapping, so that color is drawn as given again.
        if (replacementColor == null) {
            colorDictionary.remove(colorToReplace);
        }
        else {
            colorDictionary.put(colorToReplace, replacementColor);
        }
    }
}
