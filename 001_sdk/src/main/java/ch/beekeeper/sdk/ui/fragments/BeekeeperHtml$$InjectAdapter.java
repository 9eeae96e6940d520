/*
 * Connects BeekeeperHtml to Dagger's object graph. attach looks up the BeekeeperConfig binding and
 * the members binding of BeekeeperBaseFragment by string key. getDependencies reports both to the
 * linker, and get builds a fragment and fills it through injectMembers. attach must run before get
 * or injectMembers, because both read the fields it sets.
 */
package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

/**
 * A binding that can inject {@code BeekeeperHtml}s.
 */
public final class BeekeeperHtml$$InjectAdapter extends Binding<BeekeeperHtml> implements MembersInjector<BeekeeperHtml>, Provider<BeekeeperHtml> {

    private Binding<BeekeeperConfig> beekeeperConfig;
    private Binding<BeekeeperBaseFragment> supertype;

    /**
     * Creates a binding for {@code BeekeeperHtml}.
     */
    public BeekeeperHtml$$InjectAdapter() {
        // The first key provides the fragment, and the members/ key injects into an existing one.
        // false marks the binding as not a singleton.
        super("ch.beekeeper.sdk.ui.fragments.BeekeeperHtml", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperHtml", false, BeekeeperHtml.class);
    }

    @Override
    public void attach(Linker linker) {
        beekeeperConfig = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", BeekeeperHtml.class, getClass().getClassLoader());
        // The trailing arguments relax the lookup, so the superclass binding is accepted even
        // without injectable members of its own.
        supertype = (Binding<BeekeeperBaseFragment>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperBaseFragment", BeekeeperHtml.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(java.util.Set<Binding<?>> getBindings, java.util.Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(beekeeperConfig);
        injectMembersBindings.add(supertype);
    }

    @Override
    public BeekeeperHtml get() {
        BeekeeperHtml result = new BeekeeperHtml();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BeekeeperHtml object) {
        object.beekeeperConfig = beekeeperConfig.get();
        // Own fields are set first, then the superclass fills the fields declared in
        // BeekeeperBaseFragment.
        supertype.injectMembers(object);
    }

}
