// Stand-in for NeoForge: net.neoforged.neoforge.event.level.PistonEvent.
package net.neoforged.neoforge.event.level;

public class PistonEvent {
}
