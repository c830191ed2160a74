// Stand-in for NeoForge: net.neoforged.fml.event.IModBusEvent.
package net.neoforged.fml.event;

/** Marker for events posted on a mod's own bus rather than the game bus. */
public interface IModBusEvent {
}
