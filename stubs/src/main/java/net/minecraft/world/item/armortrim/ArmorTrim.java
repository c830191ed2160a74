// Stand-in for Minecraft: net.minecraft.world.item.armortrim.ArmorTrim (a trim on a piece of armor).
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Holder;

public record ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {}
