package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.network.Backend;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding for BeekeeperPostLikes. The key strings must match the class's fully qualified name, and
 * the "members/" key serves member-only injection.
 */
public final class BeekeeperPostLikes$$InjectAdapter extends Binding<BeekeeperPostLikes> implements Provider<BeekeeperPostLikes>, MembersInjector<BeekeeperPostLikes> {
  private Binding<Backend> backend;
  private Binding<BeekeeperUsers> supertype;

  public BeekeeperPostLikes$$InjectAdapter() {
    super("ch.beekeeper.sdk.ui.fragments.BeekeeperPostLikes", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperPostLikes", false, BeekeeperPostLikes.class);
  }

  /**
   * Used internally to link bindings/providers together at run time according to
   * their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    backend = (Binding<Backend>) linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", BeekeeperPostLikes.class, getClass().getClassLoader());
    // Links BeekeeperUsers' members binding so the fields injected into the superclass are also
    // populated.
    supertype = (Binding<BeekeeperUsers>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperUsers", BeekeeperPostLikes.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies in a cycle-free manner.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(backend);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully-injected instance to satisfy the binding.
   */
  @Override
  public BeekeeperPostLikes get() {
    // Uses the public no-argument constructor. Arguments such as postId are set only by
    // newInstance, not here.
    BeekeeperPostLikes result = new BeekeeperPostLikes();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given instance.
   */
  @Override
  public void injectMembers(BeekeeperPostLikes object) {
    // The own backend field is set before the superclass members are injected.
    object.backend = backend.get();
    supertype.injectMembers(object);
  }

}
