package com.allatra.platformapi;

import ch.beekeeper.sdk.ui.dagger.BeekeeperUiModule;

/**
 * Lets BeekeeperAPI be injected from a graph added to the SDK's application graph
 * (BeekeeperAPI.prepare).
 */
@dagger.Module(injects = BeekeeperAPI.class, addsTo = BeekeeperUiModule.class, complete = false, library = true)
public class BeekeeperAPIModule {
}
