/*
 * Supplies BeekeeperNotifications instances to the Dagger 1 object graph and injects their fields.
 * attach must run first: it looks up the Backend, the notification helper and the base fragment's
 * member binding by key. get constructs a fragment with no arguments and injects it. injectMembers
 * assigns the two fields of this class and then delegates to the base-class binding.
 */
package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.ui.utils.BeekeeperNotificationHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BeekeeperNotifications$$InjectAdapter extends Binding<BeekeeperNotifications> implements Provider<BeekeeperNotifications>, MembersInjector<BeekeeperNotifications> {
  private Binding<Backend> backend;
  private Binding<BeekeeperNotificationHelper> notificationHelper;
  private Binding<BeekeeperBaseFragment> supertype;

  public BeekeeperNotifications$$InjectAdapter() {
    // The provide key and the members key name the same class; false makes the binding
    // non-singleton, so each get call creates a separate fragment.
    super("ch.beekeeper.sdk.ui.fragments.BeekeeperNotifications", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperNotifications", false, BeekeeperNotifications.class);
  }

  @Override
  public void attach(Linker linker) {
    backend = (Binding<Backend>)linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", BeekeeperNotifications.class, getClass().getClassLoader());
    notificationHelper = (Binding<BeekeeperNotificationHelper>)linker.requestBinding("ch.beekeeper.sdk.ui.utils.BeekeeperNotificationHelper", BeekeeperNotifications.class, getClass().getClassLoader());
    // Uses the base class's members-only key, so the base fragment is injected into but never
    // constructed through this binding.
    supertype = (Binding<BeekeeperBaseFragment>)linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperBaseFragment", BeekeeperNotifications.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is registered for member injection only, because construction needs no
    // injected values.
    injectMembersBindings.add(backend);
    injectMembersBindings.add(notificationHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public BeekeeperNotifications get() {
    BeekeeperNotifications result = new BeekeeperNotifications();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BeekeeperNotifications object) {
    object.backend = backend.get();
    object.notificationHelper = notificationHelper.get();
    // Runs after the two fields above are set, so base-class fields are filled last.
    supertype.injectMembers(object);
  }

}
