// Stand-in for Minecraft: net.minecraft.world.item.component.ItemContainerContents (the slots of a container item).
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    /** Keeps the list up to its last non-empty stack. */
    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = stacks.size() - 1;
        while (last >= 0 && stacks.get(last).isEmpty()) last--;
        List<ItemStack> kept = new ArrayList<>();
        for (int i = 0; i <= last; i++) kept.add(stacks.get(i).copy());
        return kept.isEmpty() ? EMPTY : new ItemContainerContents(List.copyOf(kept));
    }

    public void copyInto(List<ItemStack> into) {
        for (int i = 0; i < into.size(); i++) into.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    public ItemStack copyOne() { return items.isEmpty() ? ItemStack.EMPTY : items.get(0).copy(); }
    public Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }
    public Stream<ItemStack> nonEmptyStream() { return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy); }
    public Iterable<ItemStack> nonEmptyItems() { return items.stream().filter(s -> !s.isEmpty()).toList(); }
    public Iterable<ItemStack> nonEmptyItemsCopy() { return nonEmptyStream().toList(); }

    @Override public boolean equals(Object o) { return o instanceof ItemContainerContents c && StackLists.same(items, c.items); }
    @Override public int hashCode() { return StackLists.hash(items); }
    @Override public String toString() { return "ItemContainerContents" + items; }
}
