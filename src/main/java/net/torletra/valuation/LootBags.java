package net.torletra.valuation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;

/**
 * Decides what goes into a loot bag, and what one is worth.
 *
 * <p>Each bag rolls a number of <i>kinds</i> (item types) from the configured
 * range for its level, each at a rarity drawn from the level's odds. Bag items
 * are drawn only from {@link ItemValuation#lootItems priced loot}.
 *
 * <p>{@link #sampledMax} simulates many rolls for a level with the same odds
 * the bags use and returns the top 1% value.
 */
public final class LootBags {

    private LootBags() {}

    /**
     * Chance a themed bag pulls from its theme rather than the whole pool.
     */
    public static final double THEME_CHANCE = 0.8;

    /**
     * Coarse kind of a bag item — drives the per-stack quantities.
     */
    public enum Kind { GEAR, MATERIALS, BLOCKS, FOOD, SMALL, OTHER }

    /**
     * One drawn loot-bag item: the stack plus its rarity tier. The tier rides
     * along because {@link ItemStack} does not carry it; rolls are sorted by it.
     */
    public record Pick(ItemStack stack, int rarity) {}

    /**
     * Item-tag keys in the {@code c} namespace that mark crafting materials
     * for {@link Kind#MATERIALS}.
     */
    private static final List<TagKey<Item>> MATERIAL_TAGS = new ArrayList<>();
    static {
        for (String t : new String[] {
                "ingots", "gems", "raw_materials", "dusts", "nuggets", "rods", "plates",
                "gears", "wires", "ores", "ender_pearls", "slime_balls", "leathers",
                "strings", "feathers", "bones", "gunpowders" }) {
            MATERIAL_TAGS.add(TagKey.create(Registries.ITEM,
                    ResourceLocation.fromNamespaceAndPath("c", t)));
        }
    }

    /** Rarity 0..4 tier of an item (0 = most common / cheapest). */
    static int rarityOf(Item item, double value, double difficulty) {
        // Thresholds are read in list order and counting stops at the first one the value misses.
        // With thresholds 10, 50, 200, 1000, a value of 60 gives tier 2. A list shorter than four
        // caps the price tier at its length.
        List<? extends Number> th = TorleTraConfig.RARITY_THRESHOLDS.get();
        int r = 0;
        while (r < 4 && r < th.size() && value >= th.get(r).doubleValue()) r++;
        // Difficulty can raise an item's tier above its price: one step past
        // the first configured bump, two past the second.
        List<? extends Number> bumps = TorleTraConfig.RARITY_DIFFICULTY_BUMPS.get();
        // The second bump is tested first, so difficulty past both adds exactly two, not three.
        if (bumps.size() > 1 && difficulty >= bumps.get(1).doubleValue()) r += 2;
        else if (!bumps.isEmpty() && difficulty >= bumps.get(0).doubleValue()) r++;
        // The item's own Minecraft rarity is a floor, not a fallback.
        int floor = 0;
        // Building a stack or reading its rarity may throw for an odd modded item. The floor then
        // stays 0.
        try {
            var mc = new ItemStack(item).getRarity();
            floor = mc == net.minecraft.world.item.Rarity.EPIC ? 3
                    : mc == net.minecraft.world.item.Rarity.RARE ? 2
                    : mc == net.minecraft.world.item.Rarity.UNCOMMON ? 1 : 0;
        } catch (Throwable ignored) {}
        // Price tier 4 plus two bumps reaches 6, so the result is clamped back into 0..4.
        return Math.max(0, Math.min(4, Math.max(r, floor)));
    }

    /**
     * Coarse kind of an item. Drives the {@link #quantity per-stack count}.
     * Generic and data-driven (stack size, food component, {@code #c:}
     * material tags), so it works for any modded item without a mod-specific
     * list.
     */
    static Kind kindOf(Item item, Holder<Item> h) {
        // The order of checks decides the kind. Anything that stacks to 1 is GEAR even if it is
        // food or a material, and material tags win over food. Any throw yields OTHER.
        try {
            ItemStack s = new ItemStack(item);
            int max = s.getMaxStackSize();
            if (max <= 1) return Kind.GEAR;                       // tools, armor, weapons
            for (TagKey<Item> t : MATERIAL_TAGS) if (h.is(t)) {
                // Materials that stack to 16 or less are handed out as small kinds.
                return max <= 16 ? Kind.SMALL : Kind.MATERIALS;
            }
            // Food that stacks to 16 or less counts as small, too.
            if (s.has(DataComponents.FOOD)) return max <= 16 ? Kind.SMALL : Kind.FOOD;
            // This is reached only by non-material, non-food items, so BLOCKS below applies only
            // to block items that stack past 16.
            if (max <= 16) return Kind.SMALL;                     // small stacks
            if (item instanceof BlockItem) return Kind.BLOCKS;
        } catch (Throwable ignored) {}
        return Kind.OTHER;
    }

