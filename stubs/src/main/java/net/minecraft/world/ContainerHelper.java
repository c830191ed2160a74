// Stand-in for Minecraft: net.minecraft.world.ContainerHelper.
package net.minecraft.world;

public class ContainerHelper {
}
