// Stand-in for NeoForge: net.neoforged.neoforge.event.entity.EntityMobGriefingEvent.
package net.neoforged.neoforge.event.entity;

public class EntityMobGriefingEvent {
}
