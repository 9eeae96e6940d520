/*
 * Describes the UI module to Dagger's runtime: the classes whose members it may inject, the
 * inclusion of the core module, and how to produce BeekeeperColors. getBindings registers a single
 * binding under the BeekeeperColors key. When the graph is linked, attach looks up the
 * BeekeeperConfig binding, and each get() passes that config to
 * BeekeeperUiModule.providesBeekeeperColors. The lists here mirror the @Module annotation on
 * BeekeeperUiModule, so the two must change together.
 */
package ch.beekeeper.sdk.ui.dagger;

import ch.beekeeper.sdk.core.config.BeekeeperColors;
import ch.beekeeper.sdk.core.config.BeekeeperConfig;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

public final class BeekeeperUiModule$$ModuleAdapter extends ModuleAdapter<ch.beekeeper.sdk.ui.dagger.BeekeeperUiModule> {
  private static final String[] INJECTS = { "members/ch.beekeeper.sdk.ui.BeekeeperFragment", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperConversations", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperDiscoverStreams", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperHome", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperHtml", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperLandingScreen", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperLicenses", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperLogin", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperMailVerification", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperMessages", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperNotifications", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperOnboarding", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperOnboardingPage", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperProfile", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperProfileEdit", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperRegister", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperSelfServiceLogin", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperSettings", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperSignUp", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperStream", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperStreamAddPost", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperStreamBase", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperStreamComments", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperStreamByLabel", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperStreamSettings", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperUsers", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperUserDirectory", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperMembers", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperPostLikes","members/ch.beekeeper.sdk.ui.fragments.BeekeeperCommentLikes", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperImage", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperImages" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {
    ch.beekeeper.sdk.core.dagger.BeekeeperCoreModule.class,
  };

  public BeekeeperUiModule$$ModuleAdapter() {
    // The arguments are, in order: the module class, the injectable members keys, no static
    // injections, overrides false, the included modules, complete false so that unresolved keys
    // can come from other modules, and library true.
    super(ch.beekeeper.sdk.ui.dagger.BeekeeperUiModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override
  public void getBindings(Map<String, dagger.internal.Binding<?>> map, ch.beekeeper.sdk.ui.dagger.BeekeeperUiModule module) {
    // Only one provided key is registered here. The new adapter holds this module instance, so the
    // colors are read from this module's application.
    map.put("ch.beekeeper.sdk.core.config.BeekeeperColors", new ProvidesBeekeeperColorsProvidesAdapter(module));
  }

  /**
   * Binding for BeekeeperColors that calls the module's provider method with the linked
   * BeekeeperConfig.
   */
  public static final class ProvidesBeekeeperColorsProvidesAdapter extends Binding<BeekeeperColors> implements Provider<BeekeeperColors> {
    private final BeekeeperUiModule module;

    private Binding<BeekeeperConfig> config;

    public ProvidesBeekeeperColorsProvidesAdapter(BeekeeperUiModule module) {
      // Arguments: provide key BeekeeperColors, no members key, singleton false so that each get()
      // builds a new BeekeeperColors, and the provider method as the required-by label.
      super("ch.beekeeper.sdk.core.config.BeekeeperColors", null, false, "ch.beekeeper.sdk.ui.dagger.BeekeeperUiModule.providesBeekeeperColors()");
      this.module = module;
      // Marks this as a library binding, so an unused colors binding is not flagged.
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // config stays null until linking calls this method, so get() must not run before attach.
      config = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", ch.beekeeper.sdk.ui.dagger.BeekeeperUiModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // config is an argument of the provider method, so it goes into the get-bindings set and not
      // the members-injection set.
      getBindings.add(config);
    }

    @Override
    public BeekeeperColors get() {
      return module.providesBeekeeperColors(config.get());
    }

  }
}
