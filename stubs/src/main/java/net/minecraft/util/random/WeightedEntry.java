// Stand-in for Minecraft: net.minecraft.util.random.WeightedEntry.
package net.minecraft.util.random;

public class WeightedEntry {
}
