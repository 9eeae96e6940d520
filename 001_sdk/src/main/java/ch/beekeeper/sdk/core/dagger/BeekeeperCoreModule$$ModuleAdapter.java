/*
 * Registers BeekeeperCoreModule's four @Provides methods with Dagger's object graph. getBindings
 * fills the map with one binding per provided type, keyed by the fully qualified type name. Each
 * nested adapter holds the module and calls the matching provide method when the graph asks for a
 * value. The constructor passes the module's injects list and its complete and library flags to
 * the ModuleAdapter base, matching the @Module annotation on BeekeeperCoreModule.
 */
package ch.beekeeper.sdk.core.dagger;

import android.content.Context;

import ch.beekeeper.sdk.core.application.BeekeeperCoreApplication;
import ch.beekeeper.sdk.core.bus.IBusSystem;

import com.android.volley.RequestQueue;

import dagger.internal.Binding;
import dagger.internal.ModuleAdapter;

import java.util.Map;

import javax.inject.Provider;

@SuppressWarnings({ "unchecked", "rawtypes" })
public final class BeekeeperCoreModule$$ModuleAdapter extends ModuleAdapter<BeekeeperCoreModule> {
  // The "members/" prefix marks a members-injection key for BeekeeperCoreApplication, unlike the
  // plain type names used for provided values below.
  private static final String[] INJECTS = { "members/ch.beekeeper.sdk.core.application.BeekeeperCoreApplication", };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public BeekeeperCoreModule$$ModuleAdapter() {
    // Arguments after the includes: overrides false, complete false, library true, the same flags
    // as the module annotation.
    super(BeekeeperCoreModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override
  public void getBindings(Map<String, Binding<?>> bindings, BeekeeperCoreModule module) {
    // Keys must equal the strings other bindings request through the linker, such as
    // "android.content.Context"; a key spelled differently leaves that dependency unresolved.
    bindings.put("ch.beekeeper.sdk.core.application.BeekeeperCoreApplication", new ProvideAppProvidesAdapter(module));
    bindings.put("ch.beekeeper.sdk.core.bus.IBusSystem", new ProvideBusSystemProvidesAdapter(module));
    bindings.put("android.content.Context", new ProvideContextProvidesAdapter(module));
    bindings.put("com.android.volley.RequestQueue", new ProvideRequestQueueProvidesAdapter(module));
  }

  public static final class ProvideAppProvidesAdapter extends Binding<BeekeeperCoreApplication>
      implements Provider<BeekeeperCoreApplication> {
    private final BeekeeperCoreModule module;

    public ProvideAppProvidesAdapter(BeekeeperCoreModule module) {
      // The third argument marks the binding as singleton, as @Singleton does on the method. The
      // members key is null because this binding only provides a value. The last string names the
      // provide method as the requester.
      super("ch.beekeeper.sdk.core.application.BeekeeperCoreApplication", null, true, "ch.beekeeper.sdk.core.dagger.BeekeeperCoreModule.provideApp()");
      this.module = module;
      // Marks the binding as coming from a library module, in line with library = true on the
      // module.
      setLibrary(true);
    }

    @Override
    public BeekeeperCoreApplication get() {
      // Delegates on every call; the singleton flag set in the constructor tells the graph to keep
      // one instance.
      return module.provideApp();
    }
  }

  public static final class ProvideBusSystemProvidesAdapter extends Binding<IBusSystem>
      implements Provider<IBusSystem> {
    private final BeekeeperCoreModule module;

    public ProvideBusSystemProvidesAdapter(BeekeeperCoreModule module) {
      super("ch.beekeeper.sdk.core.bus.IBusSystem", null, true, "ch.beekeeper.sdk.core.dagger.BeekeeperCoreModule.provideBusSystem()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public IBusSystem get() {
      return module.provideBusSystem();
    }
  }

  public static final class ProvideContextProvidesAdapter extends Binding<Context>
      implements Provider<Context> {
    private final BeekeeperCoreModule module;

    public ProvideContextProvidesAdapter(BeekeeperCoreModule module) {
      super("android.content.Context", null, true, "ch.beekeeper.sdk.core.dagger.BeekeeperCoreModule.provideContext()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      return module.provideContext();
    }
  }

  public static final class ProvideRequestQueueProvidesAdapter extends Binding<RequestQueue>
      implements Provider<RequestQueue> {
    private final BeekeeperCoreModule module;

    public ProvideRequestQueueProvidesAdapter(BeekeeperCoreModule module) {
      super("com.android.volley.RequestQueue", null, true, "ch.beekeeper.sdk.core.dagger.BeekeeperCoreModule.provideRequestQueue()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public RequestQueue get() {
      return module.provideRequestQueue();
    }
  }
}
