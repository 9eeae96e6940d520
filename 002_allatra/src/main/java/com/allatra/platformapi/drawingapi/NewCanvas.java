/*
 * Keeps a list of parsed Command records and draws them in dispatchDraw, after the superclass has
 * drawn itself and its children. modify first forwards args to View. Only when a commands array is
 * present does it rebuild the whole list and invalidate. parse turns each JSON object into either
 * text with a fill paint or a Path with optional fill and stroke paints. The constructor sends
 * args through modify, so creation and later changes follow the same path.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View that draws the shapes listed in "commands", in order, over its background. Each command is
 * an object with a "type":
 * "rect" and "ellipse" fill the box x, y, width, height;
 * "path" runs through "points" [x0, y0, x1, y1, ...];
 * "text" writes "text" with its baseline at x, y in "fontSize" pixels.
 * A shape is filled with "color" and outlined with "border" {width, color}; either may be left out.
 * Text is written in "color" (black if left out). Coordinates are pixels inside the border. A new
 * "commands" array replaces the whole drawing.
 */
@SuppressLint("ViewConstructor")
public class NewCanvas extends View {

    /**
     * A command is text when text is non-null and a path otherwise; fill and stroke may each be
     * null, and a null part is not drawn.
     */
    private static final class Command {
        Path path;
        String text;
        float x, y;
        Paint fill;
        Paint stroke;
    }

    private final ArrayList<Command> mCommands = new ArrayList<Command>();

    public NewCanvas(DrawingAPI api, ViewGroup parent, JSONObject args) throws JSONException {
        super(api, parent, args, true);
        modify(args);
    }

    @Override
    void modify(JSONObject args) throws JSONException {
        super.modify(args);

        if (args.has(DrawingAPI.JSONKey.COMMANDSARRAY)) {
            JSONArray commands = args.getJSONArray(DrawingAPI.JSONKey.COMMANDSARRAY);
            // Clearing first makes the new array replace the old drawing; if one entry fails to
            // parse, the exception leaves only the earlier entries in the list.
            mCommands.clear();
            for (int i = 0; i < commands.length(); i++) {
                mCommands.add(parse(commands.getJSONObject(i)));
            }
            invalidate();
        }
    }

    private static Command parse(JSONObject json) throws JSONException {
        Command command = new Command();
        // getString throws when "type" is missing, so every command must name one.
        String type = json.getString("type");
        if (type.equals("text")) {
            command.text = json.getString(DrawingAPI.JSONKey.TEXT);
            command.x = (float) json.getDouble(DrawingAPI.JSONKey.X);
            command.y = (float) json.getDouble(DrawingAPI.JSONKey.Y);
            // Text uses only this fill paint, which carries both color and size; a border is not
            // read for text.
            command.fill = paint(Paint.Style.FILL, json.optInt(DrawingAPI.JSONKey.COLOR, Color.BLACK));
            command.fill.setTextSize((float) json.getDouble(DrawingAPI.JSONKey.FONTSIZE));
            return command;
        }

        command.path = new Path();
        if (type.equals("rect") || type.equals("ellipse")) {
            float x = (float) json.getDouble(DrawingAPI.JSONKey.X);
            float y = (float) json.getDouble(DrawingAPI.JSONKey.Y);
            // The box runs from x to x plus width and from y to y plus height, for example x 10
            // and width 30 give left 10 and right 40.
            RectF box = new RectF(x, y, x + (float) json.getDouble(DrawingAPI.JSONKey.WIDTH),
                    y + (float) json.getDouble(DrawingAPI.JSONKey.HEIGHT));
            if (type.equals("rect")) {
                command.path.addRect(box, Path.Direction.CW);
            } else {
                command.path.addOval(box, Path.Direction.CW);
            }
        } else if (type.equals("path")) {
            JSONArray points = json.getJSONArray("points");
            // Pairs are read only while both halves exist, so an odd trailing number is ignored.
            // For example, [0,0,10,0,10,10] moves to 0,0 and draws lines to 10,0 and 10,10,
            // leaving the path open.
            for (int i = 0; i + 1 < points.length(); i += 2) {
                float px = (float) points.getDouble(i);
                float py = (float) points.getDouble(i + 1);
                if (i == 0) {
                    command.path.moveTo(px, py);
                } else {
                    command.path.lineTo(px, py);
                }
            }
        } else {
            throw new JSONException("Unknown canvas command: " + type);
        }

        if (json.has(DrawingAPI.JSONKey.COLOR)) {
            command.fill = paint(Paint.Style.FILL, json.getInt(DrawingAPI.JSONKey.COLOR));
        }
        if (json.has(DrawingAPI.JSONKey.BORDER)) {
            JSONObject border = json.getJSONObject(DrawingAPI.JSONKey.BORDER);
            // A border needs both a color and a width, or getInt or getDouble throws.
            command.stroke = paint(Paint.Style.STROKE, border.getInt(DrawingAPI.JSONKey.BORDERCOLOR));
            command.stroke.setStrokeWidth((float) border.getDouble(DrawingAPI.JSONKey.BORDERWIDTH));
        }
        return command;
    }

    private static Paint paint(Paint.Style style, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(style);
        paint.setColor(color);
        return paint;
    }

    /**
     * The shapes go over the background and the children, and inside the border.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        canvas.save();
        // The inset moves the origin past the border, so command coordinates start inside it.
        int inset = border == null ? 0 : border.width;
        canvas.translate(inset, inset);
        // The clip of width by height is relative to the translated origin and keeps shapes off
        // the border.
        canvas.clipRect(0, 0, width, height);
        for (Command command : mCommands) {
            if (command.text != null) {
                canvas.drawText(command.text, command.x, command.y, command.fill);
                continue;
            }
            // The fill is drawn before the stroke, so the outline stays on top.
            if (command.fill != null) {
                canvas.drawPath(command.path, command.fill);
            }
            if (command.stroke != null) {
                canvas.drawPath(command.path, command.stroke);
            }
        }
        // restore undoes both the translate and the clip.
        canvas.restore();
    }
}
