// Stand-in for NeoForge: net.neoforged.neoforge.capabilities.ItemCapability.
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Something an item stack can offer (energy, fluids), with the providers registered per item. */
public final class ItemCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> type;
    private final Map<Item, BiFunction<ItemStack, C, T>> providers = new ConcurrentHashMap<>();

    private ItemCapability(ResourceLocation name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> type) {
        return new ItemCapability<>(name, type);
    }

    public ResourceLocation name() {
        return name;
    }

    public Class<T> typeClass() {
        return type;
    }

    public void register(Item item, BiFunction<ItemStack, C, T> provider) {
        providers.put(item, provider);
    }

    /** What the stack offers, or null when its item has no provider. */
    @Nullable
    public T getCapability(ItemStack stack, @Nullable C context) {
        BiFunction<ItemStack, C, T> p = providers.get(stack.getItem());
        return p == null ? null : p.apply(stack, context);
    }
}
