// Stand-in for Minecraft: net.minecraft.world.item.ArrowItem.
package net.minecraft.world.item;

public class ArrowItem extends Item implements ProjectileItem {
    /**
     * Minecraft's ArrowItem builds the arrow entity for a shot; this stub builds none.
     */
    public ArrowItem(Properties properties) {
        super(properties);
    }
}
