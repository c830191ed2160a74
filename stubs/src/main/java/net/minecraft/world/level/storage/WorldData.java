// Stand-in for Minecraft: net.minecraft.world.level.storage.WorldData (a saved world's settings).
package net.minecraft.world.level.storage;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.levelgen.WorldOptions;

public record WorldData(String levelName, WorldOptions worldGenOptions, FeatureFlagSet enabledFeatures) {
}
