/*
 * Connects BeekeeperLandingScreen to Dagger's object graph. attach resolves three bindings by key:
 * a Provider of BeekeeperSignUp, the BeekeeperConfig, and the BeekeeperBaseFragment members
 * binding. getDependencies hands all three to the linker for validation. get creates the screen
 * and delegates to injectMembers, which assigns both fields and then runs the superclass
 * injection. attach has to come first, because the later methods dereference the bindings it
 * stores.
 */
package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

/**
 * A binding that can inject {@code BeekeeperLandingScreen}s.
 */
public final class BeekeeperLandingScreen$$InjectAdapter extends Binding<BeekeeperLandingScreen> implements MembersInjector<BeekeeperLandingScreen>, Provider<BeekeeperLandingScreen> {

    private Binding<Provider<BeekeeperSignUp>> beekeeperSignUpProvider;
    private Binding<BeekeeperConfig> beekeeperConfig;
    private Binding<BeekeeperBaseFragment> supertype;

    /**
     * Creates a binding for {@code BeekeeperLandingScreen}.
     */
    public BeekeeperLandingScreen$$InjectAdapter() {
        super("ch.beekeeper.sdk.ui.fragments.BeekeeperLandingScreen", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperLandingScreen", false, BeekeeperLandingScreen.class);
    }

    @Override
    public void attach(Linker linker) {
        // The key asks for a Provider, so the screen receives a factory and can obtain sign-up
        // fragments on demand instead of one instance fixed at injection.
        beekeeperSignUpProvider = (Binding<Provider<BeekeeperSignUp>>) linker.requestBinding("javax.inject.Provider<ch.beekeeper.sdk.ui.fragments.BeekeeperSignUp>", BeekeeperLandingScreen.class, getClass().getClassLoader());
        beekeeperConfig = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", BeekeeperLandingScreen.class, getClass().getClassLoader());
        supertype = (Binding<BeekeeperBaseFragment>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperBaseFragment", BeekeeperLandingScreen.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(java.util.Set<Binding<?>> getBindings, java.util.Set<Binding<?>> injectMembersBindings) {
        // All three are members dependencies, since the fields are set on an existing object
        // rather than passed to a constructor.
        injectMembersBindings.add(beekeeperSignUpProvider);
        injectMembersBindings.add(beekeeperConfig);
        injectMembersBindings.add(supertype);
    }

    @Override
    public BeekeeperLandingScreen get() {
        BeekeeperLandingScreen result = new BeekeeperLandingScreen();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BeekeeperLandingScreen object) {
        // get() on this binding yields the Provider itself, not a BeekeeperSignUp.
        object.beekeeperSignUpProvider = beekeeperSignUpProvider.get();
        object.beekeeperConfig = beekeeperConfig.get();
        // Superclass fields are injected after this class's own fields.
        supertype.injectMembers(object);
    }

}
