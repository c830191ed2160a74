// Stand-in for Minecraft: net.minecraft.nbt.NbtIo.
package net.minecraft.nbt;

public class NbtIo {
}
