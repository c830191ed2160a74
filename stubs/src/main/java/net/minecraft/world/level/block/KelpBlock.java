// Stand-in for Minecraft: the top of a kelp plant.
package net.minecraft.world.level.block;

public class KelpBlock extends Block {
    public KelpBlock(Properties properties) { super(properties); }
}
