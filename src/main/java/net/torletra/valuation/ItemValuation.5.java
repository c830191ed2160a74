package net.torletra.valuation;

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeType;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.util.Money;

public final class ItemValuation {

    public enum Source {FIXED, MINED, FARM, LOOT, RECIPE, TAG, FOOD, ESTIMATE}

    /** resolved value per item */
    private static final Object2DoubleOpenHashMap<Item> VALUES = new Object2DoubleOpenHashMap<>();
    /** value of an item found in the world */
    private static final Object2DoubleOpenHashMap<Item> FOUND = new Object2DoubleOpenHashMap<>();
    /** found-in-the-world value keyed by the mined source item, used when costing mining routes */
    private static final Object2DoubleOpenHashMap<Item> FOUND_RAW = new Object2DoubleOpenHashMap<>();
    private static final Map<Item, Source> SOURCE = new HashMap<>();
    private static final Map<Item, ResourceLocation> RECIPE_USED = new HashMap<>();
    private static final Map<Item, String> WHY = new HashMap<>();
    /** items that material matching leaves alone */
    private static final Set<Item> EXCLUDED = new HashSet<>();
    /** recipes keyed by their output */
    private static Map<Item, List<RecipeShape>> recipesByOutput = Map.of();
    private static final Set<Item> ANCHORED;
    private static final Object2IntOpenHashMap<Item> USES;
    private static final Set<String> TRACE;
    private static boolean noFallbacks;
    private static final Set<Item> GROUNDED_BEFORE_GUESSES;
    private static final Set<String> MATERIAL_KINDS;

    /** the cheapest way found to obtain an item */
    private record Best(double cost, Source source, ResourceLocation recipe, String how) {}

    enum Kind {
        CRAFTING,
        COOKING,
        CAMPFIRE,
        CUTTING,
        SMITHING,
        CONVERSION,
        TRADE,
        MACHINE;

        /** anything that is not a vanilla recipe type counts as a machine */
        static Kind of(RecipeType<?> type) {
            if (type == RecipeType.CRAFTING) return CRAFTING;
            // Smelting, blasting and smoking are treated as one kind.
            if (type == RecipeType.SMELTING || type == RecipeType.BLASTING || type == RecipeType.SMOKING) return COOKING;
            if (type == RecipeType.CAMPFIRE_COOKING) return CAMPFIRE;
            if (type == RecipeType.STONECUTTING) return CUTTING;
            if (type == RecipeType.SMITHING) return SMITHING;
            return MACHINE;
        }
    }

