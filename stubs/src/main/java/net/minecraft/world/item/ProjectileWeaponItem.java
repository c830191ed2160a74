// Stand-in for Minecraft: net.minecraft.world.item.ProjectileWeaponItem.
package net.minecraft.world.item;

/**
 * Concrete here; Minecraft's class is abstract.
 */
public class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }
}
