// Stand-in for Minecraft: net.minecraft.world.item.MilkBucketItem.
package net.minecraft.world.item;

public class MilkBucketItem {
}
