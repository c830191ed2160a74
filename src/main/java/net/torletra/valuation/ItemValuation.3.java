package net.torletra.valuation;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.registry.ModDataMaps;
import net.torletra.util.Money;

public final class ItemValuation {

    /** Where an item's price came from. */
    public enum Source {
        FIXED, MINED, FARM, LOOT, RECIPE, TAG, FOOD, ESTIMATE
    }

    /** item → price */
    private static final Object2DoubleOpenHashMap<Item> VALUES = new Object2DoubleOpenHashMap<>();
    /** where each value came from */
    private static final java.util.Map<Item, Source> SOURCE = new java.util.HashMap<>();
    /** What finding a block item in world generation is worth, after curve(). */
    private static final Object2DoubleOpenHashMap<Item> FOUND = new Object2DoubleOpenHashMap<>();
    /** The same world find price before curve(). */
    private static final Object2DoubleOpenHashMap<Item> FOUND_RAW = new Object2DoubleOpenHashMap<>();
    /** The recipe an item's price was taken from. */
    private static final java.util.Map<Item, ResourceLocation> RECIPE_USED = new java.util.HashMap<>();
    /** Why an item got its price, in one short line. */
    private static final java.util.Map<Item, String> WHY = new java.util.HashMap<>();
    /** Items priced from tags, food or an estimate rather than a recipe or a find. */
    private static final Set<Item> ESTIMATED = new HashSet<>();
    /** Items left out of pricing (see shouldExclude). */
    private static final Set<Item> EXCLUDED = new HashSet<>();
    private static final Object2DoubleOpenHashMap<Item> DIFFICULTY = new Object2DoubleOpenHashMap<>();
    /** A short account of how each price was found. */
    private static final java.util.Map<Item, String> HOW = new java.util.HashMap<>();
    private static final java.util.Map<Item, Double> GUARDED = new java.util.HashMap<>();
    /** Every recipe, by the item it makes. */
    private static Map<Item, List<RecipeShape>> recipesByOutput = Map.of();
    /** Items the loot pool can give. */
    private static Item[] lootItems = new Item[0];
    /** Enchanted-book prices for the loaded enchantments, refreshed each pricing run. */
    private static java.util.Map<String, Double> books;
    /**
     * Set to -1 at the start and end of each pricing run.
     */
    private static long dealsDay;

    private static final java.util.Map<Item, Double> sellFactors;

    private static final Set<Item> FARM_PROOF;

    private static final java.util.Map<Item, String> SELL_CAPPED;

    private static final java.util.Map<Item, SellTier> TIERS;

    /** The server being priced, for code that runs mid-pricing. */
    private static MinecraftServer SERVER_FOR_CHECKS;

    /** Whether the price cache may be read at the start of a pricing run. */
    private static boolean cacheAllowed;

    /** Wall-clock time each pricing step takes, in ms. */
    private static final java.util.Map<String, Long> STEP_MS;
    private static long lapStart;
    /** Counts recomputes; prefixes the names of the step dump files. */
    private static int dumpRun;
    private static final Map<Item, String> EXTRA_FLAGS;
    private static final Set<Item> ANCHORED;
    private static final Object2IntOpenHashMap<Item> USES;
    private static final Map<Item, List<Acquisition.Route>> EXTRA_ROUTES;
    private static Map<Item, List<RecipeShape>> depsFor;
    private static Map<Item, List<Item>> depsCache;
    private static final Set<Item> GROUNDED_BEFORE_GUESSES;
    private static final Map<RecipeShape, Boolean> REVERSIBLE;
    private static final Map<Item, Double> MATCHED;
    private static final Map<Item, Confidence> CONFIDENCE;
    private static final Map<Item, String> FLAGS;
    private static final Map<Item, Double> RECHECKED;
    private static final Map<TagKey<Item>, Double> TAG_MEDIANS;
    private static final Map<Item, ItemClass> CLASSES;
    private static final Map<Item, ItemClass.Stats> STATS;
    private static final Map<Item, String> VALUE_WHY;
    private static final Object2DoubleOpenHashMap<Item> COST;
    private static final Map<Item, Score> SCORES;
    private static final Set<Item> SPECIAL;
    private static final Map<Item, Remainder> REMAINDERS;

