// Stand-in for NeoForge: net.neoforged.neoforge.fluids.crafting.FluidIngredient.
package net.neoforged.neoforge.fluids.crafting;

import java.util.List;

import net.neoforged.neoforge.fluids.FluidStack;

/** A recipe input matching any of some fluids. */
public class FluidIngredient {
    private final List<FluidStack> stacks;

    public FluidIngredient(List<FluidStack> stacks) {
        this.stacks = List.copyOf(stacks);
    }

    public FluidStack[] getStacks() {
        return stacks.toArray(new FluidStack[0]);
    }
}
