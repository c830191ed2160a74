package net.torletra.valuation;

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CartographyTableBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LoomBlock;
import net.minecraft.world.level.block.StonecutterBlock;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;

public final class ItemValuation {

    public enum Source { FIXED, MINED, FARM, LOOT, RECIPE, TAG, FOOD, ESTIMATE }

    private static final Object2DoubleOpenHashMap<Item> VALUES = new Object2DoubleOpenHashMap();
    private static final Object2DoubleOpenHashMap<Item> FOUND = new Object2DoubleOpenHashMap();
    private static final Object2DoubleOpenHashMap<Item> FOUND_RAW = new Object2DoubleOpenHashMap();
    private static final Map<Item, Source> SOURCE = new HashMap<>();
    private static final Map<Item, ResourceLocation> RECIPE_USED = new HashMap<>();
    private static final Map<Item, String> WHY = new HashMap<>();

    private static Map<Item, List<Acquisition.Route>> routes = Map.of();

    private static final String[] FAMILIES;

    private static final Object2IntOpenHashMap<Item> USES;

    private static final Set<String> TRACE;

    private static final Map<Item, List<Acquisition.Route>> EXTRA_ROUTES;

    private static Map<Item, List<RecipeShape>> depsFor;

    private static Map<Item, List<Item>> depsCache;

    private static boolean noFallbacks;

    private static final Map<Item, ItemClass.Stats> STATS;

    private static final Remainder NO_REMAINDER;

    private static final Map<ResourceLocation, List<RecipeIntrospector.FluidUse>> FLUIDS;

    private static final Map<ResourceLocation, double[]> MACHINE_FACTS;

    enum Kind {
        CRAFTING, COOKING, CAMPFIRE, CUTTING, SMITHING, CONVERSION, TRADE, MACHINE;
        static Kind of(RecipeType<?> type) {
            if (type == RecipeType.CRAFTING) return CRAFTING;
            if (type == RecipeType.SMELTING || type == RecipeType.BLASTING
                    || type == RecipeType.SMOKING) return COOKING;
            if (type == RecipeType.CAMPFIRE_COOKING) return CAMPFIRE;
            if (type == RecipeType.STONECUTTING) return CUTTING;
            if (type == RecipeType.SMITHING) return SMITHING;
            // Anything outside the vanilla types counts as MACHINE. TRADE and CONVERSION are never
            // returned from here.
            return MACHINE;
        }
    }

    private record Remainder(Item item, boolean selfWear, int maxDamage) {}

    private static double typicalRecipeCost(Item item, List<RecipeShape> recipes) {
        String ns = BuiltInRegistries.ITEM.getKey(item).getNamespace();
        double own = -1;
        List<Double> others = new ArrayList<>();
        for (RecipeShape r : recipes) {
            // Recipes that are partial, trades, conversions, or that use the item itself as an
            // input are not counted.
            if (r.partial || r.kind == Kind.TRADE || r.kind == Kind.CONVERSION
                    || copies(item, List.of(r), r.id)) continue;
            double c = r.cost();
            // Values of 1e14 and above are capped prices from set(), not real costs.
            if (c <= 0 || c >= 1e14) continue;
            // The cheapest recipe from the item's own namespace beats any other mod's recipes.
            if (r.id != null && r.id.getNamespace().equals(ns)) {
                if (own < 0 || c < own) own = c;
            } else others.add(c);
        }
        if (own > 0) return own;
        if (others.isEmpty()) return -1;
        others.sort(null);
        // This takes the lower median. For costs 2, 5, 9 and 12 it picks index 1, which is 5.
        return others.get((others.size() - 1) / 2);
    }

    private static boolean renewableFind(Item item) {
        Source src = SOURCE.get(item);
        if (src == Source.MINED || src == Source.FARM) return true;
        if (src != Source.LOOT) return false;
        // Loot counts as renewable only when its recorded reason starts with one of these
        // prefixes. A missing reason never does.
        String how = WHY.getOrDefault(item, "");
        return how.startsWith("kill") || how.startsWith("fishing") || how.startsWith("bartering")
                || how.startsWith("mined") || how.startsWith("farmed") || how.startsWith("caught");
    }

