// Stand-in for Minecraft: net.minecraft.world.level.block.ButtonBlock.
package net.minecraft.world.level.block;

public class ButtonBlock {
}
