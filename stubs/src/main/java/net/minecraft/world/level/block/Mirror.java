// Stand-in for Minecraft: net.minecraft.world.level.block.Mirror.
package net.minecraft.world.level.block;

public class Mirror {
}
