// Stand-in for Minecraft: net.minecraft.nbt.LongArrayTag.
package net.minecraft.nbt;

public class LongArrayTag {
}
