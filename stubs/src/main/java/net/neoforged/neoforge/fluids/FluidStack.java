// Stand-in for NeoForge: net.neoforged.neoforge.fluids.FluidStack.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.level.material.Fluid;

/** An amount (in millibuckets) of one fluid. */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0);

    private final Fluid fluid;
    private final int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    /**
     * The empty stack holds a null fluid, so this gives null, unlike NeoForge, which gives
     * Fluids.EMPTY for an empty stack.
     */
    public Fluid getFluid() {
        return fluid;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isEmpty() {
        return fluid == null || amount <= 0;
    }

    @Override
    public String toString() {
        return amount + "mB " + fluid;
    }
}
