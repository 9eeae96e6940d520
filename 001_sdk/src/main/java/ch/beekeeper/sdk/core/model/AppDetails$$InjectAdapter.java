/*
 * Lets Dagger build AppDetails through its @Inject constructor. attach asks the linker for
 * bindings of the constructor's three parameter types, getDependencies reports them to the graph,
 * and get resolves each binding and calls the constructor. attach must run before get, because the
 * binding fields stay null until then. The false flag passed to the base constructor marks the
 * binding as not singleton, so each get builds a new AppDetails.
 */
package ch.beekeeper.sdk.core.model;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

@SuppressWarnings("rawtypes")
public final class AppDetails$$InjectAdapter extends Binding<AppDetails> implements Provider<AppDetails> {
  private Binding<String> userName;
  private Binding<String> beekeeperSdk;
  private Binding<BeekeeperConfig> config;

  public AppDetails$$InjectAdapter() {
    super("ch.beekeeper.sdk.core.model.AppDetails", "members/ch.beekeeper.sdk.core.model.AppDetails", false, AppDetails.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The requested keys must be bound somewhere in the graph, or linking fails.
    userName = (Binding<String>) linker.requestBinding("java.lang.String", AppDetails.class, getClass().getClassLoader());
    beekeeperSdk = (Binding<String>) linker.requestBinding("java.lang.String", AppDetails.class, getClass().getClassLoader());
    config = (Binding<BeekeeperConfig>) linker.requestBinding("ch.beekeeper.sdk.core.config.BeekeeperConfig", AppDetails.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are constructor dependencies and none are member injections, so the graph links
    // them before get runs.
    getBindings.add(userName);
    getBindings.add(beekeeperSdk);
    getBindings.add(config);
  }

  @Override
  public AppDetails get() {
    // Arguments follow the constructor's parameter order: user name, SDK string, config.
    AppDetails result = new AppDetails(userName.get(), beekeeperSdk.get(), config.get());
    return result;
  }

}
