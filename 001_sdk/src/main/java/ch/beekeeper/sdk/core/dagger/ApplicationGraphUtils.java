package ch.beekeeper.sdk.core.dagger;

import android.app.Activity;
import android.app.Service;

import ch.beekeeper.sdk.core.application.BeekeeperCoreApplication;

import dagger.ObjectGraph;

/**
 * Static helpers that run injection through the application-level Dagger object graph held by the
 * hosting application.
 */
public class ApplicationGraphUtils
{
    /**
     * Build the activity object graph
     *
     * @param activity        the activity
     * @param containingGraph an object which is used to specify activity level in the object graph.
     */
    public static void buildActivityGraph(Activity activity, Object containingGraph)
    {
        if (activity == null)
            throw new IllegalArgumentException("Parameter activity is not allowed to be null.");

        // The cast assumes the application is a BeekeeperCoreApplication; any other application
        // class throws ClassCastException here.
        BeekeeperCoreApplication app = (BeekeeperCoreApplication) activity.getApplication();
        ObjectGraph graph = app.getApplicationGraph();

        // With no containingGraph the activity is injected from the application graph alone.
        // Otherwise plus() builds a child graph with the given module, used only for this
        // injection.
        if (containingGraph == null)
            graph.inject(activity);
        else
            graph.plus(containingGraph).inject(activity);
    }

    /**
     * Injects the given object
     *
     * @param activity the activity
     * @param inject   the object to inject
     */
    public static void inject(Activity activity, Object inject)
    {
        inject((BeekeeperCoreApplication) activity.getApplication(), inject);
    }

    /**
     * Injects the given object
     *
     * @param service the service
     * @param inject  the object to inject
     */
    public static void inject(Service service, Object inject)
    {
        inject((BeekeeperCoreApplication) service.getApplication(), inject);
    }

    /**
     * Injects the given object
     *
     * @param app    the application
     * @param inject the object to inject
     */
    public static void inject(BeekeeperCoreApplication app, Object inject)
    {
        // A null application makes injection a silent no-op, not an error.
        if (app != null)
            app.inject(inject);
    }
}