    // --- Pricing ---------------------------------------------------------

    /**
     * Upper estimate of a level's bag value: the most valuable priced items up
     * to the highest rarity the level can roll, at their largest quantity.
     */
    public static double maxValue(int level0) {
        Item[] items = ItemValuation.lootItems();
        if (items.length == 0) return 0.0;
        double[] odds = TorleTraConfig.rarityOdds(level0);
        // This starts at the level's own tier because roll() can force the first kind there even
        // when its odds are zero. It is then raised to the highest tier with non-zero odds.
        int top = Math.max(0, Math.min(4, level0));
        for (int r = 0; r < odds.length; r++) {
            if (odds[r] > 0.0) top = Math.max(top, r);
        }
        // Headroom: two kinds more than the widest bag, a quarter on each stack.
        int kinds = TorleTraConfig.lootTypes(level0)[1] + 2;
        List<Double> best = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (ItemValuation.lootRarity[i] > top) continue;
            // This uses the largest configured count, clamped to the stack size and at least 1. A
            // 10-value item with a max count of 8 adds 10 × 8 × 1.25 = 100.
            int q = quantity(ItemValuation.lootKind[i], ItemValuation.lootRarity[i])[1];
            q = Math.max(1, Math.min(q, new ItemStack(items[i]).getMaxStackSize()));
            best.add(ItemValuation.lootValues[i] * q * 1.25);
        }
        best.sort(Comparator.reverseOrder());
        double sum = 0.0;
        // This sums the `kinds` most valuable entries, or all of them when the pool is smaller.
        for (int i = 0; i < Math.min(kinds, best.size()); i++) sum += best.get(i);
        return sum;
    }

    /**
     * Monte-Carlo the bag value for a level: roll the real pool with the
     * level's odds {@code n} times from a fixed seed, log the richest roll and
     * return the top 1%.
     */
    public static double sampledMax(net.minecraft.server.MinecraftServer server, int level0, int n) {
        // The seed depends only on the level, so the same pool and config give the same estimate
        // on every run.
        RandomSource random = RandomSource.create(24301L + level0 * 7919L);
        double[] odds = TorleTraConfig.rarityOdds(level0);
        double best = 0.0;
        String what = "";
        // Needs n >= 1, because the percentile index below is taken from this array.
        double[] totals = new double[n];
        for (int i = 0; i < n; i++) {
            double total = 0.0;
            StringBuilder sb = new StringBuilder();
            // These are the plain unthemed bag settings: no extra kinds, no mod-first draw and
            // nothing excluded as recent.
            for (Pick p : roll(server, random, level0, 0, null, false, java.util.Set.of(), odds)) {
                double v = ItemValuation.stackValue(p.stack());
                total += v;
                sb.append(p.stack()).append(String.format(java.util.Locale.ROOT, " $%.0f; ", v));
            }
            totals[i] = total;
            if (total > best) { best = total; what = sb.toString(); }
        }
        java.util.Arrays.sort(totals);
        // With n = 1000 this is index 990, the 991st smallest total. With n = 100 it is index 99,
        // the richest roll itself. The min keeps the index inside the array.
        double top = totals[Math.min(n - 1, (int) Math.floor(n * 0.99))];
        net.torletra.TorleTra.LOGGER.info(
                "Quest Bridge: level {} bags: top 1% ${}, richest ${} ({})",
                level0 + 1, Math.round(top), Math.round(best), what);
        return top;
    }

    // --- Quantities ------------------------------------------------------

    /** Per-stack [min,max] count for the kind × rarity from config, over the default fill. */
    public static int[] quantity(Kind kind, int rarity) {
        // Gear is always a single item, whatever the config says.
        if (kind == Kind.GEAR) return new int[] {1, 1};
        String key = kind.name().toLowerCase(Locale.ROOT);
        // Lines look like "kind=range,range,...", with one range per rarity. A rarity past the
        // last range reuses the last one. Only the first line naming the kind is used.
        for (String line : TorleTraConfig.LOOT_QUANTITIES.get()) {
            int eq = line.indexOf('=');
            if (eq < 0 || !line.substring(0, eq).trim().equalsIgnoreCase(key)) continue;
            String[] ranges = line.substring(eq + 1).split(",");
            if (ranges.length == 0) break;
            String range = ranges[Math.min(rarity, ranges.length - 1)].trim();
            try {
                String[] ab = range.split("-");
                int a = Integer.parseInt(ab[0].trim());
                int b = ab.length > 1 ? Integer.parseInt(ab[1].trim()) : a;
                // A range is "a-b" or a lone "a". Reversed bounds are swapped and anything below 1
                // is raised to 1. For example, "8-4" becomes [4, 8].
                return new int[] { Math.max(1, Math.min(a, b)), Math.max(1, Math.max(a, b)) };
            } catch (NumberFormatException e) {
                // A bad entry does not fall back to later lines for the same kind.
                break;  // bad entry → fall through to the default rarity fill
            }
        }
        // The default is 1..4 at rarity 0, shrinking to 1..1 at rarity 3 and 4.
        return new int[] { 1, Math.max(1, 4 - rarity) };
    }

    // --- Rolling ---------------------------------------------------------

    /**
     * Roll a bag's item stacks at a level. {@code odds} weighs the rarity of
     * each kind; {@code extraKinds} adds kinds on top of the configured range.
     * A pick whose {@link #key} is in {@code recent} is usually redrawn (kept
     * with {@code LOOT_REPEAT_CHANCE}) during the first tries. With
     * {@code modFirst} a mod is drawn first, then one of its items.
     */
    public static List<Pick> roll(net.minecraft.server.MinecraftServer server, RandomSource random, int level0,
                                   int extraKinds, @Nullable LootTheme theme, boolean modFirst,
                                   java.util.Set<String> recent, double[] odds) {
        List<Pick> out = new ArrayList<>();
        Item[] items = ItemValuation.lootItems();
        // An empty pool gives an empty bag.
        if (items.length == 0) return out;

        // Roll a random kind count in the configured range, then add the extra kinds.
        int[] range = TorleTraConfig.lootTypes(level0);
        // The range is inclusive and needs max >= min. With [2, 4] and one extra kind, the bag
        // rolls 3..5 kinds. Negative extras are ignored.
        int kinds = range[0] + random.nextInt(range[1] - range[0] + 1) + Math.max(0, extraKinds);
        java.util.Set<Integer> used = new java.util.HashSet<>();
        // Optionally the first kind comes from the bag's own rarity band;
        // the remaining kinds follow the odds.
        int own = Math.max(0, Math.min(4, level0));
        boolean needOwn = TorleTraConfig.LOOT_GUARANTEE_TIER.get();
        double keepRepeat = TorleTraConfig.LOOT_REPEAT_CHANCE.get();
        for (int k = 0; k < kinds; k++) {
            // The guaranteed first kind uses the level's tier, clamped to 0..4, instead of a
            // rolled one.
            int rarity = needOwn && k == 0 ? own : rollRarity(random, odds);
            // Try to land on an unused, not-just-seen item; after a few tries
            // just take an unused one so a thin pool can't stall the roll.
            Integer index = null;
            // Only the first 8 of the 12 attempts honour `recent`. The last 4 accept any unused
            // pick.
            for (int attempt = 0; attempt < 12 && index == null; attempt++) {
                Integer i = pick(random, nearestFilled(rarity), theme, modFirst);
                // An item is never used twice in one bag.
                if (i == null || used.contains(i)) continue;
                // A recent item survives only with probability keepRepeat. At 0.25 it is redrawn
                // three times in four.
                if (attempt < 8 && recent.contains(key(i))
                        && random.nextDouble() >= keepRepeat) continue;  // don't re-draw soon
                index = i;
            }
            // A kind can be dropped, so a bag may hold fewer kinds than rolled, or none.
            if (index == null) continue;                      // no usable pick this time
            used.add(index);
            // The pick's rarity comes from the item, not from the rolled tier, because
            // nearestFilled may have shifted the tier.
            out.add(new Pick(make(server, random, index, level0), ItemValuation.lootRarity[index]));
        }
        // Display low-rarity first so the common fill leads and the rare find
        // reveals last.
        out.sort((a, b) -> Integer.compare(a.rarity(), b.rarity()));
        return out;
    }

    /** Build one roll of an item: books get an enchantment level, the rest a stack. */
    private static ItemStack make(net.minecraft.server.MinecraftServer server, RandomSource random,
                                  int index, int level0) {
        int r = ItemValuation.lootRarity[index];
        Book book = ItemValuation.lootBook[index];
        if (book != null) {
            // Book level scales with the bag level (a share of the max level), ±1.
            int max = Math.max(1, book.enchantment().value().getMaxLevel());
            double[] target = {0.2, 0.4, 0.6, 0.8, 1.0};
            // With max level 5 at level index 2, this gives round(5 × 0.6) = 3, then 2..4. At
            // level index 0 a max-1 enchantment gives 0 ± 1, which is clamped to 1 below.
            int lvl = (int) Math.round(max * target[Math.max(0, Math.min(4, level0))]) + random.nextInt(3) - 1;
            lvl = Math.max(1, Math.min(max, lvl));
            return bookStack(book, lvl);
        }

        Item item = ItemValuation.lootItems()[index];
        int[] q = quantity(ItemValuation.lootKind[index], r);
        int max = new ItemStack(item).getMaxStackSize();
        // The inclusive q range is capped by the stack size. For example, q [4, 8] gives 4..8,
        // while an unstackable item gives 1.
        int count = Math.max(1, Math.min(max, q[0] + random.nextInt(q[1] - q[0] + 1)));
        ItemStack stack = new ItemStack(item, count);
        // Occasionally enchant by rarity — single items only, so a stack keeps
        // its count.
        if (count == 1 && stack.isEnchantable()
                && random.nextInt(100) < TorleTraConfig.listInt(TorleTraConfig.LOOT_ENCHANT_CHANCE.get(), r, 0)) {
            try {
                int power = TorleTraConfig.listInt(TorleTraConfig.LOOT_ENCHANT_POWER.get(), r, 15);
                // Enchanting needs the server's registries to resolve enchantments.
                stack = EnchantmentHelper.enchantItem(random, stack, power, server.registryAccess(), java.util.Optional.empty());
            } catch (Throwable ignored) {}  // a quirky item that can't enchant harmlessly stays plain
        }
        return stack;
    }

    /** An enchantment offered as a book, with its rarity tier, value and theme. */
    public record Book(Holder<Enchantment> enchantment, int rarity, double value, @Nullable LootTheme theme) {}

    /** @return a fresh Enchanted Book carrying the given enchantment at level. */
    public static ItemStack bookStack(Book book, int level) {
        ItemStack stack = new ItemStack(Items.ENCHANTED_BOOK);
        // The book starts empty and carries exactly one stored enchantment.
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        m.set(book.enchantment(), level);
        stack.set(DataComponents.STORED_ENCHANTMENTS, m.toImmutable());
        return stack;
    }

    /** Dedup key for a pick — matches the picked stack's {@link #keyOf}. */
    static String key(int index) {
        // This must equal keyOf() of the stack make() builds for this index, or `recent` would
        // never match it. An unregistered holder gives "book:?".
        Book b = ItemValuation.lootBook[index];
        if (b != null) return "book:" + b.enchantment().unwrapKey().map(k -> k.location().toString()).orElse("?");
        return BuiltInRegistries.ITEM.getKey(ItemValuation.lootItems()[index]).toString();
    }

    /**
     * Dedup key for a <i>drawn</i> bag stack, matching {@link #key(int)}:
     * "book:" plus the first stored enchantment's id for an enchanted book,
     * else the item id.
     */
    public static String keyOf(ItemStack stack) {
        if (stack.is(Items.ENCHANTED_BOOK)) {
            ItemEnchantments e = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
            // Only the first stored enchantment counts. A book with none falls through to the item
            // id.
            for (var it = e.keySet().iterator(); it.hasNext(); ) {
                Holder<Enchantment> h = it.next();
                return "book:" + h.unwrapKey().map(k -> k.location().toString()).orElse("?");
            }
        }
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** All non-curse enchantments in the registry, each tiered by weight/treasure, valued, themed. */
    static List<Book> books(net.minecraft.server.MinecraftServer server) {
        List<Book> out = new ArrayList<>();
        // On failure the warning is logged and the books gathered so far are still returned.
        try {
            Registry<Enchantment> reg = server.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
            for (Holder.Reference<Enchantment> h : reg.holders().toList()) {
                if (h.is(EnchantmentTags.CURSE)) continue;  // curses aren't bag loot
                Enchantment e = h.value();
                // Rare and treasure enchants sit in higher tiers.
                int weight = Math.max(1, e.getWeight());
                boolean treasure = h.is(EnchantmentTags.TREASURE);
                // This gives weight ≤ 2 → 2, else 1, plus 1 for treasure, so book tiers are always
                // 1..3.
                int rarity = (weight <= 2 ? 2 : 1) + (treasure ? 1 : 0);
                int max = Math.max(1, e.getMaxLevel());
                // The book is valued at its maximum level.
                double value = EnchantedBooks.value(h, max);
                out.add(new Book(h, Math.min(4, rarity), value, themeOf(e)));
            }
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not list enchantments for loot bags: {}", t.toString());
        }
        return out;
    }

    /** Theme of an enchantment from the first supported item that is a weapon
     *  or armor (combat) or a digging tool or fishing rod (gathering); null if
     *  none is. */
    @Nullable
    private static LootTheme themeOf(Enchantment e) {
        try {
            // The first supported item that matches wins. For each item, combat is tested before
            // gathering.
            for (Holder<Item> h : e.definition().supportedItems()) {
                Item i = h.value();
                if (i instanceof net.minecraft.world.item.SwordItem
                        || i instanceof net.minecraft.world.item.ArmorItem
                        || i instanceof net.minecraft.world.item.BowItem
                        || i instanceof net.minecraft.world.item.CrossbowItem
                        || i instanceof net.minecraft.world.item.TridentItem) return LootTheme.COMBAT;
                if (i instanceof net.minecraft.world.item.DiggerItem
                        || i instanceof net.minecraft.world.item.FishingRodItem) return LootTheme.GATHERING;
            }
        } catch (Throwable ignored) {}
        return null;  // no themed item, or a thrown read — treat as unthemed
    }

    /** Pick a rarity 0..4 from a probability vector. */
    private static int rollRarity(RandomSource random, double[] odds) {
        double total = 0;
        for (double o : odds) total += o;
        // The odds need not sum to 1. With {0.5, 0.3, 0.2} and x = 0.6, the loop returns 1. The
        // guard keeps all-zero odds from scaling to NaN.
        double x = random.nextDouble() * Math.max(1e-9, total);
        for (int r = 0; r < odds.length; r++) {
            x -= odds[r];
            if (x < 0) return r;
        }
        // This is reached when all odds are zero, or when rounding leaves x at or above 0 after
        // the last tier.
        return 0;
    }

    /** Nearest rarity tier that actually has items (fallback for thin tiers). */
    private static int nearestFilled(int rarity) {
        // The counts are rebuilt on every call, and every tier value must be in 0..4.
        int[] counts = new int[5];
        for (int r : ItemValuation.lootRarity) counts[r]++;
        for (int d = 0; d < 5; d++) {
            // At equal distance the lower tier is preferred. Distance 0 is the tier itself.
            if (rarity - d >= 0 && counts[rarity - d] > 0) return rarity - d;
            if (rarity + d <= 4 && counts[rarity + d] > 0) return rarity + d;
        }
        return 0;
    }

    /**
     * Pick an item index at a rarity, preferring the given theme most of the
     * time. With {@code modFirst} a mod is drawn uniformly first, then one of
     * its items.
     */
    @Nullable
    private static Integer pick(RandomSource random, int rarity, @Nullable LootTheme theme, boolean modFirst) {
        int[] rar = ItemValuation.lootRarity;
        List<Integer> any = new ArrayList<>();
        List<Integer> themed = new ArrayList<>();
        // fits is indexed by item index, and the table is selected by the theme's ordinal.
        boolean[] fits = theme == null ? null : ItemValuation.lootThemes[theme.ordinal()];
        for (int i = 0; i < rar.length; i++) {
            if (rar[i] != rarity) continue;
            any.add(i);
            if (fits != null && fits[i]) themed.add(i);
        }
        // Theme focus: themed bags prefer their theme's items. Unthemed bags
        // (theme == null) draw from the whole tier.
        List<Integer> from = (!themed.isEmpty() && random.nextDouble() < THEME_CHANCE) ? themed : any;
        if (from.isEmpty()) return null;
        if (!modFirst) return from.get(random.nextInt(from.size()));
        String[] ns = ItemValuation.lootNamespaces();
        // Mods are kept in order of first appearance.
        Map<String, List<Integer>> byMod = new LinkedHashMap<>();
        for (int i : from) byMod.computeIfAbsent(ns[i], x -> new ArrayList<>()).add(i);
        List<List<Integer>> mods = new ArrayList<>(byMod.values());
        // Each mod is equally likely, regardless of how many items it has. If one mod has 9 items
        // and another has 1, that single item is drawn half the time.
        List<Integer> chosen = mods.get(random.nextInt(mods.size()));
        return chosen.get(random.nextInt(chosen.size()));
    }
}
