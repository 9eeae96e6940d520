// Stand-in for the bitmap content handler of Google's libs-for-android (com.google.android.imageloader),
// which no registry serves: written from the app's call (new BitmapContentHandler()).
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;

/** Decodes a connection's content into a Bitmap. */
public class BitmapContentHandler extends ContentHandler {
    @Override
    public Bitmap getContent(URLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Not an image: " + connection.getURL());
            }
            return bitmap;
        } finally {
            in.close();
        }
    }
}
