// Stand-in for NeoForge: net.neoforged.neoforge.event.level.PistonEvent.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

/** Events about a piston moving blocks. */
public abstract class PistonEvent extends BlockEvent {
    private final PistonStructureResolver helper;

    protected PistonEvent(Level level, BlockPos pos, BlockState state, PistonStructureResolver helper) {
        super(level, pos, state);
        this.helper = helper;
    }

    /** What the piston would push or pull. */
    public PistonStructureResolver getStructureHelper() {
        return helper;
    }

    /** Before the piston moves; cancelling stops it. */
    public static class Pre extends PistonEvent implements ICancellableEvent {
        public Pre(Level level, BlockPos pos, BlockState state, PistonStructureResolver helper) {
            super(level, pos, state, helper);
        }
    }
}
