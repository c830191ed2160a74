// Stand-in for Minecraft: net.minecraft.world.item.crafting.Ingredient (which items may fill a recipe slot).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * getItems resolves tags against the item registry on every call and returns a fresh array,
 * whereas Minecraft's Ingredient builds its item array once and returns that cached array
 * afterwards.
 */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), List.of());

    private final List<Item> items;
    private final List<TagKey<Item>> tags;

    private Ingredient(List<Item> items, List<TagKey<Item>> tags) {
        this.items = items;
        this.tags = tags;
    }

    public static Ingredient of(ItemLike... items) {
        return items.length == 0 ? EMPTY : new Ingredient(Arrays.stream(items).map(ItemLike::asItem).toList(), List.of());
    }

    public static Ingredient of(ItemStack... stacks) {
        return new Ingredient(Arrays.stream(stacks).filter(s -> !s.isEmpty()).map(ItemStack::getItem).toList(), List.of());
    }

    public static Ingredient of(TagKey<Item> tag) { return new Ingredient(List.of(), List.of(tag)); }

    /** Any of the given alternatives. */
    public static Ingredient anyOf(List<Item> items, List<TagKey<Item>> tags) {
        return items.isEmpty() && tags.isEmpty() ? EMPTY : new Ingredient(List.copyOf(items), List.copyOf(tags));
    }

    /** One stack of each matching item; tags are read from the item registry now. */
    public ItemStack[] getItems() {
        Set<Item> all = new LinkedHashSet<>(items);
        if (!tags.isEmpty()) {
            for (Item item : BuiltInRegistries.ITEM) {
                for (TagKey<Item> t : tags) if (item.builtInRegistryHolder().is(t)) { all.add(item); break; }
            }
        }
        List<ItemStack> out = new ArrayList<>();
        for (Item i : all) out.add(new ItemStack(i));
        return out.toArray(ItemStack[]::new);
    }

    @Override public boolean test(ItemStack stack) {
        // A null stack matches the empty ingredient here, whereas Minecraft's Ingredient returns
        // false for null before checking anything else.
        if (stack == null || stack.isEmpty()) return isEmpty();
        if (items.contains(stack.getItem())) return true;
        for (TagKey<Item> t : tags) if (stack.is(t)) return true;
        return false;
    }

    public boolean isEmpty() { return items.isEmpty() && tags.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof Ingredient i && i.items.equals(items) && i.tags.equals(tags); }
    @Override public int hashCode() { return items.hashCode() * 31 + tags.hashCode(); }
    @Override public String toString() { return "Ingredient" + items + tags; }
}
