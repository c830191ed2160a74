// Stand-in for Minecraft: a block space filled with a fluid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluid;

public class LiquidBlock extends Block {
    private final java.util.function.Supplier<Fluid> fluid;

    public LiquidBlock(java.util.function.Supplier<Fluid> fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    public Fluid fluid() { return fluid.get(); }

    /**
     * Always gives the fluid's default state, whereas Minecraft picks a source or flowing state
     * from the block's level.
     */
    @Override
    protected FluidState getFluidState(BlockState state) { return fluid.get().defaultFluidState(); }
}
