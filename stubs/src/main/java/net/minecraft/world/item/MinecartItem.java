// Stand-in for Minecraft: net.minecraft.world.item.MinecartItem.
package net.minecraft.world.item;

/**
 * Minecraft's constructor also takes the minecart kind.
 */
public class MinecartItem extends Item {
    public MinecartItem(Properties properties) {
        super(properties);
    }
}
