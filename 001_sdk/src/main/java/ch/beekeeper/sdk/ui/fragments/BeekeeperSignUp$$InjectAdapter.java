/*
 * Dagger 1 binding for BeekeeperSignUp that both builds the fragment and fills its injected
 * fields. attach must run first, because it resolves the Backend and BeekeeperConfig bindings and
 * the superclass members injector through the Linker. Until it runs, get and injectMembers would
 * dereference null bindings.
 */
package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.network.Backend;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BeekeeperSignUp$$InjectAdapter extends Binding<BeekeeperSignUp> implements Provider<BeekeeperSignUp>, MembersInjector<BeekeeperSignUp> {
  private Binding<Backend> backend;
  private Binding<BeekeeperConfig> beekeeperConfig;
  private Binding<BeekeeperBaseFragment> supertype;

  public BeekeeperSignUp$$InjectAdapter() {
    // The first key is the provide key and the second the members key; false marks it as not a
    // singleton, so each get call yields a new fragment.
    super("ch.beekeeper.sdk.ui.fragments.BeekeeperSignUp", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperSignUp", false, BeekeeperSignUp.class);
  }

  @Override
  public void attach(Linker linker) {
    backend = (Binding<Backend>) linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", BeekeeperSignUp.class, getClass().getClassLoader());
    beekeeperConfig = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", BeekeeperSignUp.class, getClass().getClassLoader());
    // The "members/" prefix asks for the superclass members injector rather than a provider of
    // BeekeeperBaseFragment.
    supertype = (Binding<BeekeeperBaseFragment>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperBaseFragment", BeekeeperSignUp.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member-injection dependencies are reported; the constructor takes no arguments, so
    // getBindings stays empty.
    injectMembersBindings.add(backend);
    injectMembersBindings.add(beekeeperConfig);
    injectMembersBindings.add(supertype);
  }

  @Override
  public BeekeeperSignUp get() {
    BeekeeperSignUp result = new BeekeeperSignUp();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BeekeeperSignUp object) {
    object.backend = backend.get();
    object.beekeeperConfig = beekeeperConfig.get();
    // The superclass fields are filled after this class's own two fields.
    supertype.injectMembers(object);
  }

}
