// Stand-in for Minecraft: net.minecraft.tags.TagKey.
package net.minecraft.tags;

public class TagKey<T> {
}
