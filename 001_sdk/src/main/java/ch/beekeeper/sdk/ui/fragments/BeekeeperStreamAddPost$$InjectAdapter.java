/*
 * Dagger 1 binding that creates BeekeeperStreamAddPost and fills its injected fields. attach()
 * must run first because it resolves the three bindings that get() and injectMembers() read.
 * getDependencies() reports all three as member-injection dependencies and none as construction
 * dependencies.
 */
package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.network.Backend;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BeekeeperStreamAddPost$$InjectAdapter extends Binding<BeekeeperStreamAddPost> implements Provider<BeekeeperStreamAddPost>, MembersInjector<BeekeeperStreamAddPost> {
  private Binding<BeekeeperConfig> beekeeperConfig;
  private Binding<Backend> backend;
  private Binding<BeekeeperBaseFragment> supertype;

  public BeekeeperStreamAddPost$$InjectAdapter() {
    // The provider key is the class name, the members key adds the "members/" prefix, and false
    // marks the binding as not a singleton.
    super("ch.beekeeper.sdk.ui.fragments.BeekeeperStreamAddPost", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperStreamAddPost", false, BeekeeperStreamAddPost.class);
  }

  @Override
  public void attach(Linker linker) {
    beekeeperConfig = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", BeekeeperStreamAddPost.class, getClass().getClassLoader());
    backend = (Binding<Backend>) linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", BeekeeperStreamAddPost.class, getClass().getClassLoader());
    // A members-only binding, so the base fragment's own @Inject fields are filled as well.
    supertype = (Binding<BeekeeperBaseFragment>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperBaseFragment", BeekeeperStreamAddPost.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(beekeeperConfig);
    injectMembersBindings.add(backend);
    injectMembersBindings.add(supertype);
  }

  @Override
  public BeekeeperStreamAddPost get() {
    // The fragment is built with its no-argument constructor and then injected exactly as
    // injectMembers would do it.
    BeekeeperStreamAddPost result = new BeekeeperStreamAddPost();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BeekeeperStreamAddPost object) {
    object.beekeeperConfig = beekeeperConfig.get();
    object.backend = backend.get();
    // This class's two fields are set first, then the supertype binding fills the inherited
    // fields.
    supertype.injectMembers(object);
  }

}
