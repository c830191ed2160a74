// Stand-in for Minecraft: a stonecutter.
package net.minecraft.world.level.block;

public class StonecutterBlock extends Block {
    public StonecutterBlock(Properties properties) { super(properties); }
}
