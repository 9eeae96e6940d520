/*
 * Bridges Volley callbacks to the event bus. Each success or failure is posted as an
 * EventRequestFinished tagged with the request type given at construction, so subscribers can
 * filter by type.
 */
package ch.beekeeper.sdk.core.network;

import ch.beekeeper.sdk.core.bus.IBusSystem;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;

import com.android.volley.VolleyError;

public class GenericRequestListener<T> implements IRequestListener<T> {

    private IBusSystem bus;

    private final RequestType type;

    public GenericRequestListener(IBusSystem bus, RequestType type) {
        this.bus = bus;
        this.type = type;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Errors and responses go through the same event class, which is built from either the
        // error or the response.
        bus.post(new EventRequestFinished<T>(error, type));
    }

    @Override
    public void onResponse(T response) {
        bus.post(new EventRequestFinished<T>(response, type));
    }
}
