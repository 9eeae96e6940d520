/*
 * Carries the outcome of one request over the bus. Since generics are erased, every instance
 * reaches the same subscribers, which must filter on getType.
 */
package ch.beekeeper.sdk.core.network.event;

import ch.beekeeper.sdk.core.network.RequestType;

import com.android.volley.VolleyError;

/**
 * Result of one Backend request: either the parsed response or the error, tagged with the type of
 * request that finished.
 */
public class EventRequestFinished<T> {

    private final T response;
    private final VolleyError error;
    private final RequestType type;

    public EventRequestFinished(T response, RequestType type) {
        this.response = response;
        this.error = null;
        this.type = type;
    }

    public EventRequestFinished(VolleyError error, RequestType type) {
        this.response = null;
        this.error = error;
        this.type = type;
    }

    public RequestType getType() {
        return type;
    }

    /**
     * Success depends only on error being null, so a successful event can still carry a null
     * response, for example from an empty body.
     */
    public boolean isSuccess() {
        return error == null;
    }

    public T getResponse() {
        return response;
    }

    public VolleyError getError() {
        return error;
    }
}
