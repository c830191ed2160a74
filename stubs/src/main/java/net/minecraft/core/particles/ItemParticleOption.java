// Stand-in for Minecraft: net.minecraft.core.particles.ItemParticleOption, item-break fragments showing a stack.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack item;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack item) {
        if (item.isEmpty()) throw new IllegalArgumentException("Empty stacks are not allowed");
        this.type = type;
        this.item = item.copy();
    }

    public ItemStack getItem() { return item; }
    @Override public ParticleType<ItemParticleOption> getType() { return type; }
    @Override public String toString() { return type + " " + item; }
}
