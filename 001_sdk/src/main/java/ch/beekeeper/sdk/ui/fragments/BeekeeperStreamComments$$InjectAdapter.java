/*
 * Dagger binding that creates BeekeeperStreamComments and fills its injected members. attach must
 * run first: it asks the Linker for the Backend binding and for the members binding of
 * BeekeeperBaseFragment, and getDependencies reports both. get builds the fragment with its
 * no-argument constructor and then runs injectMembers, which sets backend and then lets the
 * supertype binding inject the inherited fields.
 */
package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.network.Backend;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class used by Dagger to inject the dependencies of BeekeeperStreamComments and its supertypes.
 */
public final class BeekeeperStreamComments$$InjectAdapter extends Binding<BeekeeperStreamComments> implements Provider<BeekeeperStreamComments>, MembersInjector<BeekeeperStreamComments> {
    private Binding<Backend> backend;
    private Binding<BeekeeperBaseFragment> supertype;

    public BeekeeperStreamComments$$InjectAdapter() {
        // The first key provides instances and the second injects members; false means the binding
        // is not a singleton, so each get builds a new fragment.
        super("ch.beekeeper.sdk.ui.fragments.BeekeeperStreamComments", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperStreamComments", false, BeekeeperStreamComments.class);
    }

    @Override
    public void attach(Linker linker) {
        backend = (Binding<Backend>) linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", BeekeeperStreamComments.class, getClass().getClassLoader());
        supertype = (Binding<BeekeeperBaseFragment>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperBaseFragment", BeekeeperStreamComments.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(backend);
        injectMembersBindings.add(supertype);
    }

    @Override
    public BeekeeperStreamComments get() {
        BeekeeperStreamComments result = new BeekeeperStreamComments();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BeekeeperStreamComments object) {
        // The field is assigned directly, so backend must stay visible to this same-package
        // adapter and must not be made private.
        object.backend = backend.get();
        supertype.injectMembers(object);
    }

}
