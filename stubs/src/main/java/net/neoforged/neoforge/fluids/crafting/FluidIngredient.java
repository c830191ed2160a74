// Stand-in for NeoForge: net.neoforged.neoforge.fluids.crafting.FluidIngredient.
package net.neoforged.neoforge.fluids.crafting;

public class FluidIngredient {
}