    /** Records a step's wall time and, if asked, leaves a snapshot of every price. */
    private static void lap(String step) {
        // The dump runs before the clock is read, so its time is counted in the step it snapshots
        // and in the totals logged at the end.
        dumpStep(step);
        keepAlive();
        long now = System.nanoTime();
        STEP_MS.put(step, (now - lapStart) / 1_000_000);
        lapStart = now;
    }

    /**
     * With -Dquestbridge.dumpSteps=true, writes every item's price and source into
     * torletra/steps/ in the world folder at the end of each step. A step whose
     * name starts with "classes" also gets ModCriteria's debug lines.
     */
    private static void dumpStep(String step) {
        // Nothing is written unless the system property is set and a server is known. Any write
        // failure is swallowed so a dump never stops pricing.
        if (!Boolean.getBoolean("torletra.dumpSteps") || SERVER_FOR_CHECKS == null) return;
        try {
            List<String> lines = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            for (var it = VALUES.keySet().iterator(); it.hasNext(); ) {
                Item i = it.next();
                ids.add(BuiltInRegistries.ITEM.getKey(i) + " " + VALUES.getDouble(i)
                        + " " + SOURCE.get(i));
            }
            // Sorted so that two dumps list items in the same order and can be compared line by
            // line.
            Collections.sort(ids);
            lines.addAll(ids);
            if (step.startsWith("classes")) lines.addAll(ModCriteria.debugDump());
            Path dir = SERVER_FOR_CHECKS.getWorldPath(LevelResource.ROOT)
                    .resolve("torletra").resolve("steps");
            Files.createDirectories(dir);
            // The number is how many steps were already timed, because lap() dumps before it
            // records the step. So in run 1 the first step writes
            // "1_00_exclusions_and_fixed_prices.txt". Any run of characters other than lowercase
            // letters becomes one "_", so "recipes, conversions, trades, processing" becomes
            // "recipes_conversions_trades_processing".
            String name = dumpRun + "_" + String.format("%02d", STEP_MS.size())
                    + "_" + step.replaceAll("[^a-z]+", "_") + ".txt";
            Files.write(dir.resolve(name), lines);
        } catch (Exception ignored) {
        }
    }

    /**
     * Every table and helper cache is emptied first, so nothing from an earlier run carries over.
     */
    private static void recomputeAllInner(MinecraftServer server) {
        depsFor = null;
        depsCache = null;
        REVERSIBLE.clear();
        SERVER_FOR_CHECKS = server;
        long t0 = System.nanoTime();
        STEP_MS.clear();
        // Each run gets a new file prefix, so its dumps do not overwrite the last run's.
        dumpRun++;
        lapStart = t0;
        VALUES.clear();
        FOUND.clear();
        FOUND_RAW.clear();
        SOURCE.clear();
        RECIPE_USED.clear();
        WHY.clear();
        ESTIMATED.clear();
        EXCLUDED.clear();
        SPECIAL.clear();
        REMAINDERS.clear();
        DIFFICULTY.clear();
        HOW.clear();
        GUARDED.clear();
        MATCHED.clear();
        FLAGS.clear();
        CONFIDENCE.clear();
        RECHECKED.clear();
        CLASSES.clear();
        STATS.clear();
        VALUE_WHY.clear();
        SCORES.clear();
        COST.clear();
        // unknown costs read as -1
        COST.defaultReturnValue(-1.0);
        EXTRA_ROUTES.clear();
        EXTRA_FLAGS.clear();
        ANCHORED.clear();
        sellFactors.clear();
        FARM_PROOF.clear();
        TIERS.clear();
        SELL_CAPPED.clear();
        Balance.reset();
        dealsDay = -1;
        PriceDynamics.clearCaches();
        Variants.clear();
        TAG_MEDIANS.clear();
        TimeCost.reset();
        Set<Item> fixed = new HashSet<>();

        PriceOverrides overrides = PriceOverrides.get(server);
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            Holder<Item> h = BuiltInRegistries.ITEM.wrapAsHolder(item);
            // An excluded item is not skipped. It can still be marked special and still take a
            // fixed price below.
            if (shouldExclude(server, item, h)) {
                EXCLUDED.add(item);
            }
            if (isSpecial(item)) SPECIAL.add(item);
            // an admin override wins over the data map value
            Double admin = overrides.get(BuiltInRegistries.ITEM.getKey(item));
            @SuppressWarnings("deprecation")
            Double configured = BuiltInRegistries.ITEM.getData(ModDataMaps.ITEM_VALUE, h.unwrapKey().orElseThrow());
            // Only a positive value counts. A zero or negative override falls back to the data
            // map, and if neither is positive the item is not fixed.
            Double v = (admin != null && admin > 0) ? admin
                    : (configured != null && configured > 0) ? configured : null;
            if (v != null) {
                set(item, v, Source.FIXED, null, "fixed");
                fixed.add(item);
            }
        }

