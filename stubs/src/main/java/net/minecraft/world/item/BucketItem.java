// Stand-in for Minecraft: net.minecraft.world.item.BucketItem.
package net.minecraft.world.item;

public class BucketItem {
}
