// Stand-in for Minecraft: net.minecraft.util.random.WeightedEntry.
package net.minecraft.util.random;

/** Something with a weight for weighted random picks. */
public interface WeightedEntry {
    Weight getWeight();
}
