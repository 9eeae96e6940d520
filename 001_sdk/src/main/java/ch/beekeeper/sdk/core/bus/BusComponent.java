package ch.beekeeper.sdk.core.bus;

/**
 * Marks a component that registers itself on the IBusSystem while it is visible.
 */
public interface BusComponent {
}
