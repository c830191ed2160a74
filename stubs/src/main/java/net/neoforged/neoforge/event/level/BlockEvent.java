// Stand-in for NeoForge: net.neoforged.neoforge.event.level.BlockEvent.
package net.neoforged.neoforge.event.level;

public class BlockEvent {
}
