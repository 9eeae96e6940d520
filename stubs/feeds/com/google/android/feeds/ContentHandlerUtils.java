// Stand-in for ContentHandlerUtils of libs-for-android "feeds" (no registry serves it):
// only getUncompressedInputStream, written from its callers.
package com.google.android.feeds;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public final class ContentHandlerUtils {

    private ContentHandlerUtils() {}

    /** The body of the connection, unpacked when its Content-Encoding is gzip or deflate. */
    public static InputStream getUncompressedInputStream(URLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        String encoding = connection.getContentEncoding();
        if ("gzip".equalsIgnoreCase(encoding)) {
            return new GZIPInputStream(in);
        }
        if ("deflate".equalsIgnoreCase(encoding)) {
            return new InflaterInputStream(in);
        }
        return in;
    }
}
