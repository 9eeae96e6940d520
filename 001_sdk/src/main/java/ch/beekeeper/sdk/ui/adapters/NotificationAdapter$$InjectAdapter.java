package ch.beekeeper.sdk.ui.adapters;

import ch.beekeeper.sdk.core.network.Backend;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of members declared by {@link NotificationAdapter}. It injects all members
 * which are marked with {@code @Inject} where the inject AnnotationTarget is METHOD, CONSTRUCTOR
 * or FIELD.
 */
public final class NotificationAdapter$$InjectAdapter extends Binding<NotificationAdapter> implements MembersInjector<NotificationAdapter> {
  /**
   * Null until attach runs. injectMembers before attach would fail.
   */
  private Binding<Backend> backend;

  public NotificationAdapter$$InjectAdapter() {
    // Members-only binding: no provide key (null), and not a singleton (false).
    super(null, "members/ch.beekeeper.sdk.ui.adapters.NotificationAdapter", false, NotificationAdapter.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Looks the binding up by the fully qualified name of Backend.
    backend = (Binding<Backend>) linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", NotificationAdapter.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings of the injected members to the given {@code Set}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Backend is the only dependency, needed only for member injection.
    injectMembersBindings.add(backend);
  }

  /**
   * Injects any {@code @Inject} annotated members on the given managed
   * types. This includes fields, methods, and inherited members.
   */
  @Override
  public void injectMembers(NotificationAdapter object) {
    // Overwrites whatever backend the constructor stored.
    object.backend = backend.get();
  }

}
