// Stand-in for Minecraft: net.minecraft.world.item.component.ItemContainerContents.
package net.minecraft.world.item.component;

public class ItemContainerContents {
}
