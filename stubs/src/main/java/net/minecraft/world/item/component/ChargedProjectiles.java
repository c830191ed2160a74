// Stand-in for Minecraft: net.minecraft.world.item.component.ChargedProjectiles (what a crossbow is loaded with).
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());
    private final List<ItemStack> items;

    private ChargedProjectiles(List<ItemStack> items) { this.items = items; }

    public static ChargedProjectiles of(ItemStack stack) { return new ChargedProjectiles(List.of(stack.copy())); }
    public static ChargedProjectiles of(List<ItemStack> stacks) { return new ChargedProjectiles(StackLists.copies(stacks)); }

    public List<ItemStack> getItems() { return StackLists.copies(items); }
    public boolean isEmpty() { return items.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof ChargedProjectiles c && StackLists.same(items, c.items); }
    @Override public int hashCode() { return StackLists.hash(items); }
    @Override public String toString() { return "ChargedProjectiles" + items; }
}
