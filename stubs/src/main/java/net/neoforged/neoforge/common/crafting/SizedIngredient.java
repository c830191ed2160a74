// Stand-in for NeoForge: net.neoforged.neoforge.common.crafting.SizedIngredient.
package net.neoforged.neoforge.common.crafting;

public class SizedIngredient {
}
