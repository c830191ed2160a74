// Stand-in for Minecraft: rules for the top block of a column.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE(s -> !s.isAir()),
        /**
         * Uses collision where Minecraft tests blocksMotion(), and the two can differ for some
         * blocks.
         */
        OCEAN_FLOOR(s -> !s.isAir() && s.getBlock().properties().hasCollision()),
        MOTION_BLOCKING(s -> !s.isAir() && (s.getBlock().properties().hasCollision() || !s.getFluidState().isEmpty())),
        MOTION_BLOCKING_NO_LEAVES(s -> !s.isAir() && (s.getBlock().properties().hasCollision() || !s.getFluidState().isEmpty())
                && !(s.getBlock() instanceof LeavesBlock));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }

        public Predicate<BlockState> isOpaque() { return opaque; }
    }
}
