// Stand-in for NeoForge: net.neoforged.neoforge.fluids.FluidStack.
package net.neoforged.neoforge.fluids;

public class FluidStack {
}
