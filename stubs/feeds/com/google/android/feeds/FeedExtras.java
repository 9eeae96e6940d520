// Stand-in for the FeedExtras interface of libs-for-android "feeds" (no registry serves it):
// the names of the extras that FeedProvider puts into a feed cursor's Bundle.
package com.google.android.feeds;

public interface FeedExtras {

    /** String: the error that kept the feed from being loaded (absent when it loaded). */
    String EXTRA_ERROR = "com.google.android.feeds.extra.ERROR";

    /** Intent: what the user can do about the error (absent when there is none). */
    String EXTRA_SOLUTION = "com.google.android.feeds.extra.SOLUTION";
}
