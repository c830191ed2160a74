// Stand-in for NeoForge: net.neoforged.neoforge.event.entity.player.AdvancementEvent.
package net.neoforged.neoforge.event.entity.player;

public class AdvancementEvent {
}
