/*
 * Lets the Dagger object graph create and fill a BeekeeperStream without reflection. attach looks
 * up the bindings for the two injected fields and for the base class's members, and
 * getDependencies reports them to the graph. get and injectMembers then read from those bindings.
 * attach must run before get or injectMembers, because the three binding fields stay null until
 * then.
 */
package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.network.Backend;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for interface-less injection.
 */
public final class BeekeeperStream$$InjectAdapter extends Binding<BeekeeperStream> implements Provider<BeekeeperStream>, MembersInjector<BeekeeperStream> {
    private Binding<BeekeeperConfig> beekeeperConfig;
    private Binding<Backend> backend;
    private Binding<BeekeeperStreamBase> supertype;

    public BeekeeperStream$$InjectAdapter() {
        // The first key is used for providing instances and the second for members injection;
        // false means a new instance is built on every get.
        super("ch.beekeeper.sdk.ui.fragments.BeekeeperStream", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperStream", false, BeekeeperStream.class);
    }

    @Override
    public void attach(final Linker linker) {
        beekeeperConfig = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", BeekeeperStream.class, getClass().getClassLoader());
        backend = (Binding<Backend>) linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", BeekeeperStream.class, getClass().getClassLoader());
        // The "members/" key asks only for field injection of BeekeeperStreamBase, not for a way
        // to construct one.
        supertype = (Binding<BeekeeperStreamBase>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperStreamBase", BeekeeperStream.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(beekeeperConfig);
        injectMembersBindings.add(backend);
        injectMembersBindings.add(supertype);
    }

    @Override
    public BeekeeperStream get() {
        BeekeeperStream result = new BeekeeperStream();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final BeekeeperStream object) {
        object.beekeeperConfig = beekeeperConfig.get();
        object.backend = backend.get();
        // The base class's fields are set after this class's own fields.
        supertype.injectMembers(object);
    }

}
