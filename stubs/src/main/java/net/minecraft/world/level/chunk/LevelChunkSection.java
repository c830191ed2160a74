// Stand-in for Minecraft: a 16x16x16 cube of block states inside a chunk.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAir;

    public LevelChunkSection() { java.util.Arrays.fill(states, Blocks.AIR.defaultBlockState()); }

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | (x & 15); }

    public BlockState getBlockState(int x, int y, int z) { return states[index(x, y, z)]; }

    /** Sets the state at local x/y/z and returns the old one. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = index(x, y, z);
        BlockState old = states[i];
        if (!old.isAir()) nonAir--;
        if (!state.isAir()) nonAir++;
        states[i] = state;
        return old;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }

    /** Whether any state in this section matches (an exact scan here). */
    public boolean maybeHas(Predicate<BlockState> test) {
        if (hasOnlyAir()) return test.test(Blocks.AIR.defaultBlockState());
        java.util.Set<BlockState> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (BlockState s : states) if (seen.add(s) && test.test(s)) return true;
        return false;
    }
}
