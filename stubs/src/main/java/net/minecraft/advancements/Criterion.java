// Stand-in for Minecraft: net.minecraft.advancements.Criterion.
package net.minecraft.advancements;

public class Criterion<T> {
}
