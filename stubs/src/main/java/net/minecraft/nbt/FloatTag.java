// Stand-in for Minecraft: net.minecraft.nbt.FloatTag.
package net.minecraft.nbt;

public class FloatTag {
}
