// Stand-in for NeoForge: net.neoforged.neoforge.fluids.capability.IFluidHandlerItem.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/** The fluid tanks of an item stack. */
public interface IFluidHandlerItem {
    int getTanks();

    FluidStack getFluidInTank(int tank);

    ItemStack getContainer();
}
