// Stand-in for Minecraft: net.minecraft.world.item.armortrim.TrimMaterial.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;

/**
 * Only two of Minecraft's fields; no description or material overrides.
 */
public record TrimMaterial(String assetName, Holder<Item> ingredient) {}
