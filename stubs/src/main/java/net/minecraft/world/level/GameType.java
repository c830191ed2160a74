// Stand-in for Minecraft: net.minecraft.world.level.GameType.
package net.minecraft.world.level;

public class GameType {
}
