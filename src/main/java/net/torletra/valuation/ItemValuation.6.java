package net.torletra.valuation;

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;

/** Computes a price for every item, recording where each price came from. */
public final class ItemValuation {
    public enum Source { FIXED, MINED, FARM, LOOT, RECIPE, TAG, FOOD, ESTIMATE }

    /** A price and the audit trail behind it. */
    public record PriceInfo(double value, Source source, net.minecraft.resources.ResourceLocation recipe, String how) {}

    private static final it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap<Item> VALUES = new it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap<>();
    private static final java.util.Map<Item, Source> SOURCE = new HashMap<>();
    private static final java.util.Map<Item, net.minecraft.resources.ResourceLocation> RECIPE_USED = new HashMap<>();
    private static final java.util.Map<Item, String> WHY = new HashMap<>();

    /** Items that are not sold. */
    private static final java.util.Set<Item> EXCLUDED = new java.util.HashSet<>();
    /** Items capped by the exploit guard, and their prices before the cap. */
    private static final java.util.Map<Item, Double> GUARDED = new HashMap<>();

    /** Recipes grouped by their output. */
    private static java.util.Map<Item, List<RecipeShape>> recipesByOutput = Map.of();

    /** Items whose sell price was capped, with the reason. */
    private static final java.util.Map<Item, String> SELL_CAPPED;

    /** Items whose price is anchored; the cross-check leaves them alone. */
    private static final java.util.Set<Item> ANCHORED;

    /** Per-price confidence, derived after the price pass. */
    private static final java.util.Map<Item, Confidence> CONFIDENCE;
    /** Prices the cross-check found suspicious, item to reason. */
    private static final java.util.Map<Item, String> FLAGS;
    /** Prices the cross-check repriced: item to its value before. */
    private static final java.util.Map<Item, Double> RECHECKED;
    /** Grounded medians of likeness tags, cached per round. */
    private static final Map<TagKey<Item>, Double> TAG_MEDIANS;
    /** Name prefixes that mark an upgraded version of a plain item. */
    private static final String[] UPGRADE_PREFIXES;
    private static final Map<Item, ItemClass.Stats> STATS;
    private static final Object2DoubleOpenHashMap<Item> COST;
    private static final Map<Item, Score> SCORES;
    private static final Set<Item> SPECIAL;
    private static boolean fromCacheNow;

    public record Score(double basePoints, double bonusPoints, double appliedBonus, List<Criteria.Hit> hits) {}

    /** The kind of process a recipe stands for. */
    enum Kind {
        CRAFTING, COOKING, CAMPFIRE, CUTTING, SMITHING, CONVERSION, TRADE, MACHINE;

        static Kind of(RecipeType<?> type) {
            if (type == RecipeType.CRAFTING) return CRAFTING;
            if (type == RecipeType.SMELTING || type == RecipeType.BLASTING || type == RecipeType.SMOKING) return COOKING;
            if (type == RecipeType.CAMPFIRE_COOKING) return CAMPFIRE;
            if (type == RecipeType.STONECUTTING) return CUTTING;
            if (type == RecipeType.SMITHING) return SMITHING;
            return MACHINE;
        }
    }

    /**
     * The declaration order is used by ordinal to step confidence down, so it must stay lowest to
     * highest.
     */
    public enum Confidence { LOW, MEDIUM, HIGH }

    public static Confidence confidenceOf(Item item) {
        // Items with no rating, including every item before rateConfidence has run, read as LOW.
        return CONFIDENCE.getOrDefault(item, Confidence.LOW);
    }

    public static java.util.Map<Item, String> flags() {
        return java.util.Collections.unmodifiableMap(FLAGS);
    }

    public static java.util.Map<Item, Double> rechecked() {
        return java.util.Collections.unmodifiableMap(RECHECKED);
    }

    // ---- The cross-check pass ----