	private static Best best(Item item, List<RecipeShape> recipes, int phase) {
        double best = Double.MAX_VALUE;
        Source source = null;
        String how = null;
        ResourceLocation recipe = null;
        boolean ore = false;
        double found = FOUND.getDouble(item);
        // The world value is scaled by demand before any comparison.
        if (found > 0) found *= demand(item);
        /*
         * furniture found in the world for far less than it costs to craft counts
         * only as a one-off find in structures, not as something that can be mined.
         */
        double placed = -1.0;
        if (found > 0 && recipes != null && furniture(item)) {
            double craft = -1.0;
            for (RecipeShape r : recipes)
                if (!r.partial && handMade(r) && !reversible(r)) {
                    double c = r.cost();
                    if (c > 0 && (craft < 0 || c < craft)) craft = c;
                }
            // Furniture whose world value is under a third of its cheapest hand-made,
            // non-reversible recipe is not treated as minable. For example, found 2 against craft
            // 9 gives 6 < 9, so 2 becomes a one-off placement value.
            if (craft > 0 && found * 3.0 < craft) {
                placed = found;
                found = -1.0;
            }
        }
        if (found > 0) {
            best = found;
            source = Source.MINED;
            how = "found in the world";
            ore = item instanceof BlockItem bi && Worldgen.isOre(bi.getBlock());
        }
        double oneOff = Double.MAX_VALUE;
        String oneOffHow = null;
        if (placed > 0) {
            oneOff = placed;
            oneOffHow = "placed in structures";
        }
        for (Acquisition.Route r : routesOf(item)) {
            double c = routeCost(item, r);
            if (c <= 0) continue;
            // Repeatable routes compete with the best price. Other routes compete only with the
            // one-off value.
            if (r.kind().repeatable()) {
                if (c < best) {
                    best = c;
                    source = r.kind() == Acquisition.Kind.MINED ? Source.MINED
                           : r.kind() == Acquisition.Kind.FARM ? Source.FARM : Source.LOOT;
                    how = routeLabel(r);
                    ore = r.kind() == Acquisition.Kind.MINED && r.sourceItem() instanceof BlockItem sb
                            && Worldgen.isOre(sb.getBlock());
                }
            } else if (c < oneOff) {
                oneOff = c;
                oneOffHow = routeLabel(r);
            }
        }
        List<RecipeShape> trades = null;
        // Unless trades compete, they are held back and used only as a fallback when nothing else
        // priced the item.
        if (recipes != null && TorleTraConfig.VILLAGER_TRADES.get() != TorleTraConfig.TradeUse.COMPETE) {
            for (RecipeShape r : recipes)
                if (r.kind == Kind.TRADE) {
                    if (trades == null) trades = new ArrayList<>();
                    trades.add(r);
                }
            if (trades != null) {
                List<RecipeShape> rest = new ArrayList<>(recipes);
                rest.removeAll(trades);
                recipes = rest;
            }
        }

        // From phase 3, items grounded before guesses ignore recipes whose cheapest slot is a
        // guessed price. If all are guesses, the item gets no recipe price.
        if (recipes != null && phase >= 3 && GROUNDED_BEFORE_GUESSES.contains(item)) {
            List<RecipeShape> real = new ArrayList<>();
            for (RecipeShape r : recipes) if (!usesGuess(r)) real.add(r);
            recipes = real.isEmpty() ? null : real;
        }
        Kind chosenKind = null;
        if (!TRACE.isEmpty() && TRACE.contains(BuiltInRegistries.ITEM.getKey(item).toString())) {
            StringBuilder sb = new StringBuilder();
            if (recipes != null) for (RecipeShape r : recipes)
                sb.append(' ').append(r.id).append('=').append(r.cost())
                  .append(r.partial ? "(partial)" : "");
            TorleTra.LOGGER.info("QB-TRACE best {} phase {} best-so-far {} {} oneOff {} recipes:{}",
                    BuiltInRegistries.ITEM.getKey(item), phase, best, source, oneOff, sb);
        }
        if (recipes != null) recipes = packFloor(recipes);
        if (recipes != null) {
            Choice c = choose(recipes);
            // The floor applies only when the current best is a mined ore price. The recipe still
            // has to beat that price to be chosen.
            if (c != null) {
                // an ore-derived item is not priced below a share of its mined cost
                double cost = ore ? Math.max(c.cost, best * TorleTraConfig.RECIPE_FLOOR.get()) : c.cost;
                if (cost < best) {
                    best = cost;
                    source = Source.RECIPE;
                    recipe = c.recipe;
                    how = c.how;
                    chosenKind = c.kind;
                }
            }
        }
        // the fallbacks below only apply from the second phase on
        if (source == null && phase >= 2 && !noFallbacks && trades != null) {
            Choice c = choose(trades);
            if (c != null && c.cost < oneOff) {
                return new Best(c.cost, Source.RECIPE, null, c.how);
            }
        }
        // a one-off find beats a recipe that only copies the item
        if (source == Source.RECIPE && phase >= 2 && !noFallbacks && oneOffHow != null && oneOff < best
                && copies(item, recipes, recipe)) {
            best = oneOff;
            source = Source.LOOT;
            how = oneOffHow + " (cheaper than copying it)";
            recipe = null;
            chosenKind = null;
        }
        if (source == null && phase >= 2 && !noFallbacks && oneOffHow != null) {
            best = oneOff;
            source = Source.LOOT;
            how = oneOffHow;
        }
        /*
         * items with a processing target are moved onto it; machine-made and looted
         * items below the target are raised, unless a trade offers them cheaper.
         */
        if (source != null && (source == Source.RECIPE || source == Source.LOOT) && Processing.has(item)) {
            double t = Processing.target(item);
            // Only machine-made or looted items below the target are raised. A cheaper trade
            // lowers the target, but never below the current price.
            boolean raise = best < t && (chosenKind == Kind.MACHINE || source == Source.LOOT);
            if (raise && trades != null) {
                List<RecipeShape> tlist = trades;
                Choice tc = choose(tlist);
                if (tc != null && tc.cost < t) t = Math.max(best, tc.cost);
            }
            // Differences within 0.1% of the target are ignored, so a price already on target is
            // left as it is.
            if (t > 0 && (best > t || raise) && Math.abs(best - t) > t * 1e-3) {
                best = t;
                how = (how == null ? "" : how) + Processing.note(item);
            }
        }
        // null means the item has no price in this phase.
        return source == null ? null
                : new Best(best, source, recipe, how);
    }

