/*
 * Posts events and registers or unregisters their receivers; implementations decide the delivering
 * thread.
 */
package ch.beekeeper.sdk.core.bus;

/**
 * Event bus between the Backend and its subscribers (Otto @Subscribe methods).
 */
public interface IBusSystem {

    void post(Object event);

    void register(Object subscriber);

    void unregister(Object subscriber);
}
