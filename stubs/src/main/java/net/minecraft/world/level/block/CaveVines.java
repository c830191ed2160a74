// Stand-in for Minecraft: net.minecraft.world.level.block.CaveVines.
package net.minecraft.world.level.block;

public class CaveVines {
}
