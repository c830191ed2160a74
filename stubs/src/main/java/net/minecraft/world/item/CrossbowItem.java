// Stand-in for Minecraft: net.minecraft.world.item.CrossbowItem.
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
    /**
     * Loading and firing do nothing here, unlike Minecraft's crossbow.
     */
    public CrossbowItem(Properties properties) {
        super(properties);
    }
}
