/*
 * Joins Volley's success and error callbacks into one listener type.
 */
package ch.beekeeper.sdk.core.network;

import com.android.volley.Response;

public interface IRequestListener<T> extends Response.ErrorListener, Response.Listener<T> {
}
