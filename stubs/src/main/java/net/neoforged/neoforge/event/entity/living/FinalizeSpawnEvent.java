// Stand-in for NeoForge: net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent.
package net.neoforged.neoforge.event.entity.living;

public class FinalizeSpawnEvent {
}
