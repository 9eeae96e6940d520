package ch.beekeeper.sdk.ui;

import ch.beekeeper.sdk.core.config.BeekeeperColors;
import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;
import ch.beekeeper.sdk.ui.fragments.BeekeeperBusFragment;
import ch.beekeeper.sdk.ui.fragments.BeekeeperConversations;
import ch.beekeeper.sdk.ui.fragments.BeekeeperHome;
import ch.beekeeper.sdk.ui.fragments.BeekeeperLandingScreen;
import ch.beekeeper.sdk.ui.fragments.BeekeeperMailVerification;
import ch.beekeeper.sdk.ui.fragments.BeekeeperNotifications;
import ch.beekeeper.sdk.ui.utils.BeekeeperNotificationHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding is a tuple of (key, factory). For each injectable type there exists a
 * {@link Binding} which performs dependency injection and provides instances.
 */
public final class BeekeeperFragment$$InjectAdapter extends Binding<BeekeeperFragment> implements Provider<BeekeeperFragment>, MembersInjector<BeekeeperFragment> {
  private Binding<Backend> backend;

  private Binding<BeekeeperPreferences> preferences;

  private Binding<BeekeeperConfig> beekeeperConfig;

  private Binding<BeekeeperConfigUI> beekeeperConfigUI;

  private Binding<Provider<BeekeeperHome>> homeProvider;

  private Binding<Provider<BeekeeperConversations>> conversationsProvider;

  private Binding<Provider<BeekeeperLandingScreen>> landingScreenProvider;

  private Binding<Provider<BeekeeperMailVerification>> mailVerificationProvider;

  private Binding<Provider<BeekeeperNotifications>> notificationsProvider;

  private Binding<BeekeeperNotificationHelper> notificationHelper;

  private Binding<BeekeeperColors> colors;

  private Binding<BeekeeperBusFragment> supertype;

  /**
   * Creates a binding for {@link BeekeeperFragment} field and method injections.
   * This constructor registers that bindings if they have not yet been registered.
   *
   * <p>This constructor <strong>must</strong> be public. In fully dynamic dependency injection
   * environments, the injector may need to inject a class that was unknown at compile-time.
   */
  public BeekeeperFragment$$InjectAdapter() {
    // The first key yields new instances, and the "members/" key injects existing ones.
    // NOT_SINGLETON makes every get() return a new fragment.
    super("ch.beekeeper.sdk.ui.BeekeeperFragment", "members/ch.beekeeper.sdk.ui.BeekeeperFragment", NOT_SINGLETON, BeekeeperFragment.class);
  }

