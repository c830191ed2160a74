// Stand-in for Minecraft: which biomes a dimension can have.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;

public class BiomeSource {
    private final Set<Holder<Biome>> biomes;

    public BiomeSource(Set<Holder<Biome>> biomes) { this.biomes = Set.copyOf(biomes); }

    public Set<Holder<Biome>> possibleBiomes() { return biomes; }
}
