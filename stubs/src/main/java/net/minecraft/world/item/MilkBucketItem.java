// Stand-in for Minecraft: net.minecraft.world.item.MilkBucketItem.
package net.minecraft.world.item;

/**
 * Adds no drinking behavior, unlike Minecraft's milk bucket, which clears effects.
 */
public class MilkBucketItem extends Item {
    public MilkBucketItem(Properties properties) {
        super(properties);
    }
}
