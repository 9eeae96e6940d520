// Stand-in for FeedProvider of libs-for-android "feeds" (no registry serves it):
// only its static cursor helpers, written from their callers.
package com.google.android.feeds;

import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;

public final class FeedProvider {

    private FeedProvider() {}

    /** Returns the cursor with the given extras as its {@link Cursor#getExtras()}. */
    public static Cursor feedCursor(Cursor cursor, Bundle extras) {
        return new ExtrasCursor(cursor, extras);
    }

    /**
     * Returns the cursor with extras that tell of the error: {@link FeedExtras#EXTRA_ERROR} and,
     * when given, {@link FeedExtras#EXTRA_SOLUTION}.
     */
    public static Cursor errorCursor(Cursor cursor, Bundle extras, Throwable error, Intent solution) {
        extras.putString(FeedExtras.EXTRA_ERROR, String.valueOf(error));
        if (solution != null) {
            extras.putParcelable(FeedExtras.EXTRA_SOLUTION, solution);
        }
        return feedCursor(cursor, extras);
    }

    private static class ExtrasCursor extends CursorWrapper {
        private final Bundle mExtras;

        ExtrasCursor(Cursor cursor, Bundle extras) {
            super(cursor);
            mExtras = extras;
        }

        @Override
        public Bundle getExtras() {
            return mExtras;
        }
    }
}
