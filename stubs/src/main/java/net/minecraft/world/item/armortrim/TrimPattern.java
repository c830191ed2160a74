// Stand-in for Minecraft: net.minecraft.world.item.armortrim.TrimPattern.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Lacks Minecraft's description and decal fields.
 */
public record TrimPattern(ResourceLocation assetId, Holder<Item> templateItem) {}
