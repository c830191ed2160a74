// Stand-in for Minecraft: redstone dust (a redstone signal source).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class RedStoneWireBlock extends Block {
    public RedStoneWireBlock(Properties properties) { super(properties); }

    @Override
    protected boolean isSignalSource(BlockState state) { return true; }
}
