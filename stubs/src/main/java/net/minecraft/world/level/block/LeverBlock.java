// Stand-in for Minecraft: a lever (a redstone signal source).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class LeverBlock extends Block {
    public LeverBlock(Properties properties) { super(properties); }

    @Override
    protected boolean isSignalSource(BlockState state) { return true; }
}
