// Stand-in for Minecraft: net.minecraft.world.item.EmptyMapItem.
package net.minecraft.world.item;

public class EmptyMapItem extends Item {
    /**
     * Using it makes no filled map here, unlike Minecraft.
     */
    public EmptyMapItem(Properties properties) {
        super(properties);
    }
}
