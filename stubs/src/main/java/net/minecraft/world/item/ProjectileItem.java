// Stand-in for Minecraft: net.minecraft.world.item.ProjectileItem (an item that can be shot or thrown).
package net.minecraft.world.item;

public interface ProjectileItem {
}
