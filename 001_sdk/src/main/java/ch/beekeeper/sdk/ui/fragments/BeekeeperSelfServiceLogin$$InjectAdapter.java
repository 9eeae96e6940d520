/*
 * Lets Dagger create a BeekeeperSelfServiceLogin fragment and fill its injected fields. The linker
 * calls attach first, which looks up one binding per field plus a members binding for
 * BeekeeperBaseFragment. getDependencies then reports all of these bindings. After that, get or
 * injectMembers copies each binding's value into the fragment and passes the object to the parent
 * binding.
 */
package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.BeekeeperUrl;
import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;
import ch.beekeeper.sdk.core.utils.SystemUtils;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides BeekeeperSelfServiceLogin and injects its members.
 */
public final class BeekeeperSelfServiceLogin$$InjectAdapter extends Binding<BeekeeperSelfServiceLogin>
        implements Provider<BeekeeperSelfServiceLogin>, MembersInjector<BeekeeperSelfServiceLogin> {
    /**
     * These stay null until attach runs, so get and injectMembers work only after linking.
     */
    private Binding<BeekeeperConfig> beekeeperConfig;
    private Binding<BeekeeperConfigUI> beekeeperConfigUI;
    private Binding<SystemUtils> systemUtils;
    private Binding<Backend> backend;
    private Binding<BeekeeperPreferences> preferences;
    private Binding<BeekeeperUrl> beekeeperUrl;
    private Binding<BeekeeperBaseFragment> supertype;

    public BeekeeperSelfServiceLogin$$InjectAdapter() {
        // Registers the plain class name as the provide key and the members/ name as the injection
        // key; the false flag marks the binding as not a singleton.
        super("ch.beekeeper.sdk.ui.fragments.BeekeeperSelfServiceLogin", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperSelfServiceLogin", false, BeekeeperSelfServiceLogin.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified type name, and the fragment class is passed as the
        // requester.
        beekeeperConfig = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", BeekeeperSelfServiceLogin.class, getClass().getClassLoader());
        beekeeperConfigUI = (Binding<BeekeeperConfigUI>) linker.requestBinding("ch.beekeeper.sdk.ui.config.BeekeeperConfigUI", BeekeeperSelfServiceLogin.class, getClass().getClassLoader());
        systemUtils = (Binding<SystemUtils>) linker.requestBinding("ch.beekeeper.sdk.core.utils.SystemUtils", BeekeeperSelfServiceLogin.class, getClass().getClassLoader());
        backend = (Binding<Backend>) linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", BeekeeperSelfServiceLogin.class, getClass().getClassLoader());
        preferences = (Binding<BeekeeperPreferences>) linker.requestBinding("ch.beekeeper.sdk.core.preferences.BeekeeperPreferences", BeekeeperSelfServiceLogin.class, getClass().getClassLoader());
        beekeeperUrl = (Binding<BeekeeperUrl>) linker.requestBinding("ch.beekeeper.sdk.core.network.BeekeeperUrl", BeekeeperSelfServiceLogin.class, getClass().getClassLoader());
        // This binding is requested by its members key with the extra flags false and true, so the
        // parent class does not need injectable fields of its own.
        supertype = (Binding<BeekeeperBaseFragment>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperBaseFragment", BeekeeperSelfServiceLogin.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seven bindings go to the members set and none go to the get set, because the
        // constructor takes no arguments.
        injectMembersBindings.add(beekeeperConfig);
        injectMembersBindings.add(beekeeperConfigUI);
        injectMembersBindings.add(systemUtils);
        injectMembersBindings.add(backend);
        injectMembersBindings.add(preferences);
        injectMembersBindings.add(beekeeperUrl);
        injectMembersBindings.add(supertype);
    }

    @Override
    public BeekeeperSelfServiceLogin get() {
        BeekeeperSelfServiceLogin result = new BeekeeperSelfServiceLogin();
        // The no-argument constructor leaves every injected field null, so this call must fill
        // them before the fragment is returned.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BeekeeperSelfServiceLogin object) {
        object.beekeeperConfig = beekeeperConfig.get();
        object.beekeeperConfigUI = beekeeperConfigUI.get();
        object.systemUtils = systemUtils.get();
        object.backend = backend.get();
        object.preferences = preferences.get();
        object.beekeeperUrl = beekeeperUrl.get();
        // The parent's fields are filled last, on the same object.
        supertype.injectMembers(object);
    }

}
