// Stand-in for Minecraft: cave vines (may carry glow berries).
package net.minecraft.world.level.block;

public interface CaveVines {
}
