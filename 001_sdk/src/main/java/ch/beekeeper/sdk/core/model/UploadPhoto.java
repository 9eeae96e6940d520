/*
 * Pairs a picked picture's preview bitmap, content Uri and local file, all fixed at construction,
 * with the server url, which stays null until setUrl is called after the upload.
 */
package ch.beekeeper.sdk.core.model;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

/**
 * A picture picked for a new post: its thumbnail, source and local copy, and the url once uploaded.
 */
public class UploadPhoto {

    private final Bitmap bitmap;
    private final Uri uri;
    private final File file;
    private String url;

    public UploadPhoto(Bitmap bitmap, Uri uri, File file) {
        this.bitmap = bitmap;
        this.uri = uri;
        this.file = file;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Uri getUri() {
        return uri;
    }

    public File getFile() {
        return file;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
