/*
 * Holds the shopping list as an insertion-ordered item-to-quantity map. add merges into existing
 * lines, set replaces or removes, quantities are capped at 99,999, and new lines stop at
 * MAX_LINES.
 */
package net.torletra.client;

import net.minecraft.world.item.Item;

/** Client-side shopping list: items and the quantities to buy. */
public final class ShoppingList {
    private ShoppingList() {}

    private static final java.util.Map<Item, Integer> ITEMS = new java.util.LinkedHashMap<>();
    public static final int MAX_LINES = 54;

    public static void add(Item item, int qty) {
        if (qty <= 0 || (!ITEMS.containsKey(item) && ITEMS.size() >= MAX_LINES)) return;
        ITEMS.merge(item, Math.min(99_999, qty), (a, b) -> Math.min(99_999, a + b));
    }

    public static void set(Item item, int qty) {
        if (qty <= 0) ITEMS.remove(item); else ITEMS.put(item, Math.min(99_999, qty));
    }

    /**
     * Returns the live map, so callers' changes bypass these caps.
     */
    public static java.util.Map<Item, Integer> items() { return ITEMS; }
    public static int size() { return ITEMS.size(); }
    public static void clear() { ITEMS.clear(); }
}