    /** Whether an item's price rests on a solid, direct route. */
    private static boolean solid(Item item) {
        Source s = SOURCE.get(item);
        if (s == Source.FIXED || s == Source.MINED || s == Source.FARM) return true;
        // A loot price is solid only if at least one route to the item is repeatable.
        if (s == Source.LOOT) return routesOf(item).stream().anyMatch(r -> r.kind().repeatable());
        if (s == Source.RECIPE) {
            RecipeShape r = usedRecipe(item);
            // A recipe-priced item with no recorded recipe counts as solid. Otherwise the recipe
            // must be complete and neither a machine nor a trade.
            return r == null || !r.partial && r.kind != Kind.MACHINE && r.kind != Kind.TRADE;
        }
        return false; // tag, food, estimate
    }

    /** Whether a tag describes the item's nature, not our own housekeeping. */
    static boolean likeness(net.minecraft.tags.TagKey<Item> tag) {
        String ns = tag.location().getNamespace();
        String path = tag.location().getPath();
        return !ns.equals("torletra") && !path.contains("hidden") && !path.contains("blacklist")
                && !path.contains("not_");
    }

    /**
     * The grounded median of the tightest likeness tag the item belongs to,
     * or -1 if none has one.
     */
    private static double tagPath(Item item) {
        Holder<Item> holder = BuiltInRegistries.ITEM.wrapAsHolder(item);
        double best = -1;
        int bestSize = Integer.MAX_VALUE;
        for (net.minecraft.tags.TagKey<Item> tag : holder.tags().toList()) {
            if (!likeness(tag)) continue;
            int size = BuiltInRegistries.ITEM.getTag(tag).map(net.minecraft.core.HolderSet::size).orElse(0);
            // Tags with fewer than 3 or more than 300 members are ignored.
            if (size < 3 || size > 300) continue;
            // Prefer the tightest tag that has a grounded median.
            if (size < bestSize) {
                // The cache also stores non-positive medians, so a tag without one is not
                // recomputed within a round.
                double m = TAG_MEDIANS.computeIfAbsent(tag, ItemValuation::groundedMedian);
                if (m > 0) { best = m; bestSize = size; }
            }
        }
        return best;
    }

    // ---- The verification pass ----

