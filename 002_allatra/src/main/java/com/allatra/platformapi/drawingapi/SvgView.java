/*
 * Draws through the renderer it was built with, handing it the canvas and the view's width and
 * height on every draw.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;

/**
 * Shows a vector image (a CommandBatch) stretched over the view's size.
 */
@SuppressLint("ViewConstructor")
class SvgView extends android.view.View {

    private final CommandBatch.Renderer renderer;

    SvgView(Context context, CommandBatch.Renderer renderer) {
        super(context);
        this.renderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The size is read at each draw, so the image always fills the view's current bounds.
        renderer.draw(canvas, getWidth(), getHeight());
    }
}
