// Stand-in for Minecraft: net.minecraft.world.level.block.WeatheringCopper.
package net.minecraft.world.level.block;

public class WeatheringCopper {
}