    private record Choice(double cost, ResourceLocation recipe, String how, Kind kind) {}
    /*
     * an ingredient that is only guessed is raised to at least its share of what a
     * recipe with a grounded price turns it into.
     */
    private static int floorGuessesByUse(Map<Item, List<RecipeShape>> byOutput) {
        Set<Item> raised = new HashSet<>();
        for (int pass = 0; pass < 3; pass++) {
            boolean any = false;
            for (List<RecipeShape> list : byOutput.values()) for (RecipeShape r : list) {
                if (r.partial || r.kind == Kind.TRADE || r.slots.length == 0) continue;
                Source outSrc = SOURCE.get(r.output);
                if (outSrc == null || outSrc == Source.TAG || outSrc == Source.ESTIMATE || outSrc == Source.FOOD) continue;
                Item only = null;
                for (Item[] options : r.slots) {
                    // Only recipes whose every slot holds the same single item qualify; any choice
                    // or mixed ingredient drops the recipe.
                    if (options.length != 1 || (only != null && options[0] != only)) { only = null; break; }
                    only = options[0];
                }
                if (only == null || only == r.output) continue;
                Source inSrc = SOURCE.get(only);
                if (inSrc != Source.TAG && inSrc != Source.ESTIMATE) continue;
                double out = VALUES.getDouble(r.output);
                if (out <= 0) continue;
                // Each slot gets a 90% share of the output's total value. For example, an output
                // worth 9.0, made one at a time from nine slots, floors the ingredient at 9.0 * 1
                // / 9 * 0.9 = 0.81.
                double floor = out * r.count / r.slots.length * 0.9;
                double now = VALUES.getDouble(only);
                // The 0.1% margin stops rounding noise from counting as a raise. The loop stops
                // early once a pass raises nothing, and runs at most three passes.
                if (floor > now * 1.001) {
                    set(only, floor, inSrc, null, (String) WHY.getOrDefault(only, "")
                            + " → at least what it turns into (" + BuiltInRegistries.ITEM.getKey(r.output)
                            + " via " + r.id + ")");
                    raised.add(only);
                    any = true;
                }
            }
            if (!any) break;
        }
        return raised.size();
    }

    /** whether the cheapest option of any slot is only a guessed price */
    private static boolean usesGuess(RecipeShape r) {
        for (Item[] options : r.slots) {
            // A slot with no priced option does not count as a guess.
            Item cheapest = null;
            double best = -1.0;
            for (Item o : options) {
                double v = effectiveCost(o);
                if (v > 0 && (best < 0 || v < best)) {
                    best = v;
                    cheapest = o;
                }
            }
            if (cheapest != null) {
                Source s = SOURCE.get(cheapest);
                if (s == Source.TAG || s == Source.ESTIMATE || s == Source.FOOD) return true;
            }
        }
        return false;
    }

    private static String routeLabel(Acquisition.Route r) {
        String s = switch (r.kind()) {
            case MINED -> "mined " + r.source();
            case FARM -> "farmed " + r.source();
            case MOB -> "kill " + r.source();
            case FISHING -> "fishing " + r.source();
            case BARTER -> "bartering " + r.source();
            case CHEST -> "chest " + r.source();
            case ARCHAEOLOGY -> "archaeology " + r.source();
            case STRUCTURE -> "structure " + r.source();
            case OTHER -> "found " + r.source();
        };
        String unit = switch (r.kind()) {
            case MINED -> "block";
            case FARM -> "harvest";
            case MOB -> "kill";
            case FISHING -> "cast";
            case BARTER -> "trade";
            default -> "find";
        };
        // Three significant digits, with Locale.ROOT so the decimal separator is always a dot.
        return s + String.format(Locale.ROOT, " (%.3g per %s)", r.yield(), unit);
    }

