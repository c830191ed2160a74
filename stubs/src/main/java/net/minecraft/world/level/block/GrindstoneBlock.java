// Stand-in for Minecraft: a grindstone.
package net.minecraft.world.level.block;

public class GrindstoneBlock extends Block {
    public GrindstoneBlock(Properties properties) { super(properties); }
}
