/*
 * Describes BackendTestModule to Dagger's runtime graph: BackendTest's members are the only
 * injection target, and the module has no includes and no bindings.
 */
package ch.beekeeper.sdk.core.network;

import dagger.internal.ModuleAdapter;

/** Dagger 1.2.0 adapter for BackendTestModule, written like the checked-in ones (no bindings). */
public final class BackendTestModule$$ModuleAdapter extends ModuleAdapter<BackendTestModule> {
    private static final String[] INJECTS = { "members/ch.beekeeper.sdk.core.network.BackendTest" };

    public BackendTestModule$$ModuleAdapter() {
        // The arguments are: no static injections, no overrides, no included modules, complete
        // false and library true, matching the @Module annotation.
        super(BackendTestModule.class, INJECTS, new Class<?>[0], false, new Class<?>[0], false, true);
    }
}
