package ch.beekeeper.sdk.core.network;

/** Makes BackendServerTest an entry point of the application graph (plus()), so it can be injected. */
@dagger.Module(injects = BackendServerTest.class, complete = false, library = true)
public class BackendServerTestModule {
}