        lap("exclusions and fixed prices");
        // FAST PATH: when fromCache restores every price, the rest of the pricing is skipped.
        String cacheKey = null;
        // The cache is read only when both this run allows it and the config turns it on. A cache
        // that is not used leads to a full pricing.
        if (cacheAllowed && TorleTraConfig.PRICE_CACHE.get()) {
            try {
                if (fromCache(server)) {
                    lap("price cache");
                    long total = STEP_MS.values().stream().mapToLong(L -> L).sum();
                    TorleTra.LOGGER.info(
                            "Quest Bridge: {} prices loaded from the price cache in {} s "
                                    + "(nothing changed since the last full pricing; "
                                    + "/torletra revalue works them out again)",
                            VALUES.size(), String.format(java.util.Locale.ROOT, "%.1f", total / 1000.0));
                    return;
                }
            } catch (Throwable t) {
                TorleTra.LOGGER.warn("Quest Bridge: could not use the price cache, working prices out: {}",
                        t.toString());
            }
            // a failed restore may have left part of the tables filled: start again from the fixed prices
            clearRestorable();
            // The fixed prices are set again from fixedValue, because clearing may have removed
            // them.
            for (Item item : fixed) {
                set(item, fixedValue(server, item), Source.FIXED, null, "fixed");
            }
        }

        // World generation is read first; the block find prices below come from it.
        try {
            Worldgen.scan(server);
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not read world generation: {}", t.toString());
        }

        lap("world generation");
        computeDifficulty(server);

        addCodeRoutes();

        lap("loot tables");
        List<RecipeShape> shapes = collectRecipes(server);
        try {
            shapes.addAll(Conversions.collect(server));
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not read in-world conversions: {}", t.toString());
        }
        try {
            shapes.addAll(Trades.collect(server));
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not read villager trades: {}", t.toString());
        }
        try {
            Variants.finishDiscovery(server);
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not sort out item kinds: {}", t.toString());
        }
        shapes = normalized(shapes);
        try {
            // If the key fails, cacheKey stays null and the cache is not saved at the end of this
            // run. It is taken after normalizing, so it covers the final recipe list.
            if (TorleTraConfig.PRICE_CACHE.get()) cacheKey = cacheKey(server, shapes);
        } catch (Throwable t) {
            TorleTra.LOGGER.debug("Quest Bridge: no price cache key: {}", t.toString());
        }

        // recipesByOutput is this same map, so the loop recipes removed from these lists below
        // also disappear from allRecipes().
        Map<Item, List<RecipeShape>> byOutput = new HashMap<>();
        for (RecipeShape r : shapes) {
            byOutput.computeIfAbsent(r.output, k -> new ArrayList<>()).add(r);
        }
        recipesByOutput = byOutput;
        // Uses are counted here, before loop recipes are removed, so they still include recipes
        // dropped later.
        countUses(byOutput);

        try {
            Processing.scan();
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not read ore processing: {}", t.toString());
        }

