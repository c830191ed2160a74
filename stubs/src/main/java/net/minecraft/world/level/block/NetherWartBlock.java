// Stand-in for Minecraft: nether wart.
package net.minecraft.world.level.block;

public class NetherWartBlock extends Block {
    public NetherWartBlock(Properties properties) { super(properties); }
}
