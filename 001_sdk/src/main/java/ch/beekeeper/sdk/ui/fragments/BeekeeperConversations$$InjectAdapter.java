package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.ui.utils.BeekeeperNotificationHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-based implementation of {@code ch.beekeeper.sdk.ui.fragments.BeekeeperConversations}.
 */
public final class BeekeeperConversations$$InjectAdapter extends Binding<BeekeeperConversations> implements Provider<BeekeeperConversations>, MembersInjector<BeekeeperConversations> {
  /**
   * All three bindings stay null until attach() runs.
   */
  private Binding<Backend> backend;
  private Binding<BeekeeperNotificationHelper> notificationHelper;
  private Binding<BeekeeperBaseFragment> supertype;

  public BeekeeperConversations$$InjectAdapter() {
    // The third argument false marks this binding as not a singleton, so each get() builds a new
    // fragment.
    super("ch.beekeeper.sdk.ui.fragments.BeekeeperConversations", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperConversations", false, BeekeeperConversations.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings(value="unchecked")
  @Override public void attach(Linker linker) {
    backend = (Binding<Backend>) linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", BeekeeperConversations.class, getClass().getClassLoader());
    notificationHelper = (Binding<BeekeeperNotificationHelper>) linker.requestBinding("ch.beekeeper.sdk.ui.utils.BeekeeperNotificationHelper", BeekeeperConversations.class, getClass().getClassLoader());
    // The members key for BeekeeperBaseFragment fills the base class's own @Inject fields. The
    // trailing flags let that class have no injectable members.
    supertype = (Binding<BeekeeperBaseFragment>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperBaseFragment", BeekeeperConversations.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies.
   * Adds every binding used for member injection to the given sets.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is a field or supertype injection; there is no constructor dependency, so
    // getBindings is left untouched.
    injectMembersBindings.add(backend);
    injectMembersBindings.add(notificationHelper);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully injected instance of {@code ch.beekeeper.sdk.ui.fragments.BeekeeperConversations}.
   * Used internally.
   */
  @Override public BeekeeperConversations get() {
    // The fragment is created with its no-arg constructor, and injection happens only through
    // fields.
    BeekeeperConversations result = new BeekeeperConversations();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields of {@code object}.
   * Used internally.
   */
  @Override public void injectMembers(BeekeeperConversations object) {
    object.backend = backend.get();
    object.notificationHelper = notificationHelper.get();
    // This class's fields are set first, then the superclass members.
    supertype.injectMembers(object);
  }

}
