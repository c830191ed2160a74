// Stand-in for Minecraft: net.minecraft.world.item.enchantment.EnchantmentHelper.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}
