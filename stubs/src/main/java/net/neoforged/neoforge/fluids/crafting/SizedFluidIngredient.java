// Stand-in for NeoForge: net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient.
package net.neoforged.neoforge.fluids.crafting;

import net.neoforged.neoforge.fluids.FluidStack;

/** A fluid ingredient with an amount in millibuckets. */
public record SizedFluidIngredient(FluidIngredient ingredient, int amount) {
    public FluidStack[] getFluids() {
        FluidStack[] base = ingredient.getStacks();
        FluidStack[] out = new FluidStack[base.length];
        for (int i = 0; i < base.length; i++) out[i] = new FluidStack(base[i].getFluid(), amount);
        return out;
    }
}
