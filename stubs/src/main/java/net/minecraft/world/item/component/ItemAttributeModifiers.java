// Stand-in for Minecraft: net.minecraft.world.item.component.ItemAttributeModifiers.
package net.minecraft.world.item.component;

public class ItemAttributeModifiers {
}
