/*
 * Gives the pixel size that bitmaps and command batches share as loaded images.
 */
package com.allatra.platformapi.drawingapi;

interface ImageResource {
    int getWidth();
    int getHeight();
}
