// Stand-in for Minecraft: a chorus flower.
package net.minecraft.world.level.block;

public class ChorusFlowerBlock extends Block {
    public ChorusFlowerBlock(Properties properties) { super(properties); }
}
