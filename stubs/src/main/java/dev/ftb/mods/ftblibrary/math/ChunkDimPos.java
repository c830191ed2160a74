// Stand-in for FTB Chunks: a chunk position in one dimension (its library's ChunkDimPos).
package dev.ftb.mods.ftblibrary.math;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record ChunkDimPos(ResourceKey<Level> dimension, int x, int z) {
    public ChunkPos chunkPos() { return new ChunkPos(x, z); }

    @Override public String toString() { return "[" + dimension.location() + ": " + x + ", " + z + "]"; }
}
