// Stand-in for Minecraft: a repeater or comparator (a redstone signal source).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class DiodeBlock extends Block {
    public DiodeBlock(Properties properties) { super(properties); }

    @Override
    protected boolean isSignalSource(BlockState state) { return true; }
}
