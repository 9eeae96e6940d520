/*
 * Extends the core application's Dagger module list with a BeekeeperUiModule bound to this
 * application.
 */
package ch.beekeeper.sdk.ui.dagger;

import ch.beekeeper.sdk.core.application.BeekeeperCoreApplication;

import java.util.List;

public class BeekeeperUiApplication extends BeekeeperCoreApplication {

	@Override
	public List<Object> getModules() {
		List<Object> modules = super.getModules();
		modules.add(new BeekeeperUiModule(this));
		return modules;
	}
}
