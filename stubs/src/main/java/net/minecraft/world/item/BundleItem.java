// Stand-in for Minecraft: net.minecraft.world.item.BundleItem.
package net.minecraft.world.item;

public class BundleItem extends Item {
    public BundleItem(Properties properties) {
        super(properties);
    }
}
