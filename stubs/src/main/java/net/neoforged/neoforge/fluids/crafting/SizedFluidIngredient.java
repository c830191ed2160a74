// Stand-in for NeoForge: net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient.
package net.neoforged.neoforge.fluids.crafting;

public class SizedFluidIngredient {
}
