/*
 * Dagger binding for BeekeeperCommentLikes. It sets the backend field from the linked Backend
 * binding, then passes the same object to the BeekeeperUsers members binding so that the inherited
 * fields are filled as well.
 */
package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.network.Backend;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BeekeeperCommentLikes$$InjectAdapter extends Binding<ch.beekeeper.sdk.ui.fragments.BeekeeperCommentLikes> implements Provider<ch.beekeeper.sdk.ui.fragments.BeekeeperCommentLikes>, MembersInjector<ch.beekeeper.sdk.ui.fragments.BeekeeperCommentLikes> {
  private Binding<Backend> backend;
  private Binding<BeekeeperUsers> supertype;

  public BeekeeperCommentLikes$$InjectAdapter() {
    super("ch.beekeeper.sdk.ui.fragments.BeekeeperCommentLikes", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperCommentLikes", false, ch.beekeeper.sdk.ui.fragments.BeekeeperCommentLikes.class);
  }

  @Override
  public void attach(Linker linker) {
    backend = (Binding<Backend>) linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", ch.beekeeper.sdk.ui.fragments.BeekeeperCommentLikes.class, getClass().getClassLoader());
    // Requested by members key with mustHaveInjections false and library true, so linking accepts
    // a superclass that adds no injections of its own.
    supertype = (Binding<BeekeeperUsers>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperUsers", ch.beekeeper.sdk.ui.fragments.BeekeeperCommentLikes.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(backend);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ch.beekeeper.sdk.ui.fragments.BeekeeperCommentLikes get() {
    ch.beekeeper.sdk.ui.fragments.BeekeeperCommentLikes result = new ch.beekeeper.sdk.ui.fragments.BeekeeperCommentLikes();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ch.beekeeper.sdk.ui.fragments.BeekeeperCommentLikes object) {
    object.backend = backend.get();
    // Fills this class's field first and then the superclass chain; both bindings must have been
    // attached before this runs.
    supertype.injectMembers(object);
  }

}
