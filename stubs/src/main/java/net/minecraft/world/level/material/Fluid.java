// Stand-in for Minecraft: a kind of fluid.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final Supplier<BlockState> legacyBlock;
    private final FluidState defaultState;

    public Fluid(Supplier<BlockState> legacyBlock) {
        this.legacyBlock = legacyBlock;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() { return defaultState; }
    BlockState createLegacyBlock() { return legacyBlock == null ? Blocks.AIR.defaultBlockState() : legacyBlock.get(); }

    /** The filled bucket: the item named <fluid>_bucket, or air for none. */
    public Item getBucket() {
        // The bucket is found by appending _bucket to the fluid's registry name; in Minecraft each
        // fluid returns its own bucket item.
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(this);
        if (id == null || this == Fluids.EMPTY) return Items.AIR;
        ResourceLocation bucket = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath() + "_bucket");
        return BuiltInRegistries.ITEM.containsKey(bucket) ? BuiltInRegistries.ITEM.get(bucket) : Items.AIR;
    }

    @SuppressWarnings("unchecked")
    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return (Holder.Reference<Fluid>) BuiltInRegistries.FLUID.wrapAsHolder(this);
    }
    public boolean is(TagKey<Fluid> tag) { return builtInRegistryHolder().is(tag); }
    /**
     * Identity only; in Minecraft water also matches flowing water, and lava flowing lava.
     */
    public boolean isSame(Fluid other) { return other == this; }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(this);
        return id == null ? "Fluid" : id.toString();
    }
}
