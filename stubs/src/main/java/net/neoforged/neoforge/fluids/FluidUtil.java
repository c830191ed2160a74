// Stand-in for NeoForge: net.neoforged.neoforge.fluids.FluidUtil.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/** Helpers over the fluid handler capability. */
public final class FluidUtil {
    private FluidUtil() {
    }

    /** The fluid in the stack's first non-empty tank, if it has a fluid handler. */
    public static Optional<FluidStack> getFluidContained(ItemStack stack) {
        if (stack.isEmpty()) return Optional.empty();
        IFluidHandlerItem h = Capabilities.FluidHandler.ITEM.getCapability(stack, null);
        if (h == null) return Optional.empty();
        for (int i = 0; i < h.getTanks(); i++) {
            FluidStack f = h.getFluidInTank(i);
            if (!f.isEmpty()) return Optional.of(f);
        }
        return Optional.empty();
    }
}
