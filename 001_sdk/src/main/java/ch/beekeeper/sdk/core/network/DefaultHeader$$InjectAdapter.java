/*
 * Dagger 1 binding that builds DefaultHeader through its four-argument constructor. attach() must
 * run first so the linker can resolve Context, preferences, SystemUtils and config. get() then
 * reads each binding and calls the constructor.
 */
package ch.beekeeper.sdk.core.network;

import android.content.Context;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;
import ch.beekeeper.sdk.core.utils.SystemUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} inject adapter for {@code DefaultHeader}.
 */
public final class DefaultHeader$$InjectAdapter extends Binding<DefaultHeader> implements Provider<DefaultHeader> {
  private Binding<Context> context;
  private Binding<BeekeeperPreferences> preferences;
  private Binding<SystemUtils> systemUtils;
  private Binding<BeekeeperConfig> config;

  public DefaultHeader$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on DefaultHeader, so
    // get() is not called for every consumer.
    super("ch.beekeeper.sdk.core.network.DefaultHeader", "members/ch.beekeeper.sdk.core.network.DefaultHeader", true, DefaultHeader.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Constructor parameters
    context = (Binding<Context>) linker.requestBinding("android.content.Context", DefaultHeader.class, getClass().getClassLoader());
    // These bindings are resolved in the same order as the constructor's parameters. get() passes
    // them positionally, so the two orders must stay aligned.
    preferences = (Binding<BeekeeperPreferences>) linker.requestBinding("ch.beekeeper.sdk.core.preferences.BeekeeperPreferences", DefaultHeader.class, getClass().getClassLoader());
    systemUtils = (Binding<SystemUtils>) linker.requestBinding("ch.beekeeper.sdk.core.utils.SystemUtils", DefaultHeader.class, getClass().getClassLoader());
    config = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", DefaultHeader.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is a constructor argument, so injectMembersBindings is left empty: this
    // adapter does no field injection.
    getBindings.add(context);
    getBindings.add(preferences);
    getBindings.add(systemUtils);
    getBindings.add(config);
  }

  /**
   * Returns the binding for {@code DefaultHeader}.
   */
  @Override
  public DefaultHeader get() {
    // get() dereferences the bindings set in attach(), so calling it before linking throws a
    // NullPointerException.
    DefaultHeader result = new DefaultHeader(context.get(), preferences.get(), systemUtils.get(), config.get());
    return result;
  }

}
