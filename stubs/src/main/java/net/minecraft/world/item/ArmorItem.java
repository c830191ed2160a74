// Stand-in for Minecraft: net.minecraft.world.item.ArmorItem.
package net.minecraft.world.item;

public class ArmorItem {
}
