/*
 * Supplies Dagger field injection for BeekeeperUsers. attach resolves bindings for the config, the
 * backend and the members of BeekeeperBaseFragment, and getDependencies reports those three to the
 * graph. injectMembers fills the two fields, then hands the object to the superclass binding.
 * attach must run before injectMembers, because the binding fields stay null until then. The
 * provide key is null and there is no get(), so this binding only fills an instance created
 * elsewhere.
 */
package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.network.Backend;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code @Inject}-annotated fields and constructors.
 */
public final class BeekeeperUsers$$InjectAdapter extends Binding<BeekeeperUsers>
    implements MembersInjector<BeekeeperUsers> {
  private Binding<BeekeeperConfig> beekeeperConfig;
  private Binding<Backend> backend;
  private Binding<BeekeeperBaseFragment> supertype;

  public BeekeeperUsers$$InjectAdapter() {
    // The null provide key means the class cannot be requested from the graph, only injected into,
    // and false marks the binding as not singleton.
    super(null, "members/ch.beekeeper.sdk.ui.fragments.BeekeeperUsers", false, BeekeeperUsers.class);
  }

  /** Used internally to link bindings/providers together at run time. */
  @Override
  public void attach(Linker linker) {
    beekeeperConfig = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", BeekeeperUsers.class, getClass().getClassLoader());
    backend = (Binding<Backend>) linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", BeekeeperUsers.class, getClass().getClassLoader());
    supertype = (Binding<BeekeeperBaseFragment>) linker.requestBinding(
        "members/ch.beekeeper.sdk.ui.fragments.BeekeeperBaseFragment", BeekeeperUsers.class,
        getClass().getClassLoader(), false, true);
  }

  /** Used internally to obtain dependency information. */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(beekeeperConfig);
    injectMembersBindings.add(backend);
    injectMembersBindings.add(supertype);
  }

  /** Used internally to inject fields. */
  @Override
  public void injectMembers(BeekeeperUsers object) {
    object.beekeeperConfig = beekeeperConfig.get();
    object.backend = backend.get();
    // Superclass fields are filled after this class's own, through the BeekeeperBaseFragment
    // members binding.
    supertype.injectMembers(object);
  }
}