    /** cost of one item along a route, or -1 when the route cannot be priced */
    private static double routeCost(Item item, Acquisition.Route r) {
        double source;
        if (r.kind() == Acquisition.Kind.MINED) {
            // A mined route whose source is the item itself would price it from its own value, so
            // it is skipped.
            if (r.sourceItem() == item) return -1.0;
            double v = FOUND_RAW.getDouble(r.sourceItem());
            if (v <= 0) return -1.0;
            source = v;
        } else if (r.kind() == Acquisition.Kind.BARTER) {
            double v = VALUES.getDouble(r.sourceItem());
            if (v <= 0) return -1.0;
            source = v;
        } else {
            source = r.sourceCost();
        }
        if (source <= 0) return -1.0;
        // A one-off yield is clamped to at least 0.01, so one find costs at most 100 times its
        // source. Repeatable yields only meet the 1e-4 floor below. For example, source 5 at yield
        // 0.5 gives 10 before curve and demand.
        double perTry = r.kind().repeatable() ? r.yield() : Math.max(0.01, r.yield());
        double c = source / Math.max(1e-4, perTry);
        // A barter source is already a resolved item value, so it is not run through curve().
        if (r.kind() != Acquisition.Kind.BARTER) c = curve(c);
        c *= demand(item);
        // Everything but mining and farming is held up to the item's loot floor.
        if (r.kind() != Acquisition.Kind.MINED && r.kind() != Acquisition.Kind.FARM) {
            c = Math.max(c, lootFloor(item));
        }
        return c;
    }

	/**
     * drops one-for-one swaps when a real recipe exists, and, when the item can be
     * packed from four or more of one ingredient, drops other non-trade recipes
     * that cost less than half of that pack.
     */
    private static List<RecipeShape> packFloor(List<RecipeShape> recipes) {
        boolean real = false;
        // One-for-one swaps are removed only if some complete, non-trade, non-swap recipe exists;
        // otherwise they stay as the only route.
        for (RecipeShape r : recipes)
            if (!r.partial && r.kind != Kind.TRADE && !swap(r)) {
                real = true;
                break;
            }
        if (real) {
            List<RecipeShape> noSwaps = new ArrayList<>(recipes.size());
            for (RecipeShape r : recipes) if (!swap(r)) noSwaps.add(r);
            recipes = noSwaps;
        }
        // cheapest reversible packing recipe with at least four slots
        double pack = -1.0;
        for (RecipeShape r : recipes) {
            // Only reversible recipes that pack four or more of one ingredient into a single item
            // count as a pack.
            if (r.slots.length < 4 || r.count > 1.0001 || !reversible(r)) continue;
            double c = r.cost();
            if (c > 0 && (pack < 0 || c < pack)) pack = c;
        }
        if (pack <= 0) return recipes;
        List<RecipeShape> kept = new ArrayList<>(recipes.size());
        for (RecipeShape r : recipes) {
            if (reversible(r) || r.kind == Kind.TRADE) { kept.add(r); continue; }
            double c = r.cost();
            // Unpriced recipes are kept. With a pack costing 9, other non-trade, non-reversible
            // recipes under 4.5 are dropped.
            if (c <= 0 || c >= pack * 0.5) kept.add(r);
        }
        return kept;
    }

