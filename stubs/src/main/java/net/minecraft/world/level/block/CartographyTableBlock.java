// Stand-in for Minecraft: net.minecraft.world.level.block.CartographyTableBlock.
package net.minecraft.world.level.block;

public class CartographyTableBlock {
}
