/*
 * Wraps an Otto Bus so that subscribers always receive events on the main thread, while register
 * and unregister run on the caller's thread.
 */
package ch.beekeeper.sdk.core.bus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Otto bus that delivers every event on the main thread: a post from another thread (e.g. a
 * network thread) is handed to the main looper first.
 */
public class BusSystemMainThread implements IBusSystem {

    /**
     * ANY turns off Otto's own thread check; this class does the thread routing in post instead.
     */
    private final Bus bus = new Bus(ThreadEnforcer.ANY);
    private final Handler mainHandler;

    public BusSystemMainThread(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void post(final Object event) {
        // A thread without a looper gets null here, so it takes the handler path too.
        if (Looper.myLooper() == mainHandler.getLooper()) {
            bus.post(event);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bus.post(event);
                }
            });
        }
    }

    @Override
    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    @Override
    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }
}
