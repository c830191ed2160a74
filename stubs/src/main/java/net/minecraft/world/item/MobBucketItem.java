// Stand-in for Minecraft: net.minecraft.world.item.MobBucketItem.
package net.minecraft.world.item;

public class MobBucketItem {
}
