/*
 * Draws an EditText with a transparent background and a frame in the current text color, so the
 * frame follows text color changes.
 */
package com.allatra.platformapi.drawingapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Text field of EditText: the platform's underline background is replaced by a one-pixel frame in
 * the text color.
 */
class BorderedEditText extends android.widget.EditText {

    private final Paint borderPaint = new Paint();

    BorderedEditText(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        // STROKE draws only the outline, and the stroke width is left at the Paint default.
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The canvas is shifted by the text's scroll, so the frame is drawn at the scroll offset.
        int left = getScrollX();
        int top = getScrollY();
        borderPaint.setColor(getCurrentTextColor());
        // Right and bottom are one less than the size so the frame stays inside the view, for
        // example 0 to 99 for a width of 100.
        canvas.drawRect(left, top, left + getWidth() - 1, top + getHeight() - 1, borderPaint);
    }
}
