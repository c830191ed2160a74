// Stand-in for Minecraft: a pressure plate (a redstone signal source).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class PressurePlateBlock extends Block {
    public PressurePlateBlock(Properties properties) { super(properties); }

    @Override
    protected boolean isSignalSource(BlockState state) { return true; }
}
