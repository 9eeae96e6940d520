package ch.beekeeper.sdk.core.network;

/** Makes BackendTest an entry point of the application graph (plus()), so it can be injected. */
@dagger.Module(injects = BackendTest.class, complete = false, library = true)
public class BackendTestModule {
}
