// Stand-in for Minecraft: a sapling.
package net.minecraft.world.level.block;

public class SaplingBlock extends Block implements BonemealableBlock {
    public SaplingBlock(Properties properties) { super(properties); }
}
