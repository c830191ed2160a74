// Stand-in for NeoForge: net.neoforged.neoforge.event.level.ExplosionEvent.
package net.neoforged.neoforge.event.level;

public class ExplosionEvent {
}
