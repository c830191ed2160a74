// Stand-in for NeoForge: net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.
package net.neoforged.neoforge.event.entity.player;

public class ItemEntityPickupEvent {
}
