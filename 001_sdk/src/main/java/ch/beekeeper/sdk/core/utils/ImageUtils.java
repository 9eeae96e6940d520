/*
 * Bitmap helpers that return a new bitmap. The only exception is centerCrop, which returns its
 * input when a target size is not positive. renderBlur copies the pixels into an int array and
 * runs the private blur twice, once along rows and once along columns, before writing a fresh
 * ARGB_8888 bitmap. centerCrop and roundCorners draw the source onto a new canvas. decodeUri opens
 * the uri twice: once to read the image size, once to decode at a power-of-two sample size.
 */
package ch.beekeeper.sdk.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Static bitmap operations: blur, crop, round corners, decode at a size */
public class ImageUtils {

    /** Box blur with the given radius in pixels, one horizontal and one vertical pass. */
    public static Bitmap renderBlur(Context context, Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] pass = new int[pixels.length];
        // Horizontal pass: each of the height rows starts at line * width, its pixels are 1 apart,
        // and the results go into pass.
        blur(pixels, pass, width, height, radius, 1, width);
        // Vertical pass reads pass and writes back into pixels: each of the width columns starts
        // at its x index and steps down by width.
        blur(pass, pixels, height, width, radius, width, 1);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /** Averages each line of length count (step apart) over [i-radius, i+radius]; lines are lineStep apart. */
    private static void blur(int[] in, int[] out, int count, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < count; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clamped to the line, so fewer pixels are averaged at the edges;
                // e.g. radius 2, count 10, i 0 gives k 0..2 and n 3. For a radius of 0 or more the
                // window always holds i, so n is at least 1.
                for (int k = Math.max(0, i - radius); k <= Math.min(count - 1, i + radius); k++) {
                    int p = in[start + k * step];
                    // The unsigned shift keeps alpha in 0..255; the other channels are masked
                    // after a signed shift.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                out[start + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }

    /** Scales the bitmap to cover width x height and cuts out the middle; unchanged if a size is 0. */
    public static Bitmap centerCrop(Bitmap bitmap, int width, int height) {
        if (width <= 0 || height <= 0) {
            return bitmap;
        }
        // The larger ratio makes the scaled image cover both sides; e.g. 200x100 into 50x50 gives
        // scale max(0.25, 0.5) = 0.5, a 100x50 image, shifted by (50 - 100) / 2 = -25 in x so the
        // middle 50 columns remain.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(cropped).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return cropped;
    }

    /** The bitmap with corners of the given radius cut round (transparent outside). */
    public static Bitmap roundCorners(Bitmap bitmap, float radius) {
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The CLAMP shader fills the round rect with the bitmap at its own coordinates; pixels
        // outside the rect stay transparent in the new bitmap.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return rounded;
    }

    /** Decodes the image at uri, sampled down as far as it stays at least width x height. */
    public static Bitmap decodeUri(Context context, Uri uri, int width, int height) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled in; no pixels are decoded.
        bounds.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        int sample = 1;
        // Doubles the sample while the next halving still meets both sizes; e.g. 4000x3000 for
        // 800x600: 2000x1500 and 1000x750 fit, 500 < 800 stops, so sample 4 decodes about
        // 1000x750.
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
