// Stand-in for Minecraft: net.minecraft.nbt.ListTag.
package net.minecraft.nbt;

public class ListTag {
}
