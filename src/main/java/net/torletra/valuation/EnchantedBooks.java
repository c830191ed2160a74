package net.torletra.valuation;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.torletra.config.TorleTraConfig;

/**
 * Prices and sells enchanted books as individual (enchantment, level) variants.
 * A variant key is the enchantment id, a '#', and the level.
 * <p>
 * <b>Value model.</b>
 * <ul>
 *   <li><b>Base:</b> the cheapest way to obtain the level — the enchanting table (book, lapis and XP),
 *       a librarian trade (book and emeralds), or combining two books of the level below on an anvil.
 *       Each level costs at least 30% more than the one below.</li>
 *   <li><b>Usefulness:</b> the premium above a plain book is scaled by how many items the enchantment
 *       supports, and cut when a more common exclusive rival exists.</li>
 * </ul>
 * Curses are never offered and add no value.
 */
public final class EnchantedBooks {
    private EnchantedBooks() {}

    public record Offer(Holder<Enchantment> enchantment, int level, String variant) {}

    /**
     * Lists every non-curse enchantment at levels 1 through its max level, clamped to 1–10. If the
     * registry throws, the offers gathered so far are returned.
     */
    public static List<Offer> offers(RegistryAccess access) {
        List<Offer> out = new ArrayList<>();
        try {
            for (Holder.Reference<Enchantment> h : access.registryOrThrow(Registries.ENCHANTMENT).holders().toList()) {
                if (h.is(EnchantmentTags.CURSE)) continue;
                int max = Math.max(1, Math.min(10, h.value().getMaxLevel()));
                for (int lvl = 1; lvl <= max; lvl++) out.add(new Offer(h, lvl, variant(h, lvl)));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    public static String variant(Holder<Enchantment> h, int level) {
        // An enchantment without a registry key gives "?#level".
        return h.unwrapKey().map(k -> k.location().toString()).orElse("?") + "#" + level;
    }

    /**
     * Example: a book worth 10, a raw cost of 50 and usefulness 0.5 give 10 + 40×0.5 = 30. A raw
     * cost below the book's value yields just the book's value.
     */
    public static double value(Holder<Enchantment> h, int level) {
        double book = Math.max(0, ItemValuation.value(Items.BOOK));
        double raw = raw(h, level);
        // the book's own value always counts; only the premium above it follows usefulness
        return book + Math.max(0, raw - book) * usefulness(h);
    }

    // ---- model ----

    /** Cost of obtaining a single level, before usefulness scaling. Memoised per enchantment. */
    private static double raw(Holder<Enchantment> h, int level) {
        // Recursing into level-1 below fills lower levels first, so each level is computed once
        // per reset.
        Map<Integer, Double> memo = MEMO.computeIfAbsent(h, k -> new HashMap<>());
        Double known = memo.get(level);
        if (known != null) return known;

        net.minecraft.world.item.enchantment.Enchantment e = h.value();
        double book = Math.max(0, ItemValuation.value(Items.BOOK));
        double lapis = Math.max(0, ItemValuation.value(Items.LAPIS_LAZULI));
        double emerald = Math.max(0, ItemValuation.value(Items.EMERALD));
        double xp = TorleTraConfig.XP_LEVEL_VALUE.get();
        boolean treasure = h.is(EnchantmentTags.TREASURE);
        // rarer enchantments (lower weight) take more XP to roll
        double rarity = Math.pow(10.0 / Math.max(1, Math.min(10, e.getWeight())), 0.35);

        int cost;
        // If the minimum cost cannot be read, 5 per level is assumed.
        try { cost = Math.max(1, e.getMinCost(level)); } catch (Throwable t) { cost = 5 * level; }

        // cheapest way to obtain it
        double best = Double.MAX_VALUE;
        // table levels are 1–30: above that the table can never offer it, so there is no table route
        boolean table = !treasure && (h.is(EnchantmentTags.IN_ENCHANTING_TABLE)
                || (!h.is(EnchantmentTags.NON_TREASURE) && !treasure));
        if (table && cost <= 30) {
            // Lapis is counted for at most 3 pieces, however high the level.
            best = Math.min(best, book + lapis * Math.min(3, level) + xp * cost * rarity);
        }
        if (h.is(EnchantmentTags.TRADEABLE) && emerald > 0) {
            // librarian price estimate, doubled for treasure enchantments, capped at 64 emeralds
            double emeralds = Math.min(64, (2 + (5 + 10.0 * level) / 2 + 3 * level) * (treasure ? 2 : 1));
            best = Math.min(best, book + emeralds * emerald);
        }
        if (level > 1) {
            // combine two books of the level below on an anvil, plus the anvil's XP cost
            double anvil = 2 * raw(h, level - 1) + xp * Math.max(1, e.getAnvilCost()) * level;
            best = Math.min(best, anvil);
        }
        // fallback: table-style cost, scaled up for treasure enchantments
        double t = treasure ? TorleTraConfig.TREASURE_BOOK_MULTIPLIER.get() : 1.0;
        double found = book + lapis * Math.min(3, level) + xp * cost * rarity * t;
        // The fallback applies only when no table, trade or anvil route exists. Otherwise the
        // found value is ignored.
        if (best == Double.MAX_VALUE) best = found; // no table, trade or anvil route

        // Example: if level 1 costs 100, level 2 costs at least 130, even when a route is cheaper.
        if (level > 1) best = Math.max(best, raw(h, level - 1) * 1.3); // a higher level is never cheaper
        memo.put(level, best);
        return best;
    }

    private static final Map<Holder<Enchantment>, Map<Integer, Double>> MEMO = new HashMap<>();
    private static final Map<Holder<Enchantment>, Double> USE = new HashMap<>();
    /**
     * A value of -1 means the median support size has not been computed since the last reset.
     */
    private static double typicalSupport = -1;

    /**
     * Must run before values are recomputed, or stale prices from old config or registry data
     * persist.
     */
    static void reset() { MEMO.clear(); USE.clear(); typicalSupport = -1; }

    /**
     * Multiplier for a book's premium: grows with how many items the enchantment supports compared with
     * the median enchantment, clamped to 0.4–3.0, and cut by 40% if an exclusive rival has a higher weight.
     */
    static double usefulness(Holder<Enchantment> h) {
        Double known = USE.get(h);
        if (known != null) return known;
        if (typicalSupport < 0) {
            List<Integer> sizes = new ArrayList<>();
            try {
                RegistryAccess reg = ItemValuation.registryAccess();
                if (reg != null) for (Holder.Reference<Enchantment> o : reg.registryOrThrow(Registries.ENCHANTMENT).holders().toList())
                    sizes.add(support(o));
            } catch (Throwable ignored) {}
            Collections.sort(sizes);
            // Takes the median (upper middle) count of supported items. It falls back to 20 when
            // no registry is available and never goes below 1.
            typicalSupport = sizes.isEmpty() ? 20 : Math.max(1, sizes.get(sizes.size() / 2));
        }
        // Example: support equal to typical gives 1.0. Support 2 against typical 20 gives
        // (ln4/ln22)^1.5 ≈ 0.30, which is clamped to 0.4.
        double f = Math.pow(Math.log(2 + support(h)) / Math.log(2.0 + typicalSupport), 1.5);
        f = Math.max(0.4, Math.min(3.0, f));
        try {
            // Only one 40% cut applies, and only for a rival with a strictly higher weight.
            for (Holder<Enchantment> other : h.value().exclusiveSet())
                if (other != h && other.value().getWeight() > h.value().getWeight()) { f *= 0.6; break; }
        } catch (Throwable ignored) {}
        USE.put(h, f);
        return f;
    }

    private static int support(Holder<Enchantment> h) {
        // An unreadable definition counts as supporting one item.
        try { return h.value().definition().supportedItems().size(); } catch (Throwable t) { return 1; }
    }

    // ---- buying / selling ----

    /** Total value of an enchanted book (sum over its non-curse enchantments), or -1 if there is none. */
    public static double value(ItemStack stack) {
        ItemEnchantments stored = stack.get(DataComponents.STORED_ENCHANTMENTS);
        if (stored == null || stored.isEmpty()) return -1;
        double sum = 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> e : stored.entrySet()) {
            // curses add no value
            if (e.getKey().is(EnchantmentTags.CURSE)) continue;
            sum += value(e.getKey(), e.getIntValue());
        }
        // Curse-only books, or books whose value sums to 0, report -1 just like books with no
        // enchantments.
        return sum > 0 ? sum : -1;
    }

    /** The variant key of a single-enchantment book stack, or "" if it doesn't fit a variant. */
    public static String variantOf(ItemStack stack) {
        if (!stack.is(Items.ENCHANTED_BOOK)) return "";
        ItemEnchantments stored = stack.get(DataComponents.STORED_ENCHANTMENTS);
        // Books holding several enchantments have no variant key.
        if (stored == null || stored.size() != 1) return "";
        Object2IntMap.Entry<Holder<Enchantment>> e = stored.entrySet().iterator().next();
        return variant(e.getKey(), e.getIntValue());
    }

    public static ItemStack stack(RegistryAccess access, String variant) {
        try {
            // A key without '#' or with a non-numeric level throws and yields an empty stack.
            int hash = variant.lastIndexOf('#');
            ResourceLocation id = ResourceLocation.parse(variant.substring(0, hash));
            int level = Integer.parseInt(variant.substring(hash + 1));
            var holder = access.registryOrThrow(Registries.ENCHANTMENT)
                    .getHolder(ResourceKey.create(Registries.ENCHANTMENT, id));
            if (holder.isEmpty()) return ItemStack.EMPTY;
            ItemStack s = new ItemStack(Items.ENCHANTED_BOOK);
            ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            m.set(holder.get(), level);
            s.set(DataComponents.STORED_ENCHANTMENTS, m.toImmutable());
            return s;
        } catch (Throwable t) { return ItemStack.EMPTY; }
    }

    /** Full table of every offered variant's value. */
    static java.util.Map<String, Double> table(RegistryAccess access) {
        reset(); // drop cached values so datapack and config changes apply
        Map<String, Double> out = new LinkedHashMap<>();
        for (Offer o : offers(access)) {
            try {
                double v = value(o.enchantment(), o.level());
                // Variants worth nothing, and any variant whose pricing throws, are left out of
                // the table.
                if (v > 0) out.put(o.variant(), v);
            } catch (Throwable ignored) {}
        }
        return out;
    }
}
