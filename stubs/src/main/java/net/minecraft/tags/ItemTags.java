// Stand-in for Minecraft: net.minecraft.tags.ItemTags.
package net.minecraft.tags;

public class ItemTags {
}
