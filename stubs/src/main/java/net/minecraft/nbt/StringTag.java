// Stand-in for Minecraft: net.minecraft.nbt.StringTag.
package net.minecraft.nbt;

public class StringTag {
}
