/*
 * Lets Dagger both create and fill BeekeeperNotificationHelper. attach resolves bindings for the
 * preferences, the Context and the config. get() calls the no-argument constructor and then
 * injectMembers, which copies one value from each binding into the package-private fields. attach
 * must run before get or injectMembers. Unlike the fragment binding, this one has a provide key,
 * so the class can be requested directly, and it has no supertype binding to chain to.
 */
package ch.beekeeper.sdk.ui.utils;

import android.content.Context;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject}-annotated fields and constructors.
 */
public final class BeekeeperNotificationHelper$$InjectAdapter extends Binding<BeekeeperNotificationHelper>
    implements Provider<BeekeeperNotificationHelper>, MembersInjector<BeekeeperNotificationHelper> {
  private Binding<BeekeeperPreferences> preferences;
  private Binding<Context> context;
  private Binding<BeekeeperConfig> beekeeperConfig;

  public BeekeeperNotificationHelper$$InjectAdapter() {
    // true marks the binding as singleton, matching the @Singleton class, so the graph hands out
    // one helper and its listener lists are shared.
    super("ch.beekeeper.sdk.ui.utils.BeekeeperNotificationHelper", "members/ch.beekeeper.sdk.ui.utils.BeekeeperNotificationHelper", true, BeekeeperNotificationHelper.class);
  }

  /** Used internally to link bindings/providers together at run time. */
  @Override
  public void attach(Linker linker) {
    preferences = (Binding<BeekeeperPreferences>) linker.requestBinding("ch.beekeeper.sdk.core.preferences.BeekeeperPreferences", BeekeeperNotificationHelper.class, getClass().getClassLoader());
    context = (Binding<Context>) linker.requestBinding("android.content.Context", BeekeeperNotificationHelper.class, getClass().getClassLoader());
    beekeeperConfig = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", BeekeeperNotificationHelper.class, getClass().getClassLoader());
  }

  /** Used internally to obtain dependency information. */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(preferences);
    injectMembersBindings.add(context);
    injectMembersBindings.add(beekeeperConfig);
  }

  @Override
  public BeekeeperNotificationHelper get() {
    // The constructor takes nothing; all dependencies arrive through field injection right after
    // construction.
    BeekeeperNotificationHelper result = new BeekeeperNotificationHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BeekeeperNotificationHelper object) {
    object.preferences = preferences.get();
    object.context = context.get();
    object.beekeeperConfig = beekeeperConfig.get();
  }
}
