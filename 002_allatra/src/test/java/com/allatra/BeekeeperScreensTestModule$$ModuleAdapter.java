package com.allatra;

import dagger.internal.ModuleAdapter;

/** Dagger 1.2.0 adapter for BeekeeperScreensTestModule, written like the checked-in ones (no bindings). */
public final class BeekeeperScreensTestModule$$ModuleAdapter extends ModuleAdapter<BeekeeperScreensTestModule> {
    private static final String[] INJECTS = { "members/com.allatra.BeekeeperScreensTest" };

    public BeekeeperScreensTestModule$$ModuleAdapter() {
        super(BeekeeperScreensTestModule.class, INJECTS, new Class<?>[0], false, new Class<?>[0], false, true);
    }
}
