// Stand-in for Minecraft: net.minecraft.world.level.block.RenderShape.
package net.minecraft.world.level.block;

public class RenderShape {
}
