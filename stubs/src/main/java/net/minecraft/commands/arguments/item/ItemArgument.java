// Stand-in for Minecraft: net.minecraft.commands.arguments.item.ItemArgument.
package net.minecraft.commands.arguments.item;

public class ItemArgument {
}
