// Stand-in for Minecraft: net.minecraft.world.level.block.Rotation.
package net.minecraft.world.level.block;

public class Rotation {
}
