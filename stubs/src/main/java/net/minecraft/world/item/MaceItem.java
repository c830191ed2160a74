// Stand-in for Minecraft: net.minecraft.world.item.MaceItem.
package net.minecraft.world.item;

public class MaceItem {
}