	/**
     * brings the prices of items that pack into each other in line, moving the
     * less used side of each pair.
     */
    static int packing() {
        int moved = 0;
        // Moving one item can put another pair out of line, so this repeats up to four passes or
        // until nothing moves.
        for (int pass = 0; pass < 4; pass++) {
            boolean any = false;
            List<Item> outs = new ArrayList<>(recipesByOutput.keySet());
            // Outputs are sorted by id so the order of moves, and so the resulting prices, is the
            // same on every run.
            outs.sort(Comparator.comparing(i -> BuiltInRegistries.ITEM.getKey(i).toString()));
            for (Item out : outs) for (RecipeShape r : recipesByOutput.getOrDefault(out, List.of())) {
                if (r.kind != Kind.CRAFTING || r.partial || r.slots.length == 0) continue;
                if (!reversible(r)) continue;
                // reversible() guarantees every slot holds this one item.
                Item in = r.slots[0][0];
                if (in == out) continue;
                double vin = VALUES.getDouble(in), vout = VALUES.getDouble(out);
                if (vin <= 0 || vout <= 0) continue;
                // ratio is input slots per output. For example, nine nuggets to one ingot gives
                // ratio 9, so a nugget at 1.0 expects an ingot at 9.0. Within 5% of that, the pair
                // is left alone.
                double ratio = r.slots.length / Math.max(1e-4, r.count);
                double expectOut = vin * ratio;
                if (Math.abs(vout - expectOut) <= expectOut * 0.05) continue;
                // The more-used side anchors the pair, and a tie keeps the input fixed. FIXED,
                // ANCHORED and off-limits items are never moved.
                boolean inAnchors = USES.getInt(in) >= USES.getInt(out);
                Item target = inAnchors ? out : in;
                if (offLimits(target) || SOURCE.get(target) == Source.FIXED
                        || ANCHORED.contains(target)) continue;
                // Moving the output sets it to input * ratio; moving the input sets it to output /
                // ratio.
                double next = inAnchors ? expectOut : vout / ratio;
                set(target, next, SOURCE.getOrDefault(target, Source.RECIPE), RECIPE_USED.get(target),
                        WHY.getOrDefault(target, "") + String.format(Locale.ROOT,
                                " → packs to and from %s (%s)",
                                BuiltInRegistries.ITEM.getKey(inAnchors ? in : out), Money.format(Money.toCentsCeil(next))));
                moved++;
                any = true;
            }
            if (!any) break;
        }
        if (moved > 0)
            TorleTra.LOGGER.info("Quest Bridge: {} prices matched to the form they pack into (nuggets, ingots, blocks)", moved);
        return moved;
    }

    private static boolean swap(RecipeShape r) {
        return r.kind == Kind.CRAFTING && r.slots.length == 1 && r.count <= 1.0001 && reversible(r);
    }

    /** cached results of reversible() */
    private static final Map<RecipeShape, Boolean> REVERSIBLE;
    private static boolean reversible(RecipeShape r) {
        Boolean v = REVERSIBLE.get(r);
        if (v == null) REVERSIBLE.put(r, v = reversibleUncached(r));
        return v;
    }
    /**
     * Reversible means every slot holds the same single item and some recipe for that item uses
     * this output. A recipe with no slots is never reversible.
     */
    private static boolean reversibleUncached(RecipeShape r) {
        Item only = null;
        for (Item[] options : r.slots) {
            if (options.length != 1 || (only != null && options[0] != only)) return false;
            only = options[0];
        }
        if (only == null) return false;
        for (RecipeShape back : recipesByOutput.getOrDefault(only, List.of()))
            for (Item[] options : back.slots)
                for (Item o : options) if (o == r.output) return true;
        return false;
    }

    // picks the cheapest priced recipe, skipping machine recipes that are outliers
    // below the median of the non-reversible ones

