// Stand-in for Minecraft: a conduit.
package net.minecraft.world.level.block;

public class ConduitBlock extends Block {
    public ConduitBlock(Properties properties) { super(properties); }
}
