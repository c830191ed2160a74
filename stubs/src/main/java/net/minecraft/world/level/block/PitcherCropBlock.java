// Stand-in for Minecraft: a pitcher crop.
package net.minecraft.world.level.block;

public class PitcherCropBlock extends Block implements BonemealableBlock {
    public PitcherCropBlock(Properties properties) { super(properties); }
}
