package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding for BeekeeperOnboarding. The key strings must match the class's fully qualified name,
 * and the "members/" key serves member-only injection.
 */
public final class BeekeeperOnboarding$$InjectAdapter extends Binding<BeekeeperOnboarding> implements Provider<BeekeeperOnboarding>, MembersInjector<BeekeeperOnboarding> {
  private Binding<BeekeeperConfig> beekeeperConfig;
  private Binding<BeekeeperBaseFragment> supertype;

  public BeekeeperOnboarding$$InjectAdapter() {
    super("ch.beekeeper.sdk.ui.fragments.BeekeeperOnboarding", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperOnboarding", false, BeekeeperOnboarding.class);
  }

  /**
   * Used internally to link bindings/providers together at run time according to
   * their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Requested with BeekeeperOnboarding as the requiring class, so a missing binding is reported
    // against it.
    beekeeperConfig = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", BeekeeperOnboarding.class, getClass().getClassLoader());
    // The superclass members binding lets BeekeeperBaseFragment's injected fields be filled as
    // well.
    supertype = (Binding<BeekeeperBaseFragment>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperBaseFragment", BeekeeperOnboarding.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies in a cycle-free manner.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(beekeeperConfig);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully-injected instance to satisfy the binding.
   */
  @Override
  public BeekeeperOnboarding get() {
    BeekeeperOnboarding result = new BeekeeperOnboarding();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given instance.
   */
  @Override
  public void injectMembers(BeekeeperOnboarding object) {
    // Fills this class's own field first, then delegates to the superclass binding for inherited
    // fields.
    object.beekeeperConfig = beekeeperConfig.get();
    supertype.injectMembers(object);
  }

}
