// Stand-in for NeoForge: net.neoforged.neoforge.fluids.FluidUtil.
package net.neoforged.neoforge.fluids;

public class FluidUtil {
}
