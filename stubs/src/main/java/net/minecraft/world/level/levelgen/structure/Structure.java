// Stand-in for Minecraft: a kind of structure and its spawn overrides.
package net.minecraft.world.level.levelgen.structure;

import java.util.Map;

import net.minecraft.world.entity.MobCategory;

public class Structure {
    private final Map<MobCategory, StructureSpawnOverride> spawnOverrides;

    public Structure(Map<MobCategory, StructureSpawnOverride> spawnOverrides) { this.spawnOverrides = Map.copyOf(spawnOverrides); }

    public Map<MobCategory, StructureSpawnOverride> spawnOverrides() { return spawnOverrides; }
}
