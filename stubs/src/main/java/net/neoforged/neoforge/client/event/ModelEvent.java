// Stand-in for NeoForge: net.neoforged.neoforge.client.event.ModelEvent.
package net.neoforged.neoforge.client.event;

public class ModelEvent {
}
