// Stand-in for Minecraft: net.minecraft.world.item.BowItem.
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    /**
     * Releasing it shoots nothing here, unlike Minecraft's bow.
     */
    public BowItem(Properties properties) {
        super(properties);
    }
}
