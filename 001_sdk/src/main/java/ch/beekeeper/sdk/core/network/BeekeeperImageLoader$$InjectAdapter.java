/*
 * Dagger binding that builds BeekeeperImageLoader objects. attach must run first: it resolves
 * every dependency by its type-name key, and until then the binding fields are null. get calls the
 * two-argument constructor and then injectMembers, which assigns all five injected fields. Context
 * and BeekeeperUrl are requested twice, once as constructor parameters and once as fields.
 */
package ch.beekeeper.sdk.core.network;

import android.content.Context;

import ch.beekeeper.sdk.core.bus.IBusSystem;

import com.android.volley.RequestQueue;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger binding which creates and injects
 * '{@link ch.beekeeper.sdk.core.network.BeekeeperImageLoader}' objects.
 */
public final class BeekeeperImageLoader$$InjectAdapter extends Binding<BeekeeperImageLoader> implements Provider<BeekeeperImageLoader>, MembersInjector<BeekeeperImageLoader> {
  private Binding<Context> parameter_context;
  private Binding<BeekeeperUrl> parameter_beekeeperUrl;
  private Binding<Context> field_context;
  private Binding<BeekeeperUrl> field_beekeeperUrl;
  private Binding<IBusSystem> field_bus;
  private Binding<DefaultHeader> field_defaultHeader;
  private Binding<RequestQueue> field_requestQueue;

    public BeekeeperImageLoader$$InjectAdapter() {
      // The arguments are the provide key, the members key, a flag marking the binding singleton
      // to match @Singleton on the class, and the class that requires it.
      super("ch.beekeeper.sdk.core.network.BeekeeperImageLoader", "members/ch.beekeeper.sdk.core.network.BeekeeperImageLoader", true, BeekeeperImageLoader.class);
    }
    @Override
    public void attach(Linker linker) {
      // Each key is a fully qualified type name, and the loaded class is named as the one
      // requiring the binding.
      parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", BeekeeperImageLoader.class, getClass().getClassLoader());
      parameter_beekeeperUrl = (Binding<BeekeeperUrl>) linker.requestBinding("ch.beekeeper.sdk.core.network.BeekeeperUrl", BeekeeperImageLoader.class, getClass().getClassLoader());
      field_context = (Binding<Context>) linker.requestBinding("android.content.Context", BeekeeperImageLoader.class, getClass().getClassLoader());
      field_beekeeperUrl = (Binding<BeekeeperUrl>) linker.requestBinding("ch.beekeeper.sdk.core.network.BeekeeperUrl", BeekeeperImageLoader.class, getClass().getClassLoader());
      field_bus = (Binding<IBusSystem>) linker.requestBinding("ch.beekeeper.sdk.core.bus.IBusSystem", BeekeeperImageLoader.class, getClass().getClassLoader());
      field_defaultHeader = (Binding<DefaultHeader>) linker.requestBinding("ch.beekeeper.sdk.core.network.DefaultHeader", BeekeeperImageLoader.class, getClass().getClassLoader());
      field_requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", BeekeeperImageLoader.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Constructor parameters are reported as get dependencies; fields are reported separately as
      // member-injection dependencies.
      getBindings.add(parameter_context);
      getBindings.add(parameter_beekeeperUrl);
      injectMembersBindings.add(field_context);
      injectMembersBindings.add(field_beekeeperUrl);
      injectMembersBindings.add(field_bus);
      injectMembersBindings.add(field_defaultHeader);
      injectMembersBindings.add(field_requestQueue);
    }

    @Override
    public BeekeeperImageLoader get() {
      // The context and URL given to the constructor are assigned again by injectMembers from the
      // field bindings for the same keys.
      BeekeeperImageLoader result = new BeekeeperImageLoader(parameter_context.get(), parameter_beekeeperUrl.get());
      injectMembers(result);
      return result;
    }

    @Override
    public void injectMembers(BeekeeperImageLoader object) {
      // Direct assignment works because the target fields are package-private and this class is in
      // the same package.
      object.context = field_context.get();
      object.beekeeperUrl = field_beekeeperUrl.get();
      object.bus = field_bus.get();
      object.defaultHeader = field_defaultHeader.get();
      object.requestQueue = field_requestQueue.get();
    }

}
