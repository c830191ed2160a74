// Stand-in for Minecraft: net.minecraft.nbt.DoubleTag.
package net.minecraft.nbt;

public class DoubleTag {
}
