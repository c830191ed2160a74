// Stand-in for Minecraft: net.minecraft.core.HolderSet.
package net.minecraft.core;

public class HolderSet<T> {
}
