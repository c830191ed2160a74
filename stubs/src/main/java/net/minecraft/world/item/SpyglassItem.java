// Stand-in for Minecraft: net.minecraft.world.item.SpyglassItem.
package net.minecraft.world.item;

public class SpyglassItem {
}
