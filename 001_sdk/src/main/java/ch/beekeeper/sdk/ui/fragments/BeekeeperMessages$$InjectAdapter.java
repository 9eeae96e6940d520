/*
 * Supplies BeekeeperMessages instances to the Dagger 1 object graph and fills their @Inject
 * fields. The Linker calls attach first to resolve the Backend, notification helper and base-class
 * member bindings by key, and until then the three binding fields are null. get builds a fragment
 * with the no-argument constructor and passes it to injectMembers, which sets this class's two
 * fields and then hands the object to the base-class binding.
 */
package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.ui.utils.BeekeeperNotificationHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BeekeeperMessages$$InjectAdapter extends Binding<BeekeeperMessages> implements Provider<BeekeeperMessages>, MembersInjector<BeekeeperMessages> {
  private Binding<Backend> backend;
  private Binding<BeekeeperNotificationHelper> notificationHelper;
  private Binding<BeekeeperBaseFragment> supertype;

  public BeekeeperMessages$$InjectAdapter() {
    // The first key is the one callers ask for and the second is the members-only key used for
    // field injection; false marks the binding as not a singleton, so each get call yields a new
    // fragment.
    super("ch.beekeeper.sdk.ui.fragments.BeekeeperMessages", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperMessages", false, BeekeeperMessages.class);
  }

  @Override
  public void attach(Linker linker) {
    backend = (Binding<Backend>)linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", BeekeeperMessages.class, getClass().getClassLoader());
    notificationHelper = (Binding<BeekeeperNotificationHelper>)linker.requestBinding("ch.beekeeper.sdk.ui.utils.BeekeeperNotificationHelper", BeekeeperMessages.class, getClass().getClassLoader());
    // The base class is requested under its members-only key, so only its field injection is used
    // and never its construction.
    supertype = (Binding<BeekeeperBaseFragment>)linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperBaseFragment", BeekeeperMessages.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are member-injection dependencies; none is listed for get because the constructor
    // takes no arguments.
    injectMembersBindings.add(backend);
    injectMembersBindings.add(notificationHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public BeekeeperMessages get() {
    BeekeeperMessages result = new BeekeeperMessages();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BeekeeperMessages object) {
    object.backend = backend.get();
    object.notificationHelper = notificationHelper.get();
    // Base-class fields are injected after this class's own two fields.
    supertype.injectMembers(object);
  }

}
