// Stand-in for Minecraft: a cartography table.
package net.minecraft.world.level.block;

public class CartographyTableBlock extends Block {
    public CartographyTableBlock(Properties properties) { super(properties); }
}
