// Stand-in for Minecraft: net.minecraft.world.level.levelgen.structure.StructureSpawnOverride.
package net.minecraft.world.level.levelgen.structure;

public class StructureSpawnOverride {
}
