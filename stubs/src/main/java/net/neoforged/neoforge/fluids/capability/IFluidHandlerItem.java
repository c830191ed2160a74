// Stand-in for NeoForge: net.neoforged.neoforge.fluids.capability.IFluidHandlerItem.
package net.neoforged.neoforge.fluids.capability;

public class IFluidHandlerItem {
}