    private static void smoothFamilies() {
        for (String id : FAMILIES) {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl == null) continue;
            TagKey<Item> tag = TagKey.create(Registries.ITEM, rl);
            List<Item> members = new ArrayList<>();
            for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
                if (FOUND_RAW.getDouble(h.value()) > 0) members.add(h.value());
            }
            // Families with fewer than three priced members are left alone.
            if (members.size() < 3) continue;
            // The exponent is clamped to at least 0.05 so that -1/e stays finite.
            double e = Math.max(0.05, TorleTraConfig.SCARCITY_EXPONENT.get());
            double sum = 0;
            for (Item m : members) sum += Math.pow(FOUND_RAW.getDouble(m), -1.0 / e);
            // This is a power mean that is not divided by the member count, so it is at most the
            // cheapest member's price. With e = 1 and prices 2, 4 and 4, the sum is 1 and the
            // typical price is 1.
            double typical = Math.pow(sum, -e);
            // pull each member of the family towards the family's typical price
            for (Item m : members) {
                // This pulls each member toward the typical price but keeps their order. With e =
                // 1 and prices 2, 4 and 4, the typical price is 1, so a 4 becomes 4^0.35 ≈ 1.62
                // and the 2 becomes ≈ 1.27. FOUND is then refreshed from the new raw value.
                double raw = typical * Math.pow(FOUND_RAW.getDouble(m) / typical, 0.35);
                FOUND_RAW.put(m, raw);
                FOUND.put(m, curve(raw));
            }
        }
    }

    static boolean pricedThroughFluid(Item item) {
        ResourceLocation id = RECIPE_USED.get(item);
        return id != null && FLUIDS.containsKey(id);
    }

    static RecipeShape recipeOf(Item item) { return usedRecipe(item); }

    static List<Item> inputsOf(RecipeShape r) { return cheapestInputs(r); }

    static ItemClass.Stats statsOf(Item item) {
        return STATS.getOrDefault(item, ItemClass.Stats.NONE);
    }

    static double[] machineFacts(ResourceLocation id) { return MACHINE_FACTS.get(id); }

    static double effectiveWith(Item option, double price, Map<Item, Double> prices) {
        Remainder rem = remainderOf(option);
        if (rem == NO_REMAINDER) return price;
        // A tool that wears itself out spreads its price over its durability.
        if (rem.selfWear) return price / rem.maxDamage;
        double back = Math.max(0, prices.getOrDefault(rem.item, 0.0));
        // The price of the returned item is subtracted, but at least 5 percent of the price is
        // kept. A price of 10 with 12 coming back gives 0.5.
        return Math.max(price * 0.05, price - back);
    }

    public static Map<String, Integer> balanceCounts() { return Balance.counts(); }

    static List<String> balanceLines() { return Balance.lines(); }

    private static double recipeFloor(Item item, RecipeShape used) {
        if (used == null) return -1;
        double c = used.cost();
        if (Processing.has(item)) {
            double t = Processing.target(item);
            if (t > 0) c = Math.min(c, t);
        }
        return c;
    }

    private static boolean dropsItself(Item item) {
        for (Acquisition.Route r : routes.getOrDefault(item, List.of())) {
            if (r.kind() == Acquisition.Kind.MINED && r.sourceItem() == item) return true;
        }
        return false;
    }

    static double curve(double v) {
        // Zero and negative values are returned as they are, so unpriced markers survive.
        if (v <= 0) return v;
        double low, high;
        try {
            low = TorleTraConfig.PRICE_CURVE.get();
            high = TorleTraConfig.PRICE_CURVE_HIGH.get();
        } catch (Throwable t) {
            low = 0.4;
            high = 0.85;
        }
        double k = v < 4.0 ? low : high;
        // The two branches meet at 4, so the curve is continuous there. With low 0.4, 1 maps to
        // about 2.30; with high 0.85, 100 maps to about 61.7. An exponent of 0.999 or more leaves
        // the value unchanged.
        return k >= 0.999 ? v : 4.0 * Math.pow(v / 4.0, k);
    }

    private static void countUses(Map<Item, List<RecipeShape>> byOutput) {
        USES.clear();
        Map<Item, Set<Item>> direct = new HashMap<>();
        for (List<RecipeShape> list : byOutput.values())
            for (RecipeShape r : list) {
                if (r.kind == Kind.TRADE || r.kind == Kind.CONVERSION) continue;
                for (Item[] options : r.slots) {
                    for (Item o : options) {
                        // Recipes that give back one of their own inputs do not count as a use of
                        // it.
                        if (o == r.output) continue;
                        direct.computeIfAbsent(o, k -> new HashSet<>()).add(r.output);
                    }
                }
            }
        // Counts are scaled down in proportion once the registry holds more than 1400 items.
        double usesScale = Math.min(1.0, 1400.0 / Math.max(1, BuiltInRegistries.ITEM.size()));
        for (var e : direct.entrySet()) {
            Set<Item> second = new HashSet<>();
            for (Item out : e.getValue()) {
                second.addAll(direct.getOrDefault(out, Set.of()));
            }
            // Outputs that are already direct uses, and the item itself, are not counted again.
            second.removeAll(e.getValue());
            second.remove(e.getKey());
            // Direct uses count once and second-hand uses count half. With 3 direct, 4 second-hand
            // and a scale of 0.5, (3 + 2) × 0.5 = 2.5, which rounds to 3.
            USES.put(e.getKey(), (int) Math.round(
                    (e.getValue().size() + second.size() / 2.0) * usesScale));
        }
        if (!TRACE.isEmpty()) {
            for (String id : TRACE) {
                ResourceLocation rl = ResourceLocation.tryParse(id);
                if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) continue;
                Item i = BuiltInRegistries.ITEM.get(rl);
                TorleTra.LOGGER.info("QB-TRACE uses {} = {} (direct {}), demand x{}",
                        id, USES.getInt(i), direct.getOrDefault(i, Set.of()).size(), demand(i));
            }
        }
    }

    static double demand(Item item) {
        double w;
        try { w = TorleTraConfig.DEMAND_WEIGHT.get(); } catch (Throwable t) { w = 0.2; }
        if (w <= 0) return 1.0;
        // The result is 1 when weighting is off, and it is capped at 4. With 15 uses and a weight
        // of 0.2, 16^0.2 ≈ 1.74.
        return Math.min(4.0, Math.pow(1 + USES.getInt(item), w));
    }

    static boolean traced(Item item) {
        return !TRACE.isEmpty() && TRACE.contains(BuiltInRegistries.ITEM.getKey(item).toString());
    }

    private static void set(Item item, double value, Source source,
                            ResourceLocation recipe, String how) {
        // NaN and non-positive values are ignored, so the existing price stays.
        if (Double.isNaN(value) || value <= 0) return;
        // Infinite or huge values are capped at 1e14, which typicalRecipeCost then skips.
        if (Double.isInfinite(value) || value > 1e14) value = 1e14;
        if (!TRACE.isEmpty() && TRACE.contains(
                BuiltInRegistries.ITEM.getKey(item).toString())) {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            StringBuilder at = new StringBuilder();
            // Frames 2 to 5 are the callers above getStackTrace and set.
            for (int i = 2; i < Math.min(st.length, 6); i++)
                at.append(' ').append(st[i].getMethodName()).append(':').append(st[i].getLineNumber());
            TorleTra.LOGGER.info("QB-TRACE {} {} -> {} ({}) at{}",
                    BuiltInRegistries.ITEM.getKey(item), VALUES.getDouble(item), value, how, at);
        }
        VALUES.put(item, value);
        SOURCE.put(item, source);
        // The recipe is cleared when none is given, so pricedThroughFluid cannot see a stale
        // recipe.
        if (recipe != null) RECIPE_USED.put(item, recipe); else RECIPE_USED.remove(item);
        WHY.put(item, how == null ? "" : how);
    }

    private static void extra(Item item, Acquisition.Route r) {
        if (item == null || item == Items.AIR) return;
        EXTRA_ROUTES.computeIfAbsent(item, k -> new ArrayList<>()).add(r);
    }

    private static void addCodeRoutes() {
        double farm = TorleTraConfig.FARM_VALUE.get();
        extra(Items.EGG, new Acquisition.Route(Acquisition.Kind.FARM,
                "minecraft:chicken (laid)", 1.0, 1.0, Items.AIR, farm));
        extra(Items.HONEYCOMB, new Acquisition.Route(Acquisition.Kind.FARM,
                "minecraft:beehive (sheared)", 1.0, 3.0, Items.AIR, farm));
        extra(Items.TURTLE_SCUTE, new Acquisition.Route(Acquisition.Kind.FARM,
                "minecraft:turtle (grown)", 1.5, 0.1, Items.AIR, farm));
        extra(Items.ARMADILLO_SCUTE, new Acquisition.Route(Acquisition.Kind.FARM,
                "minecraft:armadillo (shed)", 1.2, 0.5, Items.AIR, farm));
        mobCode(Items.PEARLESCENT_FROGLIGHT, EntityType.MAGMA_CUBE, 1.0);
        mobCode(Items.VERDANT_FROGLIGHT, EntityType.MAGMA_CUBE, 1.0);
        mobCode(Items.OCHRE_FROGLIGHT, EntityType.MAGMA_CUBE, 1.0);
        mobCode(Items.TRIDENT, EntityType.DROWNED, 0.0053);
    }

    private static void mobCode(Item item, EntityType<?> mob, double yield) {
        try {
            extra(item, new Acquisition.Route(Acquisition.Kind.MOB,
                    BuiltInRegistries.ENTITY_TYPE.getKey(mob).toString(),
                    2.0, yield, Items.AIR, Acquisition.killCost(mob)));
        } catch (Throwable ignored) {}
    }

    private static void addStructureRoutes() {
        double chest = TorleTraConfig.CHEST_VALUE.get();
        for (Item item : BuiltInRegistries.ITEM) {
            if (!(item instanceof BlockItem bi)) continue;
            // Only block items that have no found price and that drop themselves when mined are
            // considered.
            if (FOUND.containsKey(item) || !dropsItself(item)) continue;
            List<Map.Entry<String, Integer>> uses = Worldgen.templatesWith(bi.getBlock());
            if (uses.isEmpty()) continue;
            double avg = uses.stream().mapToInt(Map.Entry::getValue)
                    .average().orElse(1);
            double d = uses.stream().mapToDouble(e -> Acquisition
                    .structureDifficulty(e.getKey())).min().orElse(1.6);
            // The route is labelled with the first template, while its difficulty is the lowest
            // across all templates.
            String where = uses.get(0).getKey();
            extra(item, new Acquisition.Route(Acquisition.Kind.STRUCTURE, where, d,
                    Math.max(1.0, avg), Items.AIR, chest * d));
        }
    }

    private static List<Acquisition.Route> routesOf(Item item) {
        List<Acquisition.Route> a = routes.getOrDefault(item, List.of());
        List<Acquisition.Route> b = EXTRA_ROUTES.get(item);
        // Without extra routes this returns the shared list, so callers must not modify it.
        if (b == null) return a;
        List<Acquisition.Route> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    private static int settle(Map<Item, List<RecipeShape>> byOutput, Set<Item> fixed, int phase) {
        Set<Item> items = new HashSet<>(FOUND.keySet());
        items.addAll(routes.keySet());
        items.addAll(EXTRA_ROUTES.keySet());
        items.addAll(byOutput.keySet());
        items.removeAll(fixed);
        items.removeIf(i -> SOURCE.get(i) == Source.FIXED);
        List<Item> order = new ArrayList<>(items);
        // Sorting by id makes the visiting order, and so the result, the same on every run.
        order.sort(Comparator.comparing(i -> BuiltInRegistries.ITEM.getKey(i).toString()));
        // remember the earlier prices so items that end up unpriced can get them back
        Map<Item, Object[]> earlier = new HashMap<>();
        for (Item i : order) {
            Source s = SOURCE.get(i);
            if (s != Source.MINED && s != Source.FARM && s != Source.LOOT && s != Source.RECIPE) {
                continue;
            }
            earlier.put(i, new Object[]{VALUES.getDouble(i), s, RECIPE_USED.get(i), WHY.get(i)});
            // Derived prices are cleared so that they are rebuilt from scratch. They are restored
            // at the end only for items that are still unpriced.
            VALUES.removeDouble(i);
        }
        int passes = 0;
        // Phase 2 and later first run a round with fallbacks off (round 0), then a normal round.
        for (int round = phase >= 2 ? 0 : 1; round < 2; round++) {
            noFallbacks = round == 0;
            Map<Item, List<Item>> deps = dependents(byOutput);
            ArrayDeque<Item> queue = new ArrayDeque<>(order);
            Set<Item> queued = new HashSet<>(order);
            long pops = 0;
            // The queue is capped at 60 pops per item for each round, whatever still sits in it.
            long limit = order.size() * 60L;
            var changes = new Object2IntOpenHashMap<Item>();
            for (int roundPasses = 0; roundPasses < 64; roundPasses++) {
                while (!queue.isEmpty() && pops++ < limit) {
                    Item item = queue.poll();
                    queued.remove(item);
                    // The count of 40 changes per item stops cycles that lose a little each time
                    // round from requeueing their dependents forever.
                    if (relax(item, byOutput, phase) && changes.addTo(item, 1) < 40) {
                        for (Item d : deps.getOrDefault(item, List.of())) {
                            if (items.contains(d) && queued.add(d)) queue.add(d);
                        }
                    }
                    // The keepAlive call runs every 4096 pops.
                    if ((pops & 0xFFF) == 0) keepAlive();
                }
                passes++;
                boolean changed = false;
                for (Item item : order) if (relax(item, byOutput, phase)) {
                    if (changes.addTo(item, 1) < 40) {
                        changed = true;
                        for (Item d : deps.getOrDefault(item, List.of())) {
                            if (items.contains(d) && queued.add(d)) queue.add(d);
                        }
                    }
                }
                if (roundPasses == 0 || !changed) {
                    int busy = 0;
                    for (int c : changes.values()) {
                        if (c >= 40) busy++;
                    }
                    if (busy > 0) {
                        TorleTra.LOGGER.info("Quest Bridge: {} prices kept changing while "
                                + "settling (loops that lose a little each time round)", busy);
                    }
                }
                passes++;
                keepAlive();
                if (!changed) break;
            }
        }
        noFallbacks = false;
        earlier.forEach((i, e) -> {
            // Restored values go back through set(), so they keep their source, recipe and reason.
            if (VALUES.getDouble(i) < 0) set(i, (Double) e[0], (Source) e[1],
                    (ResourceLocation) e[2], (String) e[3]);
        });
        return passes;
    }

    private static boolean relax(Item item, Map<Item, List<RecipeShape>> byOutput, int phase) {
        Best best = best(item, byOutput.get(item), phase);
        if (best == null) return false;
        double current = VALUES.getDouble(item);
        // An item changes only if it is unpriced (below zero) or its price moved by more than 0.05
        // percent. At 100 that means more than 0.05. This threshold is what lets the settle loops
        // end.
        if (!(current < 0) && !(Math.abs(best.cost - current) > Math.max(1e-9, current * 0.0005))) {
            return false;
        }
        set(item, best.cost, best.source, best.recipe, best.how);
        return true;
    }

    private static Map<Item, List<Item>> dependents(Map<Item, List<RecipeShape>> byOutput) {
        // The cache is reused whenever the very same map object is passed. Edits made to that map
        // in place are not picked up.
        if (depsFor == byOutput && depsCache != null) return depsCache;
        Map<Item, Set<Item>> d = new HashMap<>();
        for (Map.Entry<Item, List<RecipeShape>> e : byOutput.entrySet()) {
            Item out = e.getKey();
            for (RecipeShape r : e.getValue()) {
                for (Item[] options : r.slots) {
                    for (Item o : options) d.computeIfAbsent(o, k -> new HashSet<>()).add(out);
                }
                // Machine recipes also depend on coal and on any fluid buckets and the empty
                // bucket, so their prices are recomputed when those change.
                if (r.kind == Kind.MACHINE) {
                    d.computeIfAbsent(Items.COAL, k -> new HashSet<>()).add(out);
                    for (RecipeIntrospector.FluidUse f : FLUIDS.getOrDefault(r.id, List.of())) {
                        d.computeIfAbsent(f.bucket(), k -> new HashSet<>()).add(out);
                        d.computeIfAbsent(Items.BUCKET, k -> new HashSet<>()).add(out);
                    }
                }
            }
        }
        BiConsumer<Item, List<Acquisition.Route>> addRoutes = (out, rs) -> {
            for (Acquisition.Route r : rs) {
                if (r.sourceItem() != null && r.sourceItem() != Items.AIR) {
                    d.computeIfAbsent(r.sourceItem(), k -> new HashSet<>()).add(out);
                }
            }
        };
        routes.forEach(addRoutes);
        EXTRA_ROUTES.forEach(addRoutes);
        for (Item product : Processing.products()) {
            for (Item in : Processing.inputsOf(product)) {
                d.computeIfAbsent(in, k -> new HashSet<>()).add(product);
            }
        }
        Comparator<Item> byName = Comparator.comparing(
                i -> BuiltInRegistries.ITEM.getKey(i).toString());
        Map<Item, List<Item>> out = new HashMap<>();
        d.forEach((k, v) -> {
            List<Item> l = new ArrayList<>(v);
            // The lists are sorted by name so that dependents are queued in a fixed order.
            l.sort(byName);
            out.put(k, l);
        });
        depsFor = byOutput;
        depsCache = out;
        return out;
    }

    private record Best(double cost, Source source, ResourceLocation recipe, String how) {}

    private static boolean furniture(Item item) {
        if (!(item instanceof BlockItem bi)) return false;
        Block b = bi.getBlock();
        return b instanceof EntityBlock
                || b instanceof AnvilBlock
                || b instanceof CraftingTableBlock
                || b instanceof GrindstoneBlock
                || b instanceof LoomBlock
                || b instanceof StonecutterBlock
                || b instanceof CartographyTableBlock
                || b instanceof BedBlock
                || b instanceof LadderBlock
                || b instanceof DoorBlock;
    }

    private static boolean copies(Item item, List<RecipeShape> recipes, ResourceLocation id) {
        if (recipes == null || id == null) return false;
        for (RecipeShape r : recipes) {
            // This is true when the recipe with this id lists the item among its own inputs.
            if (!id.equals(r.id)) continue;
            for (Item[] options : r.slots) {
                for (Item o : options) if (o == item) return true;
            }
        }
        return false;
    }

}
