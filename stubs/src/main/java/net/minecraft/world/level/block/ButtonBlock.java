// Stand-in for Minecraft: a button (a redstone signal source).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class ButtonBlock extends Block {
    public ButtonBlock(Properties properties) { super(properties); }

    @Override
    protected boolean isSignalSource(BlockState state) { return true; }
}
