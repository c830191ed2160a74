// Stand-in for Minecraft: a plant that grows in a line.
package net.minecraft.world.level.block;

public class GrowingPlantBlock extends Block implements BonemealableBlock {
    public GrowingPlantBlock(Properties properties) { super(properties); }
}
