// Stand-in for Minecraft: net.minecraft.world.item.Equipable.
package net.minecraft.world.item;

public class Equipable {
}
