// Stand-in for NeoForge: net.neoforged.neoforge.common.util.BlockSnapshot.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A block as it was at one position before a change. */
public record BlockSnapshot(Level level, BlockPos pos, BlockState state) {
    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public Level getLevel() {
        return level;
    }
}
