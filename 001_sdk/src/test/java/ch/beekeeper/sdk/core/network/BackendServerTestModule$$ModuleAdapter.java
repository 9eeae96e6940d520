/*
 * Lets Dagger's runtime find BackendServerTestModule under its $$ModuleAdapter name and declares
 * members injection for BackendServerTest.
 */
package ch.beekeeper.sdk.core.network;

import dagger.internal.ModuleAdapter;

/** Dagger 1.2.0 adapter for BackendServerTestModule, written like the checked-in ones (no bindings). */
public final class BackendServerTestModule$$ModuleAdapter extends ModuleAdapter<BackendServerTestModule> {
    private static final String[] INJECTS = { "members/ch.beekeeper.sdk.core.network.BackendServerTest" };

    public BackendServerTestModule$$ModuleAdapter() {
        // Matches the annotation: no overrides or includes, not complete, library.
        super(BackendServerTestModule.class, INJECTS, new Class<?>[0], false, new Class<?>[0], false, true);
    }
}
