// Stand-in for Minecraft: net.minecraft.world.inventory.ChestMenu.
package net.minecraft.world.inventory;

public class ChestMenu {
}
