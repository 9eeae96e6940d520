package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.network.Backend;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-based implementation of {@code ch.beekeeper.sdk.ui.fragments.BeekeeperDiscoverStreams}.
 */
public final class BeekeeperDiscoverStreams$$InjectAdapter extends Binding<BeekeeperDiscoverStreams> implements Provider<BeekeeperDiscoverStreams>, MembersInjector<BeekeeperDiscoverStreams> {
  /**
   * Both bindings stay null until attach() runs.
   */
  private Binding<Backend> backend;
  private Binding<BeekeeperStreamBase> supertype;

  public BeekeeperDiscoverStreams$$InjectAdapter() {
    // The third argument false marks this binding as not a singleton, so each get() builds a new
    // fragment.
    super("ch.beekeeper.sdk.ui.fragments.BeekeeperDiscoverStreams", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperDiscoverStreams", false, BeekeeperDiscoverStreams.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings(value="unchecked")
  @Override public void attach(Linker linker) {
    backend = (Binding<Backend>) linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", BeekeeperDiscoverStreams.class, getClass().getClassLoader());
    // The members key for BeekeeperStreamBase injects the base class's fields. The flags allow it
    // to have none.
    supertype = (Binding<BeekeeperStreamBase>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperStreamBase", BeekeeperDiscoverStreams.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies.
   * Adds every binding used for member injection to the given sets.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member-injection dependencies exist, so getBindings is left untouched.
    injectMembersBindings.add(backend);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully injected instance of {@code ch.beekeeper.sdk.ui.fragments.BeekeeperDiscoverStreams}.
   * Used internally.
   */
  @Override public BeekeeperDiscoverStreams get() {
    BeekeeperDiscoverStreams result = new BeekeeperDiscoverStreams();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields of {@code object}.
   * Used internally.
   */
  @Override public void injectMembers(BeekeeperDiscoverStreams object) {
    object.backend = backend.get();
    // The own field is set first, then the supertype members.
    supertype.injectMembers(object);
  }

}