        lap("recipes, conversions, trades, processing");
        // Block items that are neither fixed nor excluded get the price of finding them in the world.
        for (Item item : BuiltInRegistries.ITEM) {
            // Only block items that are neither fixed nor excluded get a find price. A zero or
            // negative price, or a failure for one block, leaves that item without one.
            if (item instanceof BlockItem bi && !fixed.contains(item) && !EXCLUDED.contains(item)) {
                try {
                    double p = net.torletra.valuation.Worldgen.blockPrice(bi.getBlock());
                    if (p > 0) {
                        // FOUND holds the curved price and FOUND_RAW the same find before curve().
                        FOUND.put(item, curve(p));
                        FOUND_RAW.put(item, p);
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        smoothFamilies();
        addStructureRoutes();
        // Settle on world finds alone first, without recipes; the snapshot taken
        // after it is what the first loop search below checks against.
        settle(Map.of(), fixed, 1);
        settle(Map.of(), fixed, 2);
        java.util.Map<Item, Double> worldOnly = new java.util.HashMap<>();
        VALUES.forEach((k, v) -> worldOnly.put(k, v));
        int passes = settle(byOutput, fixed, 1);
        passes += settle(byOutput, fixed, 2);
        // Recipes that make more than they take around a loop are dropped and every
        // non-fixed price is settled again; the first round checks against the
        // world-only prices, the second against the current ones.
        for (int round = 0; round < 2; round++) {
            Set<RecipeShape> loops;
            try {
                java.util.Map<Item, Double> now = new java.util.HashMap<>();
                if (round == 0) now.putAll(worldOnly);
                else VALUES.forEach((k, v) -> now.put(k, v));
                loops = net.torletra.valuation.Balance.findLoops(now);
            } catch (Throwable t) {
                TorleTra.LOGGER.warn("Quest Bridge: could not look for recipe loops: {}", t.toString());
                // If the search fails, no further round runs, and prices stay as last settled.
                break;
            }
            if (!loops.isEmpty()) {
                TorleTra.LOGGER.info(
                        "Quest Bridge: {} recipes make more than they take in a loop; left out of prices (balance.txt)",
                        loops.size());
                for (List<RecipeShape> list : byOutput.values()) list.removeAll(loops);
                shapes.removeAll(loops);
                // The keys are copied because entries are removed while looping. Fixed prices
                // stay, while HOW, DIFFICULTY, FOUND and the other tables keep their entries.
                for (Item item : new ArrayList<>(VALUES.keySet())) {
                    if (fixed.contains(item)) continue;
                    VALUES.removeDouble(item);
                    SOURCE.remove(item);
                    RECIPE_USED.remove(item);
                    WHY.remove(item);
                }
                passes += settle(byOutput, fixed, 1);
                passes += settle(byOutput, fixed, 2);
            }
        }
        // the prices known before tags and guesses
        GROUNDED_BEFORE_GUESSES.clear();
        GROUNDED_BEFORE_GUESSES.addAll(VALUES.keySet());
        lap("settling prices");
        classify();
        learnFromGrounded();
        lap("classes and learning (incl. accuracy test)");
        inferFromTags();
        // Items that no recipe makes get a leaf price first, so that the phase 3 settle can build
        // recipe prices on them.
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || VALUES.containsKey(item)) continue;
            // items no recipe makes get a leaf price first
            if (byOutput.containsKey(item)) continue;
            net.torletra.valuation.ItemValuation.leaf(item);
        }
        passes += settle(byOutput, fixed, 3);
        // whatever is still unpriced after that settle
        for (Item item : BuiltInRegistries.ITEM) {
            if (item != Items.AIR && !VALUES.containsKey(item)) {
                leaf(item);
            }
        }

        int floored = floorGuessesByUse(byOutput);
        if (floored > 0) TorleTra.LOGGER.info(
                "Quest Bridge: {} guessed prices raised to what they turn into", floored);

        // Label the prices that are not grounded in an actual recipe (estimates from text or tags).
        SOURCE.forEach((k, src) -> {
            if (src == Source.TAG || src == Source.FOOD || src == Source.ESTIMATE) {
                ESTIMATED.add(k);
            }
        });

        lap("similar items and leftovers");
        if (TorleTraConfig.TIME_PATH.get() || TorleTraConfig.ACCURACY_TEST.get()) {
            try {
                TimeCost.compute();
                TimeCost.calibrate(null);
            } catch (Throwable t) {
                TorleTra.LOGGER.warn("Quest Bridge: could not work out time to get: {}", t.toString());
            }
        }
        // Measured before the materials, criteria and anchors below change prices.
        if (TorleTraConfig.ACCURACY_TEST.get()) {
            try {
                Accuracy.measure();
                TorleTra.LOGGER.info("Quest Bridge accuracy test: {}", Accuracy.summary());
            } catch (Throwable t) {
                TorleTra.LOGGER.warn("Quest Bridge: accuracy test failed: {}", t.toString());
            }
        }

        lap("time to get and accuracy test");
        int matched = TorleTraConfig.MATERIAL_MATCHING.get() ? matchMaterials(fixed) : 0;

        try {
            Progression.scan(server);
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not read progression: {}", t.toString());
        }
        int scored = TorleTraConfig.CRITERIA_ENABLED.get() ? applyCriteria(fixed) : 0;
        if (scored > 0) TorleTra.LOGGER.info(
                "Quest Bridge: {} items repriced by {} criteria", scored, Criteria.count());
        applyModMultipliers(fixed);

        lap("materials, progression, criteria");
        safely("price level", net.torletra.valuation.Balance::reference);
        safely("anchors", net.torletra.valuation.Balance::anchors);
        // Calibrated again because the price level and anchors have just changed prices.
        TimeCost.calibrate(null);
        int repaired = TorleTraConfig.CHECK_ROUNDS.get() > 0 ? verify(fixed) : 0;
        lap("anchors and checks");
        safely("anchors again", () -> net.torletra.valuation.Balance.anchors(true));
        safely("food worth", net.torletra.valuation.Balance::foodWorth);
        safely("mod parity", net.torletra.valuation.Balance::modParity);
        safely("income target", () -> net.torletra.valuation.Balance.incomeTarget(server));
        safely("player feedback", () -> net.torletra.valuation.Balance.playerFeedback(server));
        safely("farm-proof selling", net.torletra.valuation.Balance::farmProof);
        lap("mod parity, income, feedback, farm-proof");
        // the guard only runs when the loop hunt is off
        int guarded = TorleTraConfig.EXPLOIT_GUARD.get() && !TorleTraConfig.LOOP_HUNT.get()
                ? guard(shapes, fixed) : 0;
        safely("exploit hunt", net.torletra.valuation.Balance::loopHunt);
        safely("new mods", () -> net.torletra.valuation.Balance.newMods(server));
        safely("packing", ItemValuation::packing);
        safely("parts consistency", ItemValuation::consistency);
        safely("quest pay", net.torletra.valuation.Balance::questPay);

        lap("exploit guard and hunt");
        priceSpecials(fixed);
        // Flags raised during the run are joined onto FLAGS with "; " before confidence is rated.
        EXTRA_FLAGS.forEach((item, why) -> FLAGS.merge(item, why, (x, y) -> x + "; " + y));
        rateConfidence();
        if (repaired > 0 || !FLAGS.isEmpty()) TorleTra.LOGGER.info(
                "Quest Bridge checks: {} prices repaired by another path, {} still look off (/torletra review)",
                repaired, FLAGS.size());
        safely("item kinds", Variants::price);
        books = net.torletra.valuation.EnchantedBooks.table(server.registryAccess());
        buildLootPool(server);
        priceLootBags(server);
        // Prices changed throughout the run, so the dynamics caches and the deals day are reset
        // once more.
        PriceDynamics.clearCaches();
        dealsDay = -1;
        lap("specials, books, loot pool");
        Map<Source, Integer> counts = new EnumMap<>(Source.class);
        SOURCE.values().forEach(src -> counts.merge(src, 1, Integer::sum));
        TorleTra.LOGGER.info(
                "Quest Bridge priced {} items from {} recipes, conversions and trades in {} passes ({} ms): {}; "
                        + "{} excluded, {} matched to the same material, {} lowered by the exploit guard, {} lootable",
                VALUES.size(), shapes.size(), passes, (System.nanoTime() - t0) / 1_000_000,
                counts, EXCLUDED.size(), matched, guarded, lootItems.length);
        try {
            PriceReport.write(server);
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not write prices.csv: {}", t.toString());
        }
        // the price cache is saved last, after the report
        try {
            // Skipped when no key was made above.
            if (cacheKey != null) saveCache(server, cacheKey);
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not save the price cache: {}", t.toString());
        }
        lap("reports");
        long total = STEP_MS.values().stream().mapToLong(Long::longValue).sum();
        TorleTra.LOGGER.info("Quest Bridge pricing took {} s: {}",
                String.format(java.util.Locale.ROOT, "%.1f", total / 1000.0), STEP_MS);
    }

    /** Time each step of the last pricing run took, in ms. */
    public static Map<String, Long> stepTimes() {
        // This is a read-only view of the live map, so it changes when the next run clears and
        // refills it.
        return Collections.unmodifiableMap(STEP_MS);
    }

    /** Runs one pricing step; a failure is logged and the run goes on. */
    private static void safely(String what, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: {} failed: {}", what, t.toString());
        }
    }

