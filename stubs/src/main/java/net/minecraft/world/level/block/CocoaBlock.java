// Stand-in for Minecraft: net.minecraft.world.level.block.CocoaBlock.
package net.minecraft.world.level.block;

public class CocoaBlock {
}