    private static int verify(java.util.Set<Item> fixed) {
        int repaired = 0;
        // If this is zero or less, no round runs and nothing is repaired.
        int rounds = net.torletra.config.TorleTraConfig.CHECK_ROUNDS.get();
        for (int round = 1; round <= rounds; round++) {
        int changed = 0;
        // Each round starts from fresh flags and tag medians.
        FLAGS.clear();
        TAG_MEDIANS.clear();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || fixed.contains(item) || EXCLUDED.contains(item)
                    || SPECIAL.contains(item)) continue;
            // Anchored items are skipped only in this pass. The ladder and recipe-floor passes
            // below do not check the anchor.
            if (ANCHORED.contains(item)) continue;
            double now = VALUES.getDouble(item);
            if (now <= 0) continue;
            try {
                Paths ps = paths(item);
                double consensus = ps.consensus();
                if (consensus <= 0) continue;
                // The ratio of the current price to the consensus. Within a factor of four either
                // way it is left alone. For example, 10 against 3 gives 3.33 and is kept, while 10
                // against 2 gives 5 and is acted on.
                double off = now / consensus;
                if (off <= 4.0 && off >= 0.25) continue;
                if (solid(item)) {
                    // A solid price is only flagged, not changed.
                    FLAGS.put(item, String.format(java.util.Locale.ROOT,
                            "found a solid way at %s, but similar items suggest %s",
                            net.torletra.util.Money.format(net.torletra.util.Money.toCentsCeil(now)),
                            net.torletra.util.Money.format(net.torletra.util.Money.toCentsCeil(consensus))));
                } else {
                    // Reprice by the path closest to the consensus.
                    int pick = 0;
                    // Closeness is measured on the log of the ratio, so half and double the
                    // consensus count as equally far. On a tie the earlier path wins, because the
                    // test is strict.
                    for (int k = 1; k < ps.values().size(); k++)
                        if (Math.abs(Math.log(ps.values().get(k) / consensus))
                                < Math.abs(Math.log(ps.values().get(pick) / consensus))) pick = k;
                    double next = ps.values().get(pick);
                    java.util.List<String> names = ps.names();
                    // Never go below the recipe floor.
                    RecipeShape used = usedRecipe(item);
                    // The path chosen by closeness is still raised to the recipe floor, so the
                    // repriced value can land above the consensus.
                    if (used != null) next = Math.max(next, recipeFloor(item, used));
                    // putIfAbsent keeps the price from before the first recheck across all rounds
                    // and passes.
                    RECHECKED.putIfAbsent(item, now);
                    set(item, next, SOURCE.getOrDefault(item, Source.TAG),
                            RECIPE_USED.get(item), WHY.getOrDefault(item, "")
                                    + String.format(java.util.Locale.ROOT,
                                    " → rechecked (round %d): %s looked off, repriced by %s",
                                    round,
                                    net.torletra.util.Money.format(net.torletra.util.Money.toCentsCeil(now)),
                                    names.get(pick)));
                    changed++;
                }
            } catch (Throwable t) { /* a broken item costs one check, not all of them */ }
        }
        // Within one namespace, class and kind of tool, weapon or armour, an
        // item of a higher tier is raised to the price of the best lower tier
        // when it sits well below it. Tools sort by mining tier then speed,
        // weapons by damage, armour by defence then toughness.
        java.util.Map<String, java.util.List<Item>> ladders = new HashMap<>();
        // This pass skips nothing except unpriced items and items outside the three classes.
        // Excluded, special and anchored items can join a ladder, and only fixed items are
        // protected from raising.
        for (Item item : BuiltInRegistries.ITEM) {
            ItemClass c = classOf(item);
            if ((c == ItemClass.TOOL || c == ItemClass.WEAPON || c == ItemClass.ARMOR)
                    && VALUES.getDouble(item) > 0) {
                net.minecraft.resources.ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
                String path = key.getPath();
                // The kind is the last underscore segment of the id path, so "iron_pickaxe" groups
                // as "pickaxe".
                String kind = path.contains("_") ? path.substring(path.lastIndexOf('_') + 1) : path;
                ladders.computeIfAbsent(key.getNamespace() + "|" + c.name() + "|" + kind,
                        g -> new java.util.ArrayList<>()).add(item);
            }
        }
        for (java.util.List<Item> ladder : ladders.values()) {
            if (ladder.size() < 2) continue;
            // Ascending by tier statistic, so the floor built below comes from lower tiers first.
            ladder.sort(java.util.Comparator.comparingDouble(ItemValuation::tierStat));
            double floor = 0;
            double floorStat = Double.NEGATIVE_INFINITY;
            Item floorItem = null;
            for (Item item : ladder) {
                double stat = tierStat(item);
                double v = VALUES.getDouble(item);
                // Items with the same statistic as the floor item never raise each other. An item
                // is raised only when it sits under 90% of the floor. The first item never has a
                // floor item, so it is never raised.
                if (stat > floorStat + 1e-9 && floorItem != null && v < floor * 0.9
                        && !fixed.contains(item)) {
                    RECHECKED.putIfAbsent(item, v);
                    set(item, floor, SOURCE.getOrDefault(item, Source.RECIPE),
                            RECIPE_USED.get(item), WHY.getOrDefault(item, "")
                                    + " → rechecked (round " + round + "): raised to "
                                    + BuiltInRegistries.ITEM.getKey(floorItem)
                                    + ", a lower tier of the same kind");
                    changed++;
                    v = floor;
                }
                // The floor only ever rises. It is the highest price seen among the lower tiers.
                if (v > floor) { floor = v; floorStat = stat; floorItem = item; }
            }
        }
        // An item named <prefix>X is never worth less than X itself when both are priced.
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || fixed.contains(item) || EXCLUDED.contains(item) || SPECIAL.contains(item)) continue;
            net.minecraft.resources.ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
            for (String prefix : UPGRADE_PREFIXES) {
                if (!key.getPath().startsWith(prefix)) continue;
                net.minecraft.resources.ResourceLocation baseId =
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                key.getNamespace(), key.getPath().substring(prefix.length()));
                if (!BuiltInRegistries.ITEM.containsKey(baseId)) continue;
                Item base = BuiltInRegistries.ITEM.get(baseId);
                double v = VALUES.getDouble(item);
                double b = VALUES.getDouble(base);
                if (b > 0 && v > 0 && v < b) {
                    RECHECKED.putIfAbsent(item, v);
                    set(item, b, SOURCE.getOrDefault(item, Source.RECIPE),
                            RECIPE_USED.get(item), WHY.getOrDefault(item, "")
                                    + " → rechecked (round " + round + "): raised to " + baseId
                                    + ", the plain version");
                    changed++;
                }
                // Only the first prefix whose plain item exists is used. Prefixes without a
                // registered base fall through to the next.
                break;
            }
        }
        // A recipe-priced item never stays below its recipe floor.
        for (Item item : BuiltInRegistries.ITEM) {
            if (fixed.contains(item) || SOURCE.get(item) != Source.RECIPE) continue;
            RecipeShape used = usedRecipe(item);
            if (used == null) continue;
            double floor = recipeFloor(item, used);
            double v = VALUES.getDouble(item);
            // The 0.1% tolerance keeps rounding-size gaps from counting as changes and prolonging
            // the rounds.
            if (floor > v * 1.001) {
                RECHECKED.putIfAbsent(item, v);
                set(item, floor, Source.RECIPE, RECIPE_USED.get(item), WHY.getOrDefault(item, ""));
                changed++;
            }
        }
        repaired += changed;
        // If every round changes something, this stops after CHECK_ROUNDS rounds.
        if (changed == 0) break; // the prices settled
        } // end convergence rounds
        return repaired;
    }

    /** The price paths and the settled value, for the cross-check. */
    record Paths(java.util.List<Double> values, java.util.List<String> names, double consensus) {}

    static Paths paths(Item item) {
        java.util.List<Double> vals = new java.util.ArrayList<>();
        java.util.List<String> names = new java.util.ArrayList<>();
        try {
            ItemClass c = classOf(item);
            ItemClass.Stats st = STATS.getOrDefault(item, ItemClass.Stats.NONE);
            if (net.torletra.config.TorleTraConfig.LEARNED_CRITERIA.get()
                    && Accuracy.trusted("learned criteria")
                    && ModCriteria.support(item, c, st) >= 3) {
                double p = ModCriteria.predict(item, c, st);
                if (p > 0) { vals.add(p); names.add("learned criteria"); }
            }
            double stat = Significance.statPrice(item, c, st);
            if (stat > 0) { vals.add(stat); names.add("stats next to every " + c.id()); }
            double tag = Accuracy.trusted("similar tags") ? tagPath(item) : -1;
            if (tag > 0) { vals.add(tag); names.add("similar tags"); }
            if (net.torletra.config.TorleTraConfig.TIME_PATH.get()
                    && Accuracy.trusted("time to get")) {
                double time = TimeCost.price(item);
                if (time > 0) {
                    vals.add(time);
                    names.add(String.format(java.util.Locale.ROOT, "time to get (%.0f s)",
                            TimeCost.seconds(item)));
                }
            }
        } catch (Throwable t) { /* a broken path is a missing vote */ }
        // A failure partway through keeps the votes already gathered.
        return new Paths(vals, names, Accuracy.consensus(vals));
    }

    /** A tier statistic comparable within one class (mining tier dominates speed). */
    private static double tierStat(Item item) {
        ItemClass.Stats s = STATS.getOrDefault(item, ItemClass.Stats.NONE);
        return switch (classOf(item)) {
            // The mining tier dominates only while the speed stays under 100. For example, tier 2
            // at speed 6 gives 206, and tier 3 at speed 1 gives 301.
            case TOOL -> s.miningTier() * 100 + s.miningSpeed();
            case WEAPON -> s.attackDamage();
            // Defence dominates only while toughness stays under 10.
            case ARMOR -> s.armor() * 10 + s.toughness();
            // Other classes all tie at zero. The ladders only ever hold tools, weapons and armour.
            default -> 0;
        };
    }

    /** Derive per-item confidence from the final sources and the cross-check. */
    private static void rateConfidence() {
        CONFIDENCE.clear();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            Source s = SOURCE.get(item);
            Confidence c;
            if (s == null) c = Confidence.LOW;
            else if (solid(item)) c = Confidence.HIGH;
            else if (s == Source.ESTIMATE || (s == Source.FOOD
                    && WHY.getOrDefault(item, "").contains("baseline")))
                c = Confidence.LOW;
            else c = Confidence.MEDIUM;
            // The cross-check flagged this price: one notch down.
            if (FLAGS.containsKey(item) && c != Confidence.LOW)
                c = Confidence.values()[c.ordinal() - 1];
            // A medium price from a weak mod drops to LOW.
            if (c == Confidence.MEDIUM && !solid(item) && Accuracy.weakMod(
                    BuiltInRegistries.ITEM.getKey(item).getNamespace())) c = Confidence.LOW;
            // Special items always rate MEDIUM.
            if (SPECIAL.contains(item)) c = Confidence.MEDIUM;
            CONFIDENCE.put(item, c);
        }
    }

    // ---- The exploit guard ----

    /**
     * Caps every recipe output whose price exceeds what its inputs cost at
     * the shop, scaled by the sell ratio, the deals discount and the realism
     * floor, so crafting and selling cannot make money from nothing.
     * Returns how many prices were lowered.
     */
    private static int guard(java.util.List<RecipeShape> shapes, java.util.Set<Item> fixed) {
        double sell = net.torletra.config.TorleTraConfig.SELL_RATIO.get();
        // A non-positive sell ratio would divide by zero in the limit, so nothing is capped.
        if (sell <= 0) return 0;
        // The cap is a multiple of input cost. For example, a deals discount of 0.1, a sell ratio
        // of 0.5 and a realism floor of 1.0 give 0.9 / 0.5 × 0.95 × 1.0 = 1.71, so an output may
        // be worth at most 1.71 times its inputs.
        double limit = (1.0 - net.torletra.config.TorleTraConfig.DEALS_DISCOUNT.get())
                / sell * 0.95 * net.torletra.valuation.Realism.current().floor;
        int lowered = 0;
        // Capping an output lowers the cost of every recipe that uses it, so later recipes may
        // need capping again. This runs at most 8 passes and stops early after a pass with no cap.
        for (int pass = 0; pass < 8; pass++) { // cap a fixed point: chains feed chains
            boolean hit = false;
            for (RecipeShape r : shapes) {
                if (r.partial || fixed.contains(r.output)) continue;
                double v = VALUES.getDouble(r.output);
                if (v <= 0) continue;
                double c = shopCost(r);
                if (c <= 0) continue;
                if (v <= c * limit) continue;
                // putIfAbsent keeps the price from before the first cap, not from an earlier pass.
                GUARDED.putIfAbsent(r.output, v);
                set(r.output, c * limit, SOURCE.getOrDefault(r.output, Source.RECIPE),
                        RECIPE_USED.get(r.output), "capped by recipe " + r.id + " (exploit guard)");
                hit = true;
                lowered++;
            }
            if (!hit) break;
        }
        return lowered;
    }

    /**
     * What one output of the recipe costs: the cheapest option per slot, at
     * least the minimum shop price divided by the shop markup, plus the
     * recipe's extra cost. Returns -1 if a slot cannot be priced.
     */
    private static double shopCost(RecipeShape r) {
        // The markup is clamped to 0.01 so a zero or negative markup cannot divide by zero.
        double min = net.torletra.config.TorleTraConfig.MIN_SHOP_PRICE.get()
                / Math.max(0.01, net.torletra.config.TorleTraConfig.SHOP_MARKUP.get());
        double total = r.extra;
        for (Item[] options : r.slots) {
            double best = -1;
            for (Item o : options) {
                double e = effectiveCost(o);
                if (e > 0 && (best < 0 || e < best)) best = e;
            }
            if (best < 0) return -1; // an unpriceable slot makes the recipe unpriceable
            total += Math.max(best, min);
        }
        // The clamp keeps a zero output count from dividing by zero. It does not make the per-item
        // cost finite for such a recipe.
        return total / Math.max(1e-4, r.count);
    }

    /** Items held by the exploit guard: item and the price it had before the cap. */
    public static java.util.Map<Item, Double> guarded() {
        return java.util.Collections.unmodifiableMap(GUARDED);
    }

    /** One item's full price, for {@code /torletra explain}. */
    public static List<String> explain(Item item, int depth) {
        List<String> out = new ArrayList<>();
        // A price loaded from the cache has no scores or paths, so the lines below may be empty or
        // partial.
        if (fromCacheNow) out.add("(prices loaded from the price cache: criteria and other ways aren't kept; /torletra revalue shows them)");
        explain(item, depth, "", out, new java.util.HashSet<>());
        return out;
    }

    private static void explain(Item item, int depth, String indent, List<String> out,
                                java.util.Set<Item> seen) {
        PriceInfo info = describe(item);
        String id = BuiltInRegistries.ITEM.getKey(item).toString();
        out.add(String.format(java.util.Locale.ROOT, "%s%s = %s  [%s] %s%s",
                indent, id, net.torletra.util.Money.format(net.torletra.util.Money.toCentsCeil(Math.max(0, info.value()))),
                info.source().name().toLowerCase(java.util.Locale.ROOT), info.how(),
                EXCLUDED.contains(item) ? "  (not sold)" : ""));
        // Details only for the root line.
        if (indent.isEmpty()) {
            String v = valueReasons(item);
            out.add("  class: " + classOf(item).id()
                    + (v.isEmpty() ? "" : "; cost to get "
                            + net.torletra.util.Money.format(net.torletra.util.Money.toCentsCeil(COST.getDouble(item)))
                            + "; " + v));
            Score sc = SCORES.get(item);
            if (sc != null) {
                StringBuilder line = new StringBuilder("  criteria:");
                for (Criteria.Hit hit : sc.hits()) {
                    String part = " " + hit + ";";
                    // Criteria lines wrap before passing 200 characters, and continuation lines
                    // are indented.
                    if (line.length() + part.length() > 200) {
                        out.add(line.toString());
                        line = new StringBuilder("   ");
                    }
                    line.append(part);
                }
                out.add(line.toString());
            }
            java.util.List<String> learned = ModCriteria.strongest(item, classOf(item),
                    STATS.getOrDefault(item, ItemClass.Stats.NONE), 6);
            if (!learned.isEmpty()) out.add("  learned criteria: " + String.join("; ", learned));
            // The other price paths, for comparison.
            Paths ps = paths(item);
            if (!ps.values().isEmpty()) {
                StringBuilder w = new StringBuilder("  other ways:");
                for (int i = 0; i < ps.values().size(); i++)
                    w.append(' ').append(ps.names().get(i)).append(' ')
                            .append(net.torletra.util.Money.format(
                                    net.torletra.util.Money.toCentsCeil(ps.values().get(i)))).append(';');
                if (ps.consensus() > 0)
                    w.append(" agreeing: ")
                            .append(net.torletra.util.Money.format(net.torletra.util.Money.toCentsCeil(ps.consensus())));
                out.add(w.toString());
            }
            if (net.torletra.valuation.Processing.has(item))
                out.add("  ore processing:" + net.torletra.valuation.Processing.note(item));
            out.add("  sell tier: " + tierText(item));
            if (SELL_CAPPED.containsKey(item))
                out.add("  sell price capped: " + SELL_CAPPED.get(item));
        }
        // The root line and every child line are printed before this check. An item seen before,
        // or reached at depth zero, gets its own line but no breakdown, which also stops recipe
        // cycles.
        if (depth <= 0 || !seen.add(item)) return;
        RecipeShape used = null;
        for (RecipeShape r : recipesByOutput.getOrDefault(item, List.of()))
            if (info.recipe() != null ? r.id.equals(info.recipe()) : r.label != null && r.label.equals(info.how())) { used = r; break; }
        if (used == null) return;
        // Count the cheapest priced option of each slot.
        java.util.Map<Item, Integer> counts = new java.util.LinkedHashMap<>();
        for (Item[] options : used.slots) {
            Item cheapest = null; double best = -1;
            for (Item o : options) {
                double v = effectiveCost(o);
                if (v > 0 && (best < 0 || v < best)) { best = v; cheapest = o; }
            }
            // A slot with no priced option is left out of the breakdown. Repeated cheapest items
            // are summed into one count.
            if (cheapest != null) counts.merge(cheapest, 1, Integer::sum);
        }
        if (used.extra > 0)
            out.add(String.format(java.util.Locale.ROOT, "%s  + %s (%s)",
                    indent, net.torletra.util.Money.format(net.torletra.util.Money.toCentsCeil(used.extra)), used.extraWhat));
        if (used.count != 1)
            out.add(String.format(java.util.Locale.ROOT, "%s  ÷ %.3g made", indent, used.count));
        for (java.util.Map.Entry<Item, Integer> e : counts.entrySet())
            explain(e.getKey(), depth - 1, indent + "  " + e.getValue() + "× ", out, seen);
        return;
    }

    // ---- Tag rule ----

    /** Items without a price take the grounded median of their tightest likeness tag. */
    private static int inferFromTags() {
        java.util.Map<net.minecraft.tags.TagKey<Item>, Double> medians = new HashMap<>();
        java.util.Map<Item, Double> found = new HashMap<>();
        java.util.Map<Item, String> why = new HashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            // Only items that have no entry in VALUES yet are considered.
            if (item == Items.AIR || VALUES.containsKey(item)
                    || EXCLUDED.contains(item)) continue;
            Holder<Item> holder = BuiltInRegistries.ITEM.wrapAsHolder(item);
            double best = -1;
            int bestSize = Integer.MAX_VALUE;
            net.minecraft.tags.TagKey<Item> bestTag = null;
            for (net.minecraft.tags.TagKey<Item> tag : holder.tags().toList()) {
                if (!likeness(tag)) continue;
                int size = BuiltInRegistries.ITEM.getTag(tag)
                        .map(net.minecraft.core.HolderSet::size).orElse(0);
                if (size < 3 || size > 300) continue;
                // Same rule as tagPath: tightest grounded tag wins, if grounded at all.
                if (size < bestSize) {
                    // This uses a local cache separate from TAG_MEDIANS, so this pass neither
                    // reads nor fills the cross-check cache.
                    double median = medians.computeIfAbsent(tag, ItemValuation::groundedMedian);
                    if (median > 0) { best = median; bestSize = size; bestTag = tag; }
                }
            }
            if (best > 0) {
                found.put(item, best);
                why.put(item, "like other #" + bestTag.location());
            }
        }
        // Prices are written only after the scan, so no tag price set in this pass feeds a median
        // computed in the same pass. Returns how many items got a price.
        found.forEach((tagged, v) -> set(tagged, v, Source.TAG, null, why.get(tagged)));
        return found.size();
    }

}
