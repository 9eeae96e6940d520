/*
 * Dagger binding that creates a BeekeeperProfileEdit and fills its injected fields. The linker
 * calls attach first, which resolves bindings for the config, the backend and the base fragment's
 * members by key. getDependencies reports those same three bindings so the graph can be validated.
 * get builds an instance with the no-arg constructor and hands it to injectMembers. injectMembers
 * sets the two fields and then lets the superclass binding inject the inherited members. The three
 * fields are null until attach has run, so attach must come before get or injectMembers.
 */
package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.network.Backend;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link BeekeeperProfileEdit}'s members.
 */
public final class BeekeeperProfileEdit$$InjectAdapter extends Binding<BeekeeperProfileEdit> 
    implements Provider<BeekeeperProfileEdit>, MembersInjector<BeekeeperProfileEdit> {
  private Binding<BeekeeperConfig> beekeeperConfig;
  private Binding<Backend> backend;
  private Binding<BeekeeperBaseFragment> supertype;

  /**
   * Creates a new {@code BeekeeperProfileEdit} binding.
   */
  public BeekeeperProfileEdit$$InjectAdapter() {
    // The first key identifies the provided instance and the "members/" key identifies member
    // injection into an existing one; false marks the binding as not a singleton.
    super("ch.beekeeper.sdk.ui.fragments.BeekeeperProfileEdit", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperProfileEdit", false, BeekeeperProfileEdit.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    beekeeperConfig = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", BeekeeperProfileEdit.class, getClass().getClassLoader());
    backend = (Binding<Backend>) linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", BeekeeperProfileEdit.class, getClass().getClassLoader());
    // The base fragment is requested by its members key because only its field injection is needed
    // here, never a new instance of it.
    supertype = (Binding<BeekeeperBaseFragment>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperBaseFragment", BeekeeperProfileEdit.class, getClass().getClassLoader(), false, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(beekeeperConfig);
    injectMembersBindings.add(backend);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BeekeeperProfileEdit get() {
    BeekeeperProfileEdit result = new BeekeeperProfileEdit();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(BeekeeperProfileEdit object) {
    // Both fields are package-private, so this adapter in the same package can assign them
    // directly before the supertype's members are filled.
    object.beekeeperConfig = beekeeperConfig.get();
    object.backend = backend.get();
    supertype.injectMembers(object);
  }

}
