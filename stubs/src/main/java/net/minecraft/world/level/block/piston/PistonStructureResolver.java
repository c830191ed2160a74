// Stand-in for Minecraft: works out which blocks a piston move pushes or breaks (a straight line, at most 12).
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

public class PistonStructureResolver {
    public static final int MAX_PUSH_DEPTH = 12;

    private final Level level;
    private final BlockPos pistonPos;
    private final Direction pushDirection;
    private final BlockPos startPos;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.pushDirection = extending ? facing : facing.getOpposite();
        this.startPos = extending ? pistonPos.relative(facing) : pistonPos.relative(facing, 2);
    }

    /** Fills the push and destroy lists; false when the move is blocked. */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos pos = startPos;
        while (true) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.canBeReplaced()) return true;
            PushReaction r = state.getPistonPushReaction();
            if (r == PushReaction.DESTROY) {
                toDestroy.add(pos);
                return true;
            }
            // Unlike Minecraft, a PUSH_ONLY block is also pulled here, and slime or honey blocks
            // drag no neighbours along.
            if (r == PushReaction.BLOCK || state.getDestroySpeed(level, pos) < 0 || state.hasBlockEntity() || pos.equals(pistonPos)) {
                return false;
            }
            if (toPush.size() >= MAX_PUSH_DEPTH) return false;
            toPush.add(pos);
            pos = pos.relative(pushDirection);
        }
    }

    public List<BlockPos> getToPush() { return toPush; }
    public List<BlockPos> getToDestroy() { return toDestroy; }
    public Direction getPushDirection() { return pushDirection; }
}