    private static Choice choose(List<RecipeShape> recipes) {
        List<RecipeShape> complete = new ArrayList<>(), partial = new ArrayList<>();
        for (RecipeShape r : recipes) (r.partial ? partial : complete).add(r);
        // Partial recipes are considered only when no complete recipe exists.
        List<RecipeShape> pool = complete.isEmpty() ? partial : complete; // partial only as last resort
        List<double[]> costs = new ArrayList<>();
        List<RecipeShape> priced = new ArrayList<>();
        for (RecipeShape r : pool) {
            double c = r.cost();
            if (c <= 0) continue;
            costs.add(new double[]{c});
            priced.add(r);
        }
        if (priced.isEmpty()) return null;
		double cutoff = -1;
        List<Double> typical = new ArrayList<>();
        for (int i = 0; i < priced.size(); i++)
            if (!reversible(priced.get(i))) typical.add(costs.get(i)[0]);
        // The outlier cutoff needs at least three non-reversible priced recipes. The median taken
        // is the upper middle one for an even count.
        if (typical.size() >= 3) {
            typical.sort(null);
            cutoff = typical.get(typical.size() / 2) * TorleTraConfig.OUTLIER_CUTOFF.get();
        }
        RecipeShape best = null;
        double bestCost = Double.MAX_VALUE;
        for (int i = 0; i < priced.size(); i++) {
            RecipeShape r = priced.get(i);
            double c = costs.get(i)[0];
            // A machine recipe below the cutoff is skipped. If every recipe is skipped, there is
            // no choice.
            boolean carrier = r.kind == Kind.MACHINE && c < cutoff;
            if (!carrier && c < bestCost) {
                bestCost = c;
                best = r;
            }
        }
        if (best == null) return null;
		// A labelled recipe records its label as the reason and no recipe id.
		return new Choice(bestCost, best.label == null ? best.id : null,
                best.label == null ? "recipe " + best.id : best.label, best.kind);
    }
    /*
     * items sharing a common material tag (c:<kind>/<material>) are priced at the
     * cheapest grounded member of that tag when they are dearer or unpriced.
     */
    private static int matchMaterials(Set<Item> fixed) {
        MATCHED.clear();
        for (TagKey<Item> tag : BuiltInRegistries.ITEM.getTagNames().toList()) {
            ResourceLocation id = tag.location();
            if (!id.getNamespace().equals("c")) continue;
            String[] parts = id.getPath().split("/");
            // Only tags shaped c:<kind>/<material> with a listed kind and at least two members are
            // used.
            if (parts.length != 2 || !MATERIAL_KINDS.contains(parts[0])) continue;
            Optional<HolderSet.Named<Item>> set = BuiltInRegistries.ITEM.getTag(tag);
            if (set.isEmpty() || set.get().size() < 2) continue;
            double lo = Double.MAX_VALUE;
            Item cheapest = null;
            for (Holder<Item> h : set.get()) {
                Source s = SOURCE.get(h.value());
                // Only grounded prices can set the tag price; guessed, tag-derived and food prices
                // cannot.
                if (s == null || s == Source.TAG || s == Source.FOOD || s == Source.ESTIMATE) continue;
                double v = VALUES.getDouble(h.value());
                if (v > 0 && v < lo) {
                    lo = v;
                    cheapest = h.value();
                }
            }
            if (cheapest == null) continue;
            for (Holder<Item> h : set.get()) {
                Item i = h.value();
                if (fixed.contains(i) || EXCLUDED.contains(i)) continue;
                double v = VALUES.getDouble(i);
                // Members more than 10% above the cheapest, or unpriced, are moved down to it.
                if (v > lo * 1.1 || v <= 0) {
                    // putIfAbsent keeps the value from before the first match when an item sits in
                    // several tags.
                    MATCHED.putIfAbsent(i, v);
                    set(i, lo,
                            SOURCE.getOrDefault(i, Source.RECIPE) == Source.ESTIMATE ? Source.TAG : SOURCE.getOrDefault(i, Source.TAG),
                            RECIPE_USED.get(i), "same material as " + BuiltInRegistries.ITEM.getKey(cheapest) + " (#" + id + ")");
                }
            }
        }
        // This counts items repriced, not tags.
        return MATCHED.size();
    }

    public static Map<Item, Double> matched() {
        return Collections.unmodifiableMap(MATCHED);
    }
    /** value each item had before matchMaterials repriced it */
    private static final Map<Item, Double> MATCHED;
    /*
     * applies the configured per-mod price multipliers (mod=number) to every
     * priced item of that mod that is not fixed.
     */
    private static void applyModMultipliers(Set<Item> fixed) {
        Map<String, Double> mult = new HashMap<>();
        for (String entry : TorleTraConfig.MOD_MULTIPLIERS.get()) {
            // An entry without '=' or with a non-number fails to parse and is logged. Factors of 1
            // or at most 0 are skipped silently.
            String[] kv = entry.split("=", 2);
            try {
                double f = Double.parseDouble(kv[1].trim());
                if (f <= 0 || f == 1.0) continue;
                mult.put(kv[0].trim().toLowerCase(Locale.ROOT), f);
            } catch (Exception e) {
                TorleTra.LOGGER.warn("Quest Bridge: ignoring modMultipliers entry '{}' (use mod=number)", entry);
            }
        }
        if (mult.isEmpty()) return;
        for (Item item : BuiltInRegistries.ITEM) {
            Double f = mult.get(BuiltInRegistries.ITEM.getKey(item).getNamespace());
            if (f == null || fixed.contains(item)) continue;
            double v = VALUES.getDouble(item);
            // Unpriced and fixed items are left untouched; the source defaults to ESTIMATE.
            if (v > 0) set(item, v * f, SOURCE.getOrDefault(item, Source.ESTIMATE), RECIPE_USED.get(item),
                    WHY.getOrDefault(item, "") + String.format(Locale.ROOT, " x%.2f (modMultipliers)", f));
        }
    }
}
