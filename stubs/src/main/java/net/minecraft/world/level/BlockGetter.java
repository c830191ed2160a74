// Stand-in for Minecraft: net.minecraft.world.level.BlockGetter.
package net.minecraft.world.level;

public class BlockGetter {
}
