// Stand-in for Minecraft: the fluid in a block space.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }
    /**
     * Every non-empty state counts as a source here.
     */
    public boolean isSource() { return !isEmpty(); }
    public BlockState createLegacyBlock() { return fluid.createLegacyBlock(); }
}
