// Stand-in for Minecraft: net.minecraft.world.item.ShovelItem.
package net.minecraft.world.item;

/**
 * Minecraft's constructor also takes a tool material or tier.
 */
public class ShovelItem extends DiggerItem {
    public ShovelItem(Properties properties) {
        super(properties);
    }
}
