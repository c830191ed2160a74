// Stand-in for Minecraft: net.minecraft.world.level.block.CraftingTableBlock.
package net.minecraft.world.level.block;

public class CraftingTableBlock {
}