  /**
   * Used internally by the injection framework to initialize internal state while linking.
   *
   * <p>This method <strong>must</strong> be public. In fully dynamic dependency injection
   * environments, the injector may need to inject a class that was unknown at compile-time.
   *
   * @param linker the linker used to search for bindings.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    backend = (Binding<Backend>) linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", BeekeeperFragment.class, getClass().getClassLoader());
    preferences = (Binding<BeekeeperPreferences>) linker.requestBinding("ch.beekeeper.sdk.core.preferences.BeekeeperPreferences", BeekeeperFragment.class, getClass().getClassLoader());
    beekeeperConfig = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", BeekeeperFragment.class, getClass().getClassLoader());
    beekeeperConfigUI = (Binding<BeekeeperConfigUI>) linker.requestBinding("ch.beekeeper.sdk.ui.config.BeekeeperConfigUI", BeekeeperFragment.class, getClass().getClassLoader());
    // Provider keys give the fragment a Provider, so it requests a screen when needed instead of
    // holding one from injection time.
    homeProvider = (Binding<Provider<BeekeeperHome>>) linker.requestBinding("javax.inject.Provider<ch.beekeeper.sdk.ui.fragments.BeekeeperHome>", BeekeeperFragment.class, getClass().getClassLoader());
    conversationsProvider = (Binding<Provider<BeekeeperConversations>>) linker.requestBinding("javax.inject.Provider<ch.beekeeper.sdk.ui.fragments.BeekeeperConversations>", BeekeeperFragment.class, getClass().getClassLoader());
    landingScreenProvider = (Binding<Provider<BeekeeperLandingScreen>>) linker.requestBinding("javax.inject.Provider<ch.beekeeper.sdk.ui.fragments.BeekeeperLandingScreen>", BeekeeperFragment.class, getClass().getClassLoader());
    mailVerificationProvider = (Binding<Provider<BeekeeperMailVerification>>) linker.requestBinding("javax.inject.Provider<ch.beekeeper.sdk.ui.fragments.BeekeeperMailVerification>", BeekeeperFragment.class, getClass().getClassLoader());
    notificationsProvider = (Binding<Provider<BeekeeperNotifications>>) linker.requestBinding("javax.inject.Provider<ch.beekeeper.sdk.ui.fragments.BeekeeperNotifications>", BeekeeperFragment.class, getClass().getClassLoader());
    notificationHelper = (Binding<BeekeeperNotificationHelper>) linker.requestBinding("ch.beekeeper.sdk.ui.utils.BeekeeperNotificationHelper", BeekeeperFragment.class, getClass().getClassLoader());
    colors = (Binding<BeekeeperColors>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperColors", BeekeeperFragment.class, getClass().getClassLoader());
    // The superclass is requested by its members key as a non-required injection, so it may
    // declare no @Inject fields of its own.
    supertype = (Binding<BeekeeperBusFragment>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperBusFragment", BeekeeperFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally by the injection framework, please do not call directly.
   *
   * @param getBindings set to contain the bindings for {@code getXyz} methods,
   *     constructors and static fields. Bindings added to this set will
   *     have their (@link LinkedBinding#getLinkedType() linked types}
   *     recursively examined.
   * @param injectMembersBindings set to contain the bindings for the
   *      parameterless {@code injectXyz} methods. To successfully inject
   *      instances of {@code T}, this class must (transitively) depend
   *      on all elements of this set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // BeekeeperFragment is filled only by field injection, so every binding goes to
    // injectMembersBindings and getBindings stays empty.
    injectMembersBindings.add(backend);
    injectMembersBindings.add(preferences);
    injectMembersBindings.add(beekeeperConfig);
    injectMembersBindings.add(beekeeperConfigUI);
    injectMembersBindings.add(homeProvider);
    injectMembersBindings.add(conversationsProvider);
    injectMembersBindings.add(landingScreenProvider);
    injectMembersBindings.add(mailVerificationProvider);
    injectMembersBindings.add(notificationsProvider);
    injectMembersBindings.add(notificationHelper);
    injectMembersBindings.add(colors);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-initialized instance of {@code BeekeeperFragment}. The returned
   * instance will have its dependencies injected.
   *
   * <p>This method <strong>must</strong> be public. In fully dynamic dependency injection
   * environments, the injector may need to inject a class that was unknown at compile-time.
   *
   * @return a new instance whose default constructor (if any) has been invoked,
   *     whose {@code member} fields have been injected, and whose
   *     {@code injectMembers} methods have been invoked.
   */
  @Override
  public BeekeeperFragment get() {
    // A plain constructor. Unlike BeekeeperFragment.newInstance, this neither registers with
    // BeekeeperBoard nor sets an activity; onCreate and onAttach do both later.
    BeekeeperFragment result = new BeekeeperFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods of {@code beekeeperFragment}. Ignores
   * the presence or absence of an injectable constructor.
   */
  @Override
  public void injectMembers(BeekeeperFragment object) {
    object.backend = backend.get();
    object.preferences = preferences.get();
    object.beekeeperConfig = beekeeperConfig.get();
    object.beekeeperConfigUI = beekeeperConfigUI.get();
    object.homeProvider = homeProvider.get();
    object.conversationsProvider = conversationsProvider.get();
    object.landingScreenProvider = landingScreenProvider.get();
    object.mailVerificationProvider = mailVerificationProvider.get();
    object.notificationsProvider = notificationsProvider.get();
    object.notificationHelper = notificationHelper.get();
    object.colors = colors.get();
    // Superclass fields are injected last, after this class's own fields.
    supertype.injectMembers(object);
  }
}
