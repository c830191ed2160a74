// Stand-in for Minecraft: a bamboo shoot.
package net.minecraft.world.level.block;

public class BambooSaplingBlock extends Block implements BonemealableBlock {
    public BambooSaplingBlock(Properties properties) { super(properties); }
}
