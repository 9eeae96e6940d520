package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.network.Backend;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This class is used at runtime by Dagger to inject fields annotated
 * with @Inject. It contains a Binding for each injected field and method
 * in this class, and there are methods to inject a target object from the
 * bindings.
 */

public final class BeekeeperStreamSettings$$InjectAdapter
        extends Binding<BeekeeperStreamSettings>
        implements Provider<BeekeeperStreamSettings>, MembersInjector<BeekeeperStreamSettings> {
    private Binding<Backend> backend;
    private Binding<BeekeeperBaseFragment> supertype;

    public BeekeeperStreamSettings$$InjectAdapter() {
        super("ch.beekeeper.sdk.ui.fragments.BeekeeperStreamSettings", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperStreamSettings", false, BeekeeperStreamSettings.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        backend = (Binding<Backend>) linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", BeekeeperStreamSettings.class, getClass().getClassLoader());
        supertype = (Binding<BeekeeperBaseFragment>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperBaseFragment", BeekeeperStreamSettings.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(backend);
        injectMembersBindings.add(supertype);
    }

    @Override
    public BeekeeperStreamSettings get() {
        BeekeeperStreamSettings result = new BeekeeperStreamSettings();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BeekeeperStreamSettings object) {
        object.backend = backend.get();
        supertype.injectMembers(object);
    }

}
