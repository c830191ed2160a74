// Stand-in for Minecraft: a stem with its fruit.
package net.minecraft.world.level.block;

public class AttachedStemBlock extends Block implements BonemealableBlock {
    public AttachedStemBlock(Properties properties) { super(properties); }
}
