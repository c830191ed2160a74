// Stand-in for Minecraft: a melon or pumpkin stem.
package net.minecraft.world.level.block;

public class StemBlock extends Block implements BonemealableBlock {
    public StemBlock(Properties properties) { super(properties); }
}
