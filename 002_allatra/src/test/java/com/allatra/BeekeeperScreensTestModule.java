package com.allatra;

/** Makes BeekeeperScreensTest an entry point of a graph added to the application graph (plus()). */
@dagger.Module(injects = BeekeeperScreensTest.class, complete = false, library = true)
public class BeekeeperScreensTestModule {
}
