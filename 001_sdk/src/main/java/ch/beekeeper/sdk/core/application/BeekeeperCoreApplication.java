/*
 * Creates the Dagger ObjectGraph once when the Application starts and keeps it for field injection
 * through inject. Subclasses extend getModules, calling super so that BeekeeperCoreModule stays in
 * the graph.
 */
package ch.beekeeper.sdk.core.application;

import android.app.Application;

import ch.beekeeper.sdk.core.dagger.BeekeeperCoreModule;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Application that holds the SDK's Dagger object graph. Subclasses add their modules in
 * getModules().
 */
public class BeekeeperCoreApplication extends Application {

    private static BeekeeperCoreApplication instance;

    private ObjectGraph applicationGraph;

    public static BeekeeperCoreApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the graph is built, so code run while the modules are created can already
        // reach getInstance; before onCreate it returns null.
        instance = this;
        applicationGraph = ObjectGraph.create(getModules().toArray());
    }

    /** The modules of the application graph; the list may be extended by subclasses. */
    public List<Object> getModules() {
        List<Object> modules = new ArrayList<Object>();
        modules.add(new BeekeeperCoreModule(this));
        return modules;
    }

    public ObjectGraph getApplicationGraph() {
        return applicationGraph;
    }

    public void inject(Object object) {
        applicationGraph.inject(object);
    }
}
