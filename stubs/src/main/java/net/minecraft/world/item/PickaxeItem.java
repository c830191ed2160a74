// Stand-in for Minecraft: net.minecraft.world.item.PickaxeItem.
package net.minecraft.world.item;

/**
 * Minecraft's constructor also takes a tool material or tier.
 */
public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Properties properties) {
        super(properties);
    }
}
