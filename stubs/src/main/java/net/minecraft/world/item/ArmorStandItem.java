// Stand-in for Minecraft: net.minecraft.world.item.ArmorStandItem.
package net.minecraft.world.item;

public class ArmorStandItem extends Item {
    /**
     * Using it places no armor stand here, unlike Minecraft.
     */
    public ArmorStandItem(Properties properties) {
        super(properties);
    }
}
