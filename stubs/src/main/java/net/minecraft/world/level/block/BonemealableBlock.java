// Stand-in for Minecraft: a block bone meal can grow.
package net.minecraft.world.level.block;

public interface BonemealableBlock {
}
