// Stand-in for Minecraft: net.minecraft.world.item.component.BundleContents (the stacks inside a bundle).
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * No weight tracking here, unlike Minecraft's bundle contents, which compute a fractional fill
 * weight from the stacks.
 */
public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());
    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) { this.items = StackLists.copies(items); }

    public Iterable<ItemStack> items() { return items; }
    public Iterable<ItemStack> itemsCopy() { return StackLists.copies(items); }
    public ItemStack getItemUnsafe(int i) { return items.get(i); }
    public int size() { return items.size(); }
    public boolean isEmpty() { return items.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof BundleContents c && StackLists.same(items, c.items); }
    @Override public int hashCode() { return StackLists.hash(items); }
    @Override public String toString() { return "BundleContents" + items; }
}
