/*
 * Gson ignores the transient file field, so only url comes from the response; setFile attaches the
 * local source afterwards.
 */
package ch.beekeeper.sdk.core.model;

import java.io.File;

/**
 * An uploaded photo as the server answers it ({"url": ...}), with the local file it came from.
 */
public class Photo {

    private String url;
    private transient File file;

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
