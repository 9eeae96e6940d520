package ch.beekeeper.sdk.core.network;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} inject adapter for {@code BeekeeperUrl}.
 */
public final class BeekeeperUrl$$InjectAdapter extends Binding<BeekeeperUrl> implements Provider<BeekeeperUrl>, MembersInjector<BeekeeperUrl> {
  private Binding<BeekeeperConfig> parameter_beekeeperConfig;
  private Binding<BeekeeperConfig> field_beekeeperConfig;

  public BeekeeperUrl$$InjectAdapter() {
    // true marks the binding as a singleton, matching @Singleton on the class.
    super("ch.beekeeper.sdk.core.network.BeekeeperUrl", "members/ch.beekeeper.sdk.core.network.BeekeeperUrl", true, BeekeeperUrl.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Constructor parameters
    parameter_beekeeperConfig = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", BeekeeperUrl.class, getClass().getClassLoader());
    // Field bindings
    field_beekeeperConfig = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", BeekeeperUrl.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The parameter binding is needed to construct the object, and the field binding to inject it
    // afterwards.
    getBindings.add(parameter_beekeeperConfig);
    injectMembersBindings.add(field_beekeeperConfig);
  }

  /**
   * Returns the binding for {@code BeekeeperUrl}.
   */
  @Override
  public BeekeeperUrl get() {
    BeekeeperUrl result = new BeekeeperUrl(parameter_beekeeperConfig.get());
    // Runs after the constructor, so the field is assigned a second time. reset() has already
    // built the URLs from the parameter and is not rerun.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} fields and methods in the provided
   * instance of {@code BeekeeperUrl}.
   */
  @Override
  public void injectMembers(BeekeeperUrl object) {
    object.beekeeperConfig = field_beekeeperConfig.get();
  }

}
