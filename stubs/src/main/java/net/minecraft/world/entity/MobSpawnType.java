// Stand-in for Minecraft: net.minecraft.world.entity.MobSpawnType.
package net.minecraft.world.entity;

public class MobSpawnType {
}
