// Stand-in for Minecraft: net.minecraft.world.item.SolidBucketItem.
package net.minecraft.world.item;

public class SolidBucketItem {
}
