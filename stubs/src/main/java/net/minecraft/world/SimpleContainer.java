// Stand-in for Minecraft: net.minecraft.world.SimpleContainer.
package net.minecraft.world;

public class SimpleContainer {
}
