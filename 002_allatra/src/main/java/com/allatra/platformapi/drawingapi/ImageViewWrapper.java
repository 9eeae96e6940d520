/*
 * Holds the single view that shows an ImageResource: an ImageView that stretches a bitmap, or an
 * SvgView that renders a CommandBatch. setResource clears the old state first, and getView returns
 * whichever view exists. clear drops the view and the resource but does not detach the view from
 * its parent.
 */
package com.allatra.platformapi.drawingapi;

import android.content.Context;
import android.widget.ImageView;

class ImageViewWrapper {
    private ImageView image;
    private SvgView svg;
    private ImageResource resource;
    private Context context;

    public ImageViewWrapper(Context context) {
        this.context = context;
    }

    public void setResource(ImageResource resource, ColorReplacer colorReplacer) {
        this.clear();

        this.resource = resource;

        if(resource instanceof  CommandBatch)   {
            svg = new SvgView(this.context, ((CommandBatch)resource).createRenderer(colorReplacer));
        }
        else    {
            image = new ImageView(this.context);
            // FIT_XY stretches the bitmap to whatever size Image assigns, so Image's layout
            // handles aspect ratio.
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setImageBitmap(((ImageResourceLoader.GeneratedBitmap)resource).BITMAP);
        }
    }

    public android.view.View getView()    {
        return image != null ? image : svg;
    }

    public void clear() {
        this.svg = null;
        this.image = null;
        this.resource = null;
    }

    public ImageResource getResource() {
        return resource;
    }

}
