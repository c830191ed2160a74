// Stand-in for Minecraft: net.minecraft.tags.EnchantmentTags.
package net.minecraft.tags;

public class EnchantmentTags {
}
