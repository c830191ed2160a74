// Stand-in for Minecraft: net.minecraft.world.entity.projectile.ThrowableItemProjectile.
package net.minecraft.world.entity.projectile;

public class ThrowableItemProjectile {
}
