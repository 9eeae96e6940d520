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

public final class BeekeeperStreamByLabel$$InjectAdapter
        extends Binding<BeekeeperStreamByLabel>
        implements Provider<BeekeeperStreamByLabel>, MembersInjector<BeekeeperStreamByLabel> {
    private Binding<Backend> backend;
    private Binding<BeekeeperBaseFragment> supertype;

    public BeekeeperStreamByLabel$$InjectAdapter() {
        // The arguments are the provider key, the members-injection key and false for not a
        // singleton.
        super("ch.beekeeper.sdk.ui.fragments.BeekeeperStreamByLabel", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperStreamByLabel", false, BeekeeperStreamByLabel.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        backend = (Binding<Backend>) linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", BeekeeperStreamByLabel.class, getClass().getClassLoader());
        // This binding is requested by members key so the inherited @Inject fields of
        // BeekeeperBaseFragment are filled too.
        supertype = (Binding<BeekeeperBaseFragment>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperBaseFragment", BeekeeperStreamByLabel.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings are members-only; the no-arg constructor needs no dependencies.
        injectMembersBindings.add(backend);
        injectMembersBindings.add(supertype);
    }

    @Override
    public BeekeeperStreamByLabel get() {
        BeekeeperStreamByLabel result = new BeekeeperStreamByLabel();
        // get() follows the same path as injectMembers after plain construction.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BeekeeperStreamByLabel object) {
        object.backend = backend.get();
        // This class's own field is set first, then the superclass fields.
        supertype.injectMembers(object);
    }

}
