/*
 * Each call builds a new, started Volley queue, so sharing depends on callers creating it once.
 */
package ch.beekeeper.sdk.core.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Creates the Volley request queue that all Backend requests share.
 */
public class RequestQueueFactory {

    public static RequestQueue create(Context context) {
        return Volley.newRequestQueue(context);
    }
}
