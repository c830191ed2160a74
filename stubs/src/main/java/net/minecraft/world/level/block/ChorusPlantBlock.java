// Stand-in for Minecraft: a chorus plant.
package net.minecraft.world.level.block;

public class ChorusPlantBlock extends Block {
    public ChorusPlantBlock(Properties properties) { super(properties); }
}
