// Stand-in for the image loader of Google's libs-for-android (com.google.android.imageloader), which no
// registry serves: only what the app calls (the constructor and DEFAULT_CACHE_SIZE), written from the callers.
package com.google.android.imageloader;

import android.os.Handler;

import java.net.ContentHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Loads images from URLs with at most taskLimit loads at a time, decoding them with bitmapHandler
 * (prefetchHandler for prefetches) and keeping up to cacheSize bytes of bitmaps in memory.
 */
public class ImageLoader {
    /** Default size of the in-memory bitmap cache, in bytes. */
    public static final long DEFAULT_CACHE_SIZE = 4L * 1024 * 1024;

    private final int mTaskLimit;
    private final URLStreamHandlerFactory mStreamFactory;
    private final ContentHandler mBitmapHandler;
    private final ContentHandler mPrefetchHandler;
    private final long mCacheSize;
    private final Handler mHandler;

    /**
     * @param streamFactory opens the URLs' streams; null for the platform's
     * @param handler where results are posted; null for the main thread
     */
    public ImageLoader(int taskLimit, URLStreamHandlerFactory streamFactory, ContentHandler bitmapHandler,
            ContentHandler prefetchHandler, long cacheSize, Handler handler) {
        if (taskLimit < 1) {
            throw new IllegalArgumentException("Task limit must be positive");
        }
        if (cacheSize < 1) {
            throw new IllegalArgumentException("Cache size must be positive");
        }
        mTaskLimit = taskLimit;
        mStreamFactory = streamFactory;
        mBitmapHandler = bitmapHandler;
        mPrefetchHandler = prefetchHandler;
        mCacheSize = cacheSize;
        mHandler = handler;
    }
}
