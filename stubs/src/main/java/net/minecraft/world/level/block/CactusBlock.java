// Stand-in for Minecraft: a cactus.
package net.minecraft.world.level.block;

public class CactusBlock extends Block {
    public CactusBlock(Properties properties) { super(properties); }
}
