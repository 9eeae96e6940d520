/*
 * Dagger binding that provides BeekeeperConfigUI by calling its no-argument constructor,
 * registered under the class's full name and its members key.
 */
package ch.beekeeper.sdk.ui.config;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BeekeeperConfigUI$$InjectAdapter extends Binding<BeekeeperConfigUI> implements Provider<BeekeeperConfigUI> {

    public BeekeeperConfigUI$$InjectAdapter() {
        super("ch.beekeeper.sdk.ui.config.BeekeeperConfigUI", "members/" + "ch.beekeeper.sdk.ui.config.BeekeeperConfigUI", true, BeekeeperConfigUI.class);
    }

    @Override
    public BeekeeperConfigUI get() {
        return new BeekeeperConfigUI();
    }
}
