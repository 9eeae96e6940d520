/*
 * Lets Dagger's linker build and fill a BeekeeperSettings fragment. attach resolves one binding
 * per injected field, plus the superclass's members binding, through the Linker. getDependencies
 * reports all of them as members-injection dependencies. get constructs the fragment with its
 * no-argument constructor and then runs injectMembers, which copies each resolved value into the
 * fragment's fields and finally delegates to BeekeeperBaseFragment's binding. attach must run
 * before get or injectMembers, because until then every binding field is null.
 */
package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BeekeeperSettings$$InjectAdapter extends Binding<BeekeeperSettings> implements Provider<BeekeeperSettings>, MembersInjector<BeekeeperSettings> {
  private Binding<Provider<BeekeeperRegister>> beekeeperRegisterProvider;
  private Binding<Provider<BeekeeperProfile>> beekeeperProfileProvider;
  private Binding<Provider<BeekeeperLicenses>> beekeeperLicensesProvider;
  private Binding<Backend> backend;
  private Binding<BeekeeperConfig> beekeeperConfig;
  private Binding<BeekeeperConfigUI> beekeeperConfigUI;
  private Binding<BeekeeperBaseFragment> supertype;

  public BeekeeperSettings$$InjectAdapter() {
    // Registers under both the plain type key and the members/ key; the false flag marks the
    // binding as not a singleton, so each get builds a new fragment.
    super("ch.beekeeper.sdk.ui.fragments.BeekeeperSettings", "members/ch.beekeeper.sdk.ui.fragments.BeekeeperSettings", false, BeekeeperSettings.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The three fragment dependencies are requested as Provider keys, so the settings screen
    // receives factories rather than ready-made fragments.
    beekeeperRegisterProvider = (Binding<Provider<BeekeeperRegister>>) linker.requestBinding("javax.inject.Provider<ch.beekeeper.sdk.ui.fragments.BeekeeperRegister>", BeekeeperSettings.class, getClass().getClassLoader());
    beekeeperProfileProvider = (Binding<Provider<BeekeeperProfile>>) linker.requestBinding("javax.inject.Provider<ch.beekeeper.sdk.ui.fragments.BeekeeperProfile>", BeekeeperSettings.class, getClass().getClassLoader());
    beekeeperLicensesProvider = (Binding<Provider<BeekeeperLicenses>>) linker.requestBinding("javax.inject.Provider<ch.beekeeper.sdk.ui.fragments.BeekeeperLicenses>", BeekeeperSettings.class, getClass().getClassLoader());
    backend = (Binding<Backend>) linker.requestBinding("ch.beekeeper.sdk.core.network.Backend", BeekeeperSettings.class, getClass().getClassLoader());
    beekeeperConfig = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", BeekeeperSettings.class, getClass().getClassLoader());
    beekeeperConfigUI = (Binding<BeekeeperConfigUI>) linker.requestBinding("ch.beekeeper.sdk.ui.config.BeekeeperConfigUI", BeekeeperSettings.class, getClass().getClassLoader());
    // The members/ key asks for the superclass's field-injection binding rather than a provider of
    // the type, so inherited fields can be filled too.
    supertype = (Binding<BeekeeperBaseFragment>) linker.requestBinding("members/ch.beekeeper.sdk.ui.fragments.BeekeeperBaseFragment", BeekeeperSettings.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All dependencies go to injectMembersBindings and none to getBindings, because construction
    // itself takes no arguments.
    injectMembersBindings.add(beekeeperRegisterProvider);
    injectMembersBindings.add(beekeeperProfileProvider);
    injectMembersBindings.add(beekeeperLicensesProvider);
    injectMembersBindings.add(backend);
    injectMembersBindings.add(beekeeperConfig);
    injectMembersBindings.add(beekeeperConfigUI);
    injectMembersBindings.add(supertype);
  }

  @Override
  public BeekeeperSettings get() {
    BeekeeperSettings result = new BeekeeperSettings();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BeekeeperSettings object) {
    object.beekeeperRegisterProvider = beekeeperRegisterProvider.get();
    object.beekeeperProfileProvider = beekeeperProfileProvider.get();
    object.beekeeperLicensesProvider = beekeeperLicensesProvider.get();
    object.backend = backend.get();
    object.beekeeperConfig = beekeeperConfig.get();
    object.beekeeperConfigUI = beekeeperConfigUI.get();
    // Runs after the subclass fields are set and fills the fields declared in
    // BeekeeperBaseFragment.
    supertype.injectMembers(object);
  }
}
