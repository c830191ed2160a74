// Stand-in for Minecraft: a kelp stem.
package net.minecraft.world.level.block;

public class KelpPlantBlock extends Block {
    public KelpPlantBlock(Properties properties) { super(properties); }
}
