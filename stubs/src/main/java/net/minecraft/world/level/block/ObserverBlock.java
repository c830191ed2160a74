// Stand-in for Minecraft: an observer (a redstone signal source).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class ObserverBlock extends Block {
    public ObserverBlock(Properties properties) { super(properties); }

    @Override
    protected boolean isSignalSource(BlockState state) { return true; }
}
