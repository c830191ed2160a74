// Stand-in for Minecraft: net.minecraft.world.item.Items.
package net.minecraft.world.item;

public class Items {
}
