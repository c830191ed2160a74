// Stand-in for Minecraft: net.minecraft.world.item.HangingEntityItem.
package net.minecraft.world.item;

public class HangingEntityItem extends Item {
    /**
     * Minecraft also takes the entity type to place; none here.
     */
    public HangingEntityItem(Properties properties) {
        super(properties);
    }
}