    /**
     * Notes on the same item are joined, so "a" then "b" gives "a; b".
     */
    static void flag(Item item, String why) {
        EXTRA_FLAGS.merge(item, why, (a, b) -> a + "; " + b);
    }

    static void anchored(Item item) {
        ANCHORED.add(item);
    }

    /** Moves a priced, non-fixed item to a new price, keeping its first price before any recheck. */
    static void adjust(Item item, double value, String note) {
        double before = VALUES.getDouble(item);
        if (!(before <= 0.0) && !(value <= 0.0) && SOURCE.get(item) != Source.FIXED) {
            RECHECKED.putIfAbsent(item, before);
            set(item, value, SOURCE.getOrDefault(item, Source.ESTIMATE), RECIPE_USED.get(item),
                    WHY.getOrDefault(item, "") + " \u2192 " + note);
        }
    }

    /** Multiplies every priced, non-fixed item by f. */
    static void scaleAll(double f, String note) {
        // The note is appended without a separator, so it must carry its own. With f = 1.1, a
        // price of 20 becomes 22.
        for (Item item : BuiltInRegistries.ITEM) {
            double v = VALUES.getDouble(item);
            if (!(v <= 0.0) && SOURCE.get(item) != Source.FIXED) {
                set(item, v * f, SOURCE.getOrDefault(item, Source.ESTIMATE), RECIPE_USED.get(item),
                        WHY.getOrDefault(item, "") + note);
            }
        }
    }

