// Stand-in for Minecraft: net.minecraft.world.item.ProjectileItem.
package net.minecraft.world.item;

public class ProjectileItem {
}
