/*
 * Parses a binary vector format once, in the constructor, into a size and a list of Shape records.
 * The read loop builds one Path until an F or S command turns it into a shape and starts a fresh
 * one, so path commands after the last F or S are dropped. Renderer makes one Paint per shape up
 * front and applies the optional ColorReplacer once. Its draw scales the natural size to the
 * requested one and draws the shapes in file order, so later shapes paint over earlier ones.
 */
package com.allatra.platformapi.drawingapi;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A vector image read from a ".bin" file: its natural size and a list of filled or stroked paths.
 *
 * The file is big-endian (as DataInputStream reads it): int width, int height, then commands up to
 * the end of the file, each a one-byte letter followed by its operands:
 * 'M' x y (move to), 'L' x y (line to), 'Q' x1 y1 x y (quadratic curve to),
 * 'C' x1 y1 x2 y2 x y (cubic curve to), 'Z' (close the sub-path), all coordinates floats;
 * 'F' color (fill the path so far with an ARGB int), 'S' color width (stroke the path so far with
 * an ARGB int and a float width). F and S end the current path; the next command starts a new one.
 */
final class CommandBatch implements ImageResource {

    /**
     * One drawing step; its path is not touched again, because the parser starts a new Path after
     * each shape.
     */
    private static final class Shape {
        final Path path;
        final int color;
        /** 0 for a filled shape. */
        final float strokeWidth;
        final boolean fill;

        Shape(Path path, int color, float strokeWidth, boolean fill) {
            this.path = path;
            this.color = color;
            this.strokeWidth = strokeWidth;
            this.fill = fill;
        }
    }

    private final int width;
    private final int height;
    private final ArrayList<Shape> shapes = new ArrayList<Shape>();

    /**
     * Reads and closes the stream. A damaged file is logged and keeps the shapes read before the
     * damage.
     */
    CommandBatch(InputStream stream) {
        // These stay 0 if even the header cannot be read, and draw then draws nothing.
        int w = 0;
        int h = 0;
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        try {
            w = in.readInt();
            h = in.readInt();
            Path path = new Path();
            int command;
            // read returns -1 only at the real end of the file. A command whose operands are cut
            // short makes readFloat or readInt throw EOFException, which is caught below.
            while ((command = in.read()) != -1) {
                switch (command) {
                    case 'M':
                        path.moveTo(in.readFloat(), in.readFloat());
                        break;
                    case 'L':
                        path.lineTo(in.readFloat(), in.readFloat());
                        break;
                    case 'Q':
                        // Java evaluates arguments left to right, so the operands are read in file
                        // order: x1, y1, x, y.
                        path.quadTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
                        break;
                    case 'C':
                        path.cubicTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
                        break;
                    case 'Z':
                        path.close();
                        break;
                    case 'F':
                        shapes.add(new Shape(path, in.readInt(), 0, true));
                        path = new Path();
                        break;
                    case 'S':
                        shapes.add(new Shape(path, in.readInt(), in.readFloat(), false));
                        path = new Path();
                        break;
                    default:
                        // An unknown letter stops parsing, and the shapes already added are kept.
                        throw new IOException("Unknown command " + command);
                }
            }
        } catch (IOException e) {
            // Because of this catch, the content of the file never makes the constructor fail;
            // only the File constructor's FileNotFoundException escapes.
            Log.e("Allatra", "Damaged vector image: " + e);
        } finally {
            try {
                // Closing the DataInputStream also closes the wrapped streams, including the
                // caller's.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The final fields are assigned once, outside the try, from locals that a failed read
        // leaves at their last values.
        width = w;
        height = h;
    }

    CommandBatch(File file) throws FileNotFoundException {
        this(new FileInputStream(file));
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * colorReplacer may be null, in which case the file's colors are used.
     */
    Renderer createRenderer(ColorReplacer colorReplacer) {
        return new Renderer(colorReplacer);
    }

    /**
     * Draws the batch with its colors replaced once, when the renderer is made.
     */
    final class Renderer {
        /**
         * The array is sized from shapes, which change only in the constructor, so the two line up
         * index for index.
         */
        private final Paint[] paints = new Paint[shapes.size()];

        Renderer(ColorReplacer colorReplacer) {
            for (int i = 0; i < paints.length; i++) {
                Shape shape = shapes.get(i);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(colorReplacer == null ? shape.color : colorReplacer.getReplacedColor(shape.color));
                paint.setStyle(shape.fill ? Paint.Style.FILL : Paint.Style.STROKE);
                // For a fill this is 0, which FILL ignores; for S it is the file's width in image
                // units, and it scales with the path.
                paint.setStrokeWidth(shape.strokeWidth);
                paints[i] = paint;
            }
        }

        /**
         * Stretches the image's natural size over w by h.
         */
        void draw(Canvas canvas, int w, int h) {
            // This guards the division below, since a 0 in the header would make the scale
            // infinite.
            if (width == 0 || height == 0) {
                return;
            }
            canvas.save();
            // For example, a 100x50 image drawn at 200x200 scales by 2 and 4, so it is stretched
            // rather than letterboxed, and stroke widths stretch too.
            canvas.scale((float) w / width, (float) h / height);
            for (int i = 0; i < paints.length; i++) {
                canvas.drawPath(shapes.get(i).path, paints[i]);
            }
            // restore undoes the scale, leaving the caller's canvas as it was.
            canvas.restore();
        }
    }
}
