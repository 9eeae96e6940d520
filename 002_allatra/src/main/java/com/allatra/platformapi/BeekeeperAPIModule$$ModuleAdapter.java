/*
 * Tells the runtime that BeekeeperAPIModule injects BeekeeperAPI's members and supplies new module
 * instances.
 */
package com.allatra.platformapi;

import dagger.internal.ModuleAdapter;

/**
 * Dagger adapter for BeekeeperAPIModule (the runtime loads a module's adapter by this name). It
 * only lists BeekeeperAPI for members injection; it provides nothing.
 */
public final class BeekeeperAPIModule$$ModuleAdapter extends ModuleAdapter<BeekeeperAPIModule> {
  /**
   * The "members/" key asks only for field injection of BeekeeperAPI, not for construction.
   */
  private static final String[] INJECTS = { "members/com.allatra.platformapi.BeekeeperAPI", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public BeekeeperAPIModule$$ModuleAdapter() {
    // The flags follow the annotation: overrides false, complete false, library true.
    super(BeekeeperAPIModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override
  protected BeekeeperAPIModule newModule() {
    // Each call gives a fresh module, which holds no state.
    return new BeekeeperAPIModule();
  }
}
