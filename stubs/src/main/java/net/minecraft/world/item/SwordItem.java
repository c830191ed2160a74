// Stand-in for Minecraft: net.minecraft.world.item.SwordItem.
package net.minecraft.world.item;

public class SwordItem {
}
