// Stand-in for Minecraft: net.minecraft.nbt.Tag.
package net.minecraft.nbt;

public class Tag {
}
