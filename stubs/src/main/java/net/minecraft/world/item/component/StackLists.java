// Stand-in for Minecraft: helper comparing stack lists for the item components (not a product class).
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

final class StackLists {
    private StackLists() {}

    static boolean same(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (!ItemStack.matches(a.get(i), b.get(i))) return false;
        return true;
    }

    static int hash(List<ItemStack> l) {
        int h = 1;
        for (ItemStack s : l) h = 31 * h + (s.isEmpty() ? 0 : s.getItem().hashCode() * 31 + s.getCount());
        return h;
    }

    static List<ItemStack> copies(List<ItemStack> l) {
        return l.stream().map(ItemStack::copy).toList();
    }
}
