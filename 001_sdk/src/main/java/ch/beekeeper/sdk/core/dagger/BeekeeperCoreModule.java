/*
 * Supplies application-wide singletons to Dagger: the application, the application as Context, a
 * Volley RequestQueue and a main-thread bus. The application passed to the constructor backs the
 * Context, queue and bus. complete = false lets the module depend on bindings from other modules,
 * and library = true allows provides that nothing in the graph uses.
 */
package ch.beekeeper.sdk.core.dagger;

import android.content.Context;

import ch.beekeeper.sdk.core.application.BeekeeperCoreApplication;
import ch.beekeeper.sdk.core.bus.BusSystemMainThread;
import ch.beekeeper.sdk.core.bus.IBusSystem;
import ch.beekeeper.sdk.core.network.RequestQueueFactory;

import com.android.volley.RequestQueue;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module(injects = BeekeeperCoreApplication.class, complete = false, library = true)
public class BeekeeperCoreModule
{
    protected final BeekeeperCoreApplication application;

    public BeekeeperCoreModule(BeekeeperCoreApplication app)
    {
        application = app;
    }

    @Provides
    @Singleton
    public BeekeeperCoreApplication provideApp()
    {
        // Comes from the static accessor, not from the application field set in the constructor.
        return BeekeeperCoreApplication.getInstance();
    }

    @Provides
    @Singleton
    public Context provideContext()
    {
        return application;
    }

    @Provides
    @Singleton
    public RequestQueue provideRequestQueue()
    {
        // Built once from the application context and then shared, because of @Singleton.
        return RequestQueueFactory.create(application);
    }

    @Provides
    @Singleton
    public IBusSystem provideBusSystem()
    {
        return new BusSystemMainThread(application);
    }
}
