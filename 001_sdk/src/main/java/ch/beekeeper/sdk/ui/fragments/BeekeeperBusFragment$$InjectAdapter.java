/*
 * Dagger binding that fills the bus field of BeekeeperBusFragment. attach resolves the IBusSystem
 * binding, injectMembers copies its value into the field, and get() builds a new fragment and
 * injects it.
 */
package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.bus.IBusSystem;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BeekeeperBusFragment$$InjectAdapter extends Binding<ch.beekeeper.sdk.ui.fragments.BeekeeperBusFragment> implements Provider<ch.beekeeper.sdk.ui.fragments.BeekeeperBusFragment>, MembersInjector<ch.beekeeper.sdk.ui.fragments.BeekeeperBusFragment> {
  private Binding<IBusSystem> bus;

  public BeekeeperBusFragment$$InjectAdapter() {
    super("ch.beekeeper.sdk.ui.fragments.BeekeeperBusFragment", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperBusFragment", false, ch.beekeeper.sdk.ui.fragments.BeekeeperBusFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // bus stays null until the graph links this adapter, so injectMembers must not run before
    // attach.
    bus = (Binding<IBusSystem>) linker.requestBinding("ch.beekeeper.sdk.core.bus.IBusSystem", ch.beekeeper.sdk.ui.fragments.BeekeeperBusFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // bus is a field and not a constructor argument, so it is listed as a members-injection
    // dependency.
    injectMembersBindings.add(bus);
  }

  @Override
  public ch.beekeeper.sdk.ui.fragments.BeekeeperBusFragment get() {
    ch.beekeeper.sdk.ui.fragments.BeekeeperBusFragment result = new ch.beekeeper.sdk.ui.fragments.BeekeeperBusFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ch.beekeeper.sdk.ui.fragments.BeekeeperBusFragment object) {
    object.bus = bus.get();
  }

}
