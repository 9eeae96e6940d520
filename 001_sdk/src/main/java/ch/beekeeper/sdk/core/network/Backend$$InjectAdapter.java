/*
 * Supplies Backend instances for Dagger's object graph using field injection only. attach looks up
 * one binding per injected field by its fully qualified type key, getDependencies reports all of
 * them as member bindings, and injectMembers copies each binding's current value into the matching
 * Backend field. get builds a Backend with its no-argument constructor and then runs
 * injectMembers. attach must run before get or injectMembers, because until then every binding
 * field is null.
 */
package ch.beekeeper.sdk.core.network;

import ch.beekeeper.sdk.core.bus.IBusSystem;
import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;

import com.android.volley.RequestQueue;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Backend$$InjectAdapter extends Binding<Backend> implements Provider<Backend>, MembersInjector<Backend> {
    private Binding<IBusSystem> bus;
    private Binding<BeekeeperPreferences> preferences;
    private Binding<DefaultHeader> defaultHeader;
    private Binding<RequestQueue> requestQueue;
    private Binding<BeekeeperConfig> beekeeperConfig;
    private Binding<BeekeeperUrl> beekeeperUrl;
    private Binding<BeekeeperImageLoader> imageLoader;

    public Backend$$InjectAdapter() {
        // The false flag marks this binding as not a singleton, so each get() call builds a new
        // Backend.
        super("ch.beekeeper.sdk.core.network.Backend", "members/ch.beekeeper.sdk.core.network.Backend", false, Backend.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key string must equal the declared field type's fully qualified name, or the linker
        // cannot resolve it; Backend.class is passed as the class that requires the binding.
        bus = (Binding<IBusSystem>) linker.requestBinding("ch.beekeeper.sdk.core.bus.IBusSystem", Backend.class, getClass().getClassLoader());
        preferences = (Binding<BeekeeperPreferences>) linker.requestBinding("ch.beekeeper.sdk.core.preferences.BeekeeperPreferences", Backend.class, getClass().getClassLoader());
        defaultHeader = (Binding<DefaultHeader>) linker.requestBinding("ch.beekeeper.sdk.core.network.DefaultHeader", Backend.class, getClass().getClassLoader());
        requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", Backend.class, getClass().getClassLoader());
        beekeeperConfig = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", Backend.class, getClass().getClassLoader());
        beekeeperUrl = (Binding<BeekeeperUrl>) linker.requestBinding("ch.beekeeper.sdk.core.network.BeekeeperUrl", Backend.class, getClass().getClassLoader());
        imageLoader = (Binding<BeekeeperImageLoader>) linker.requestBinding("ch.beekeeper.sdk.core.network.BeekeeperImageLoader", Backend.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seven bindings go to injectMembersBindings and none go to getBindings, because
        // Backend's constructor takes no arguments and every dependency is set on a field.
        injectMembersBindings.add(bus);
        injectMembersBindings.add(preferences);
        injectMembersBindings.add(defaultHeader);
        injectMembersBindings.add(requestQueue);
        injectMembersBindings.add(beekeeperConfig);
        injectMembersBindings.add(beekeeperUrl);
        injectMembersBindings.add(imageLoader);
    }

    @Override
    public Backend get() {
        Backend result = new Backend();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Backend object) {
        // Fields are assigned in the order listed; none of these assignments reads another field.
        object.bus = bus.get();
        object.preferences = preferences.get();
        object.defaultHeader = defaultHeader.get();
        object.requestQueue = requestQueue.get();
        object.beekeeperConfig = beekeeperConfig.get();
        object.beekeeperUrl = beekeeperUrl.get();
        object.imageLoader = imageLoader.get();
    }
}