    static int usesOf(Item item) {
        return USES.getInt(item);
    }

    static boolean isAnchoredItem(Item item) {
        return ANCHORED.contains(item);
    }

    /** Fixed, excluded and special items are never repriced. */
    static boolean offLimits(Item item) {
        return SOURCE.get(item) == Source.FIXED || EXCLUDED.contains(item) || SPECIAL.contains(item);
    }

    static Map<Item, List<RecipeShape>> allRecipes() {
        return recipesByOutput;
    }

    static List<Acquisition.Route> routesFor(Item item) {
        return routesOf(item);
    }

    static double foundPrice(Item item) {
        return FOUND.getDouble(item);
    }

    static Source sourceOf(Item item) {
        return SOURCE.get(item);
    }

    static boolean isSolid(Item item) {
        return solid(item);
    }

    /**
     * Raises crafted prices that sit below what their parts typically cost, repeating
     * for up to 8 passes so a raised part carries on to what is made from it.
     * Returns how many items were raised.
     */
    static int consistency() {
        // Items are sorted by id so that a raise early in a pass feeds the items after it in the
        // same order every run.
        Map<Item, List<RecipeShape>> byOutput = recipesByOutput;
        List<Item> order = new ArrayList<>(byOutput.keySet());
        order.sort(Comparator.comparing(i -> BuiltInRegistries.ITEM.getKey(i).toString()));
        Set<Item> raised = new HashSet<>();
        for (int pass = 0; pass < 8; pass++) {
            int changed = 0;
            for (Item item : order) {
                double v = VALUES.getDouble(item);
                // Anchored, renewable, processed and loot items keep their prices, as do fixed,
                // excluded and special ones.
                if (!(v <= 0.0) && !offLimits(item) && !ANCHORED.contains(item) && !renewableFind(item)
                        && !Processing.has(item) && SOURCE.get(item) != Source.LOOT) {
                    double floor = typicalRecipeCost(item, byOutput.get(item));
                    // A 5% margin is allowed. With parts at 10, a price of 9.6 stays and 9.4 is
                    // raised to 10. Floors of 1E14 or more are ignored.
                    if (floor > 0.0 && v < floor * 0.95 && floor < 1E14) {
                        set(item, floor, SOURCE.getOrDefault(item, Source.RECIPE), RECIPE_USED.get(item),
                                WHY.getOrDefault(item, "") + String.format(Locale.ROOT,
                                        " \u2192 raised to its parts (%s)", Money.format(Money.toCentsCeil(floor))));
                        raised.add(item);
                        changed++;
                    }
                }
            }
            keepAlive();
            // Stops early once a pass raises nothing. Otherwise it stops after 8 passes.
            if (changed == 0) {
                break;
            }
        }
        if (!raised.isEmpty()) {
            TorleTra.LOGGER.info("Quest Bridge: {} prices raised to at least what their parts cost",
                    raised.size());
        }
        // Counts distinct items, not raises, so an item raised in several passes counts once.
        return raised.size();
    }
}
