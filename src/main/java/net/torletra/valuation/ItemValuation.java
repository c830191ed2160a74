/*
 * Works out a dollar value for every registered item and turns it into shop buy and sell prices,
 * daily deal and wanted lists, a catalog, a loot pool and explanations. A pricing run clears the
 * static tables and applies fixed prices first. It then restores everything from a hashed cache
 * file, or derives prices from world finds, loot routes, recipes, conversions and trades by
 * repeated relaxation, fills gaps from tags and estimates, and runs a chain of checks. Every price
 * change goes through set, which keeps VALUES, SOURCE, RECIPE_USED and WHY in step. The public
 * price methods only read these tables, so their answers change only when a run finishes.
 */
package net.torletra.valuation;

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.torletra.util.Money;
import net.torletra.wallet.BulkDiscount;
import net.torletra.wallet.PlayerEconomy;
import java.nio.file.Files;
import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.land.LandResources;
import net.torletra.registry.ModDataMaps;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Locale;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.storage.LevelResource;
import java.util.ArrayDeque;
import java.util.function.BiConsumer;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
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
import java.util.Optional;
import net.minecraft.core.HolderSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.SpawnerBlock;
import net.minecraft.world.level.block.TrialSpawnerBlock;
import net.minecraft.world.level.block.VaultBlock;
import net.torletra.registry.ModTags;
import java.lang.reflect.Method;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredItem;
import net.torletra.item.LootBagItem;
import net.torletra.registry.ModItems;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.torletra.wallet.EconomyStats;


/**
 * Holds only static state: every table below is rewritten by the synchronized pricing run, and
 * readers see whatever the last finished run, or the cache restore, left behind.
 */
public final class ItemValuation {

    /**
     * Order matters: rateConfidence moves a flagged price one notch down by ordinal, and
     * buildLootPool compares ordinals against the configured minimum confidence.
     */
    public enum Confidence { LOW, MEDIUM, HIGH }

    /**
     * Filled by applyCriteria for each repriced item: basePoints is the base price in point units
     * measured from 0.1, bonusPoints the raw sum of counted hits, and appliedBonus that sum after
     * clamping to the configured bonus and penalty limits.
     */
    public record Score(double basePoints, double bonusPoints, double appliedBonus, List<Criteria.Hit> hits) {
    }

    private ItemValuation() {
    }

    /**
     * Path substrings that make isSpecial true; a match marks the item special, not excluded, so
     * it is skipped by most repricing steps but can still be sold.
     */
    private static final String[] EXCLUDED_NAME_PARTS = {"creative", "debug", "admin", "command_block"};

    /**
     * TAG, FOOD and ESTIMATE count as guesses: they end up in ESTIMATED, are avoided by usesGuess
     * and never feed a grounded median. FIXED prices are never touched by settle.
     */
    public enum Source {FIXED, MINED, FARM, LOOT, RECIPE, TAG, FOOD, ESTIMATE}

    /**
     * The value reported here is already clamped to the public maximum by value().
     */
    public record PriceInfo(double value, Source source, ResourceLocation recipe, String how) {
    }

    /**
     * Base price in dollars per item, before shop markup and market factor; a missing item reads
     * as -1, and any step that finds -1 treats the item as unpriced.
     */
    private static final Object2DoubleOpenHashMap<Item> VALUES = new Object2DoubleOpenHashMap<>();
    /**
     * Price of finding a block in the world after the price curve; FOUND_RAW keeps the same find
     * before the curve, and mined routes and family smoothing read the raw figure.
     */
    private static final Object2DoubleOpenHashMap<Item> FOUND = new Object2DoubleOpenHashMap<>();
    private static final Object2DoubleOpenHashMap<Item> FOUND_RAW = new Object2DoubleOpenHashMap<>();
    /**
     * Where each price came from; written only through set, which also updates RECIPE_USED and
     * WHY, so the three always describe the same price.
     */
    private static final Map<Item, Source> SOURCE = new HashMap<>();
    private static final Map<Item, ResourceLocation> RECIPE_USED = new HashMap<>();
    private static final Map<Item, String> WHY = new HashMap<>();
    /**
     * Items whose final price is a guess; listedPrice and sellPrice refuse them unless the config
     * allows selling or buying back estimated items.
     */
    private static final Set<Item> ESTIMATED = new HashSet<>();
    private static final Set<Item> EXCLUDED = new HashSet<>();
    /**
     * Easiest-route difficulty per item, clamped to 1..25 by computeDifficulty; missing items read
     * as 1, which makes the safety net's estimate-times-difficulty a plain estimate.
     */
    private static final Object2DoubleOpenHashMap<Item> DIFFICULTY = new Object2DoubleOpenHashMap<>();
    private static final Map<Item, String> HOW = new HashMap<>();
    /**
     * Loot-table routes per item from Acquisition.scan; replaced wholesale on each run rather than
     * cleared, and merged with EXTRA_ROUTES by routesOf.
     */
    private static Map<Item, List<Acquisition.Route>> routes = Map.of();
    /**
     * Price an item had before the exploit guard first capped it; putIfAbsent keeps the earliest
     * value when several passes lower it.
     */
    private static final Map<Item, Double> GUARDED = new HashMap<>();
    /**
     * Every recipe shape grouped by output item; swapped in as a new map each run, and the
     * recipe-loop pass removes shapes from its lists in place.
     */
    private static Map<Item, List<RecipeShape>> recipesByOutput = Map.of();
    /**
     * The loot pool as parallel arrays indexed by pool position: items first, sorted by value,
     * then enchanted books; all of them are rebuilt together by buildLootPool.
     */
    private static Item[] lootItems = new Item[0];
    static double[] lootValues = new double[0];
    private static String[] lootNamespaces = new String[0];

    /**
     * Enchanted-book variant key to dollar value, built by EnchantedBooks.table at the end of each
     * run or restore.
     */
    private static Map<String, Double> books = Map.of();
    /**
     * Day-keyed caches: todaysDeals and todaysWanted rebuild their sets only when today differs,
     * so setting the day to -1 or Long.MIN_VALUE forces a rebuild after prices change.
     */
    private static long dealsDay = -1;
    private static Set<Item> deals = Set.of();
    private static long wantedDay = Long.MIN_VALUE;
    private static Set<Item> wanted = Set.of();
    /**
     * Extra multiplier on an item's sell share; capSell merges with min, so repeated caps keep the
     * lowest factor, and setTiers clears it.
     */
    private static final Map<Item, Double> sellFactors = new HashMap<>();
    private static final Set<Item> FARM_PROOF = new HashSet<>();
    private static final Map<Item, String> SELL_CAPPED = new HashMap<>();
    /**
     * Sell tier per item; an item with no entry is NORMAL.
     */
    private static final Map<Item, SellTier> TIERS = new HashMap<>();
    /**
     * Server of the current run, kept so dumpStep and criteriaFeatures can reach the world folder
     * and progression data after the run has started.
     */
    private static MinecraftServer SERVER_FOR_CHECKS;
    /**
     * Set only while recomputeAll runs, so keepAlive does nothing outside a pricing run.
     */
    private static MinecraftServer pricingServer;
    private static boolean cacheAllowed;
    /**
     * Wall time per named step in insertion order; its size before each put also numbers the dump
     * files.
     */
    private static final Map<String, Long> STEP_MS = new LinkedHashMap<>();
    private static long lapStart;
    private static int dumpRun;
    /**
     * Flags raised by other steps during a run; verify clears FLAGS each round, so these are
     * merged in only after verify has finished.
     */
    private static final Map<Item, String> EXTRA_FLAGS = new LinkedHashMap<>();
    private static final Set<Item> ANCHORED = new HashSet<>();
    /**
     * Item tags whose members' world-find prices are pulled towards each other by smoothFamilies.
     */
    private static final String[] FAMILIES = {
            "minecraft:logs", "minecraft:small_flowers", "minecraft:tall_flowers",
            "minecraft:leaves", "minecraft:saplings",
            "c:sands", "c:gravels", "c:stones"
    };
    /**
     * Hard ceiling applied by set; infinite or larger values are stored as exactly this figure.
     */
    private static final double MAX_VALUE_DOLLARS = 1.0e14d;
    /**
     * Ceiling on what value() reports, far below the internal ceiling, so a runaway internal price
     * still reaches callers as a bounded figure.
     */
    private static final double MAX_PUBLIC_VALUE = 1.0e6d;
    /**
     * Per item, how many recipe outputs use it, as computed by countUses; it drives demand().
     */
    private static final Object2IntOpenHashMap<Item> USES = new Object2IntOpenHashMap<>();
    /**
     * Price at which the curve leaves values unchanged: curve(4) is 4 whichever exponent applies.
     */
    private static final double CURVE_PIVOT = 4d;
    /**
     * Item ids from the torletra.trace system property, split on commas and trimmed; a traced item
     * logs every price change and its search in best.
     */
    private static final Set<String> TRACE = Arrays.stream(
            System.getProperty("torletra.trace", "").split(","))
            .map(String::trim).filter(s -> !s.isBlank()).collect(java.util.stream.Collectors.toSet());
    private static final Map<Item, List<Acquisition.Route>> EXTRA_ROUTES = new HashMap<>();
    /**
     * Memo for dependents(): depsCache is reused only while the same byOutput map object is passed
     * in.
     */
    private static Map<Item, List<RecipeShape>> depsFor;
    private static Map<Item, List<Item>> depsCache;
    /**
     * True during the first round of a phase-2 or phase-3 settle, which holds back the trade and
     * one-off-find fallbacks in best until every recipe had its chance.
     */
    private static boolean noFallbacks;
    /**
     * Items priced before tag inference and leaf estimates; in phase 3, best ignores recipes that
     * lean on guessed inputs for these.
     */
    private static final Set<Item> GROUNDED_BEFORE_GUESSES = new HashSet<>();
    /**
     * Memo for reversible(), keyed by the shape object itself; cleared at the start of each run
     * because the recipe set may change.
     */
    private static final Map<RecipeShape, Boolean> REVERSIBLE = new IdentityHashMap<>();
    /**
     * First path segments of c: tags that matchMaterials treats as one material in different
     * forms.
     */
    private static final Set<String> MATERIAL_KINDS = Set.of("ingots", "gems", "nuggets", "dusts",
            "raw_materials", "storage_blocks", "plates", "gears", "rods", "wires", "sheets");
    /**
     * Price an item had before matchMaterials repriced it, -1 when it was unpriced.
     */
    private static final Map<Item, Double> MATCHED = new HashMap<>();
    private static final Map<Item, Confidence> CONFIDENCE = new HashMap<>();
    private static final Map<Item, String> FLAGS = new LinkedHashMap<>();
    private static final Map<Item, Double> RECHECKED = new HashMap<>();
    private static final Map<TagKey<Item>, Double> TAG_MEDIANS = new HashMap<>();

    /**
     * Name prefixes for the rule in verify that an item called prefix-plus-X is never cheaper than
     * X.
     */
    private static final String[] UPGRADE_PREFIXES = {"enchanted_", "reinforced_", "advanced_",
            "elite_", "ultimate_", "improved_", "super_", "hardened_", "empowered_",
            "infused_", "refined_", "blessed_", "awakened_"};
    private static final Map<Item, ItemClass> CLASSES = new HashMap<>();
    private static final Map<Item, ItemClass.Stats> STATS = new HashMap<>();
    private static final Map<Item, String> VALUE_WHY = new HashMap<>();
    private static final Object2DoubleOpenHashMap<Item> COST = new Object2DoubleOpenHashMap<>();
    /**
     * applyCriteria lets a stat-based price lift the base by at most this factor over the current
     * cost.
     */
    private static final double MAX_STAT_UPLIFT = 1.5;
    private static final Map<Item, Score> SCORES = new HashMap<>();
    private static final Set<Item> SPECIAL = new HashSet<>();
    private static final Map<Item, Remainder> REMAINDERS = new HashMap<>();

    /**
     * Shared sentinel compared by identity, so remainderOf's cache stores one object for every
     * item without a crafting remainder.
     */
    private static final Remainder NO_REMAINDER = new Remainder(Items.AIR, false, 0);

    /**
     * Path words marking machine tools that stay in the machine; a machine recipe slot made only
     * of such items is left out of its cost.
     */
    private static final String[] CATALYST_WORDS = {"press", "mold", "mould", "catalyst", "saw_blade",
            "die_", "_die", "lens", "template_pattern"};
    /**
     * Fluid inputs per machine recipe id; cost adds their buckets, and dependents links those
     * recipes to the filled and empty buckets.
     */
    private static final Map<ResourceLocation, List<RecipeIntrospector.FluidUse>> FLUIDS = new HashMap<>();

    /**
     * Energy and time per machine recipe id, as {energy, ticks}; read by machineCost and by the
     * criteria context.
     */
    private static final Map<ResourceLocation, double[]> MACHINE_FACTS = new HashMap<>();
    /**
     * Ingredient groups of output-less workbench recipes, as {recipe id, Item[] members},
     * collected while reading recipes and consumed by groupShapes.
     */
    private static final List<Object[]> GROUPS = new ArrayList<>();
    /**
     * Weighted machine recipes as {recipe type, weight}; used to split output counts between
     * recipes that share type and inputs.
     */
    private static final Map<RecipeShape, Object[]> WEIGHTED = new IdentityHashMap<>();
    static LootBags.Book[] lootBook = new LootBags.Book[0];
    static boolean[][] lootThemes = new boolean[0][0];
    static int[] lootRarity = new int[0];
    static LootBags.Kind[] lootKind = new LootBags.Kind[0];
    /**
     * Item to its position in the loot arrays; enchanted books are not indexed because several
     * pool entries share that item.
     */
    private static final Map<Item, Integer> LOOT_INDEX = new HashMap<>();
    /**
     * Written into the cache file and checked on load; a file with a different number is ignored.
     */
    private static final int CACHE_FORMAT = 3;
    /**
     * True only while the current prices came from the cache; explain uses it to warn that
     * criteria details were not kept.
     */
    private static boolean fromCacheNow;

    // Missing entries read as -1 (unknown), except difficulty which defaults to 1.
    static {
        VALUES.defaultReturnValue(-1.0);
        DIFFICULTY.defaultReturnValue(1.0);
        FOUND.defaultReturnValue(-1.0);
        FOUND_RAW.defaultReturnValue(-1.0);
    }

    /**
     * Missing and unpriced items return -1 unchanged; a price of 2.0e6 is reported as 1.0e6.
     */
    public static double value(Item item) {
        double v = VALUES.getDouble(item);
        return v > MAX_PUBLIC_VALUE ? MAX_PUBLIC_VALUE : v;
    }

    /**
     * Items never priced by a run report ESTIMATE with an empty reason, since the tables hold
     * nothing for them.
     */
    public static PriceInfo describe(Item item) {
        return new PriceInfo(value(item), SOURCE.getOrDefault(item, Source.ESTIMATE),
                RECIPE_USED.get(item), WHY.getOrDefault(item, ""));
    }

    public static double difficulty(Item item) {
        return DIFFICULTY.getDouble(item);
    }

    public static String howObtained(Item item) {
        return HOW.getOrDefault(item, "");
    }

    public static boolean isExcluded(Item item) {
        return EXCLUDED.contains(item);
    }

    private static long rawBuyCents(Item item) {
        return rawCents(item, PriceDynamics.factor(item));
    }

    /**
     * Returns -1 for air, excluded and unpriced items; otherwise base value times shop markup
     * times market factor, in cents, never below one cent. With a value of 2.00, markup 1.5 and
     * market 1.1 the figure is 3.30 dollars before conversion.
     */
    private static long rawCents(Item item, double market) {
        if (item == Items.AIR || EXCLUDED.contains(item)) return -1;
        double v = VALUES.getDouble(item);
        if (v <= 0) return -1;
        return Math.max(1, Money.toCentsCeil(v * net.torletra.config.TorleTraConfig.SHOP_MARKUP.get() * market));
    }

    /**
     * Starts from the listed price, so every listing rule applies first; a deal takes the
     * configured discount but never drops below the minimum shop price, so with 1000 cents listed
     * and a 0.2 discount the buy price is 800.
     */
    public static long buyPrice(Item item) {
        long cents = listedPrice(item);
        if (cents <= 0) return -1;
        if (isDeal(item)) {
            cents = Math.max(minimumCents(),
                    (long) Math.ceil(cents * (1.0 - net.torletra.config.TorleTraConfig.DEALS_DISCOUNT.get())));
        }
        return cents;
    }

    /**
     * Never below one cent, even when the configured minimum is zero or negative.
     */
    private static long minimumCents() {
        return Math.max(1L, net.torletra.config.TorleTraConfig.cents(
                net.torletra.config.TorleTraConfig.MIN_SHOP_PRICE));
    }

    /**
     * Checks run in order: raw price, the estimated-items switch, the ceiling, then the minimum.
     * An item over the ceiling is withdrawn, not clamped; loot bags use their own much higher
     * ceiling instead of the configured one.
     */
    public static long listedPrice(Item item) {
        long cents = rawBuyCents(item);
        if (cents <= 0) return -1;
        if (ESTIMATED.contains(item) && !net.torletra.config.TorleTraConfig.SELL_ESTIMATED_ITEMS.get()) {
            return -1;
        }
        long ceiling = item instanceof net.torletra.item.LootBagItem
                ? 10_000_000_000L
                : net.torletra.config.TorleTraConfig.cents(
                net.torletra.config.TorleTraConfig.MAX_ITEM_PRICE);
        if (cents > ceiling) return -1;

        return Math.max(minimumCents(), cents);
    }

    public static long bookBuyPrice(String variant) {
        Double v = books.get(variant);
        if (v == null || v <= 0) return -1;
        // Book prices get no market factor and are clamped to the price ceiling before the
        // configured ceiling test.
        long cents = Math.min(Money.MAX_PRICE_CENTS,
                Money.toCentsCeil(v * net.torletra.config.TorleTraConfig.SHOP_MARKUP.get()));
        if (cents > net.torletra.config.TorleTraConfig.cents(
                net.torletra.config.TorleTraConfig.MAX_ITEM_PRICE)) return -1;
        return Math.max(minimumCents(), cents);
    }

    /**
     * The sell share of a book is always the plain SELL_RATIO, not a sell tier, and the listed
     * figure is clamped to both the minimum and the maximum price before the share is taken.
     */
    public static long bookSellPrice(net.minecraft.world.item.ItemStack stack) {
        if (!net.torletra.config.TorleTraConfig.SELLING_ENABLED.get()) return -1;
        double v = EnchantedBooks.value(stack);
        if (v <= 0) return -1;
        long listed = Math.max(minimumCents(), Math.min(Money.MAX_PRICE_CENTS,
                Money.toCentsCeil(v * net.torletra.config.TorleTraConfig.SHOP_MARKUP.get())));
        return sellCents(listed, net.torletra.config.TorleTraConfig.SELL_RATIO.get());
    }

    /**
     * A copy, so callers cannot change the book table.
     */
    public static List<String> bookVariants() {
        return List.copyOf(books.keySet());
    }

    /**
     * What an ingredient leaves behind after crafting: selfWear means it returns itself and is
     * worn down, so one use costs value divided by maxDamage.
     */
    private record Remainder(Item item, boolean selfWear, int maxDamage) {
    }

    /**
     * Deterministic per day: candidates are sorted by id and shuffled with a seed made from the
     * day number, so every call on the same day, and every server with the same prices, picks the
     * same deals. Synchronized so two threads never rebuild the set at once.
     */
    public static synchronized Set<Item> todaysDeals() {
        long today = PlayerEconomy.today();
        if (today == dealsDay) return deals;
        List<Item> candidates = new ArrayList<>();
        for (Item item : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
            long p = listedPrice(item);
            // Only items listed between 500 and 500000 cents take part; variant items are priced
            // per kind and are left out.
            if (p >= 500 && p <= 500_000 && !Variants.isVariantItem(item)) {
                candidates.add(item);
            }
        }

        // Sorting by id first removes the registry's iteration order from the result; only the
        // seeded shuffle decides which items come first.
        candidates.sort(Comparator.comparing(
                i -> net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(i).toString()));
        java.util.Collections.shuffle(candidates,
                new Random(today * 0x9E3779B97F4A7C15L + 0x5DEECE66DL));
        // Takes the first DEALS_PER_DAY items, or every candidate when there are fewer; a setting
        // of zero gives an empty set.
        deals = Set.copyOf(candidates.subList(0,
                Math.min(net.torletra.config.TorleTraConfig.DEALS_PER_DAY.get(), candidates.size())));
        dealsDay = today;
        return deals;
    }

    /**
     * Built like todaysDeals but with its own seed and stricter filters: nothing already on deal,
     * sell-capped, rare or very rare, or estimated, and a listed price between 100 and 200000
     * cents.
     */
    public static synchronized Set<Item> todaysWanted() {
        long today = PlayerEconomy.today();
        if (today == wantedDay) return wanted;
        List<Item> candidates = new ArrayList<>();
        // Computing the deals first keeps an item from being both discounted to buy and paid extra
        // to sell on the same day.
        Set<Item> deal = todaysDeals();
        for (Item item : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
            long p = listedPrice(item);
            SellTier t = tier(item);
            if (p >= 100 && p <= 200_000 && !Variants.isVariantItem(item)
                    && !deal.contains(item) && !SELL_CAPPED.containsKey(item)
                    && t != SellTier.RARE && t != SellTier.VERY_RARE
                    && !ESTIMATED.contains(item)) {
                candidates.add(item);
            }
        }
        candidates.sort(Comparator.comparing(
                i -> net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(i).toString()));
        java.util.Collections.shuffle(candidates,
                new Random(today * 0x2545F4914F6CDD1DL + 0x3C6EF372FE94F82BL));
        wanted = Set.copyOf(candidates.subList(0,
                Math.min(net.torletra.config.TorleTraConfig.WANTED_PER_DAY.get(), candidates.size())));
        wantedDay = today;
        return wanted;
    }

    /**
     * A zero WANTED_PER_DAY short-circuits before the daily set is built; isDeal works the same
     * way for deals.
     */
    public static boolean isWanted(Item item) {
        return net.torletra.config.TorleTraConfig.WANTED_PER_DAY.get() > 0
                && todaysWanted().contains(item);
    }

    public static boolean isDeal(Item item) {
        return net.torletra.config.TorleTraConfig.DEALS_PER_DAY.get() > 0
                && todaysDeals().contains(item);
    }

    /**
     * Returns -1 when selling is off, the item is tagged as unsellable, it is an unsellable
     * estimate, or it has no price. The ceiling test uses a market factor of 1.0, so market swings
     * never move an item across it, and only estimated items over the ceiling are refused.
     */
    public static long sellPrice(Item item) {
        if (!net.torletra.config.TorleTraConfig.SELLING_ENABLED.get()) return -1;

        if (net.minecraft.core.registries.BuiltInRegistries.ITEM.wrapAsHolder(item)
                .is(net.torletra.registry.ModTags.CANNOT_SELL)) return -1;
        if (ESTIMATED.contains(item) && !net.torletra.config.TorleTraConfig.BUY_BACK_ESTIMATED.get()) {
            return -1;
        }
        long listed = rawCents(item, PriceDynamics.factor(item));
        if (listed <= 0) return -1;

        boolean overCeiling = rawCents(item, 1.0)
                > net.torletra.config.TorleTraConfig.cents(
                net.torletra.config.TorleTraConfig.MAX_ITEM_PRICE);
        if (overCeiling && ESTIMATED.contains(item)) return -1;
        // The minimum shop price is applied before the share, so even the cheapest item sells for
        // a share of the minimum.
        listed = Math.max(minimumCents(), listed);
        double bonus = isWanted(item)
                ? net.torletra.config.TorleTraConfig.WANTED_BONUS.get() : 1.0;

        // The share is tier ratio times sell factor times the wanted bonus, capped at the
        // very-rare ratio. With a ratio of 0.25, factor 1 and bonus 1.2, 1000 listed cents sell
        // for 300, if 0.3 is under that cap.
        return sellCents(listed, Math.min(SellTier.VERY_RARE.ratio(),
                sellRatio(item) * sellFactor(item) * bonus));
    }

    /**
     * A code for the shop display: 1 for an item whose sell price is held down by a cap below 1,
     * otherwise a number per tier, 0 for normal.
     */
    public static int sellNote(Item item) {
        if (SELL_CAPPED.containsKey(item) && sellFactor(item) < 0.999) return 1;
        return switch (tier(item)) {
            case VERY_RARE -> 5;
            case RARE -> 4;
            case FARMABLE -> 2;
            case ENDLESS -> 3;
            default -> 0;
        };
    }

    static double sellFactor(Item item) {
        return sellFactors.getOrDefault(item, 1.0);
    }

    /**
     * Listed from scarcest to most farmable; the cache stores a tier as its ordinal, so reordering
     * these constants changes what a saved cache means.
     */
    public enum SellTier {

        VERY_RARE, RARE, NORMAL, FARMABLE, ENDLESS;

        /**
         * The two rare tiers are limited by safeTop, so a configured rare share can never go above
         * what safeTop allows.
         */
        public double ratio() {
            return switch (this) {
                case VERY_RARE -> Math.min(
                        net.torletra.config.TorleTraConfig.SELL_RATIO_VERY_RARE.get(), safeTop());
                case RARE -> Math.min(
                        net.torletra.config.TorleTraConfig.SELL_RATIO_RARE.get(), safeTop());
                case NORMAL -> net.torletra.config.TorleTraConfig.SELL_RATIO.get();
                case FARMABLE -> net.torletra.config.TorleTraConfig.FARM_SELL_FACTOR.get();
                case ENDLESS -> net.torletra.config.TorleTraConfig.SELL_RATIO_ENDLESS.get();
            };
        }

        /**
         * Takes the largest t[1]/1000 among the bulk discount tiers and the deals discount,
         * whichever is bigger, and returns 90% of what is left: with a 0.15 bulk figure and a 0.2
         * deals discount the result is 0.9 × 0.8 = 0.72.
         */
        private static double safeTop() {
            double bulk = BulkDiscount.tiers().stream().mapToDouble(t -> t[1] / 1000.0)
                    .max().orElse(0.0);
            double off = Math.max(bulk, net.torletra.config.TorleTraConfig.DEALS_DISCOUNT.get());
            return 0.9 * (1.0 - off);
        }
    }

    public static SellTier tier(Item item) {
        return TIERS.getOrDefault(item, SellTier.NORMAL);
    }

    public static double sellRatio(Item item) {
        return tier(item).ratio();
    }

    /**
     * Clears every sell factor as well as the tiers, so any capSell call has to come after the
     * tiers are set or its cap is lost.
     */
    static void setTiers(Map<Item, SellTier> tiers) {
        sellFactors.clear();
        TIERS.clear();
        TIERS.putAll(tiers);

        FARM_PROOF.clear();
        tiers.forEach((item, t) -> {
            if (t == SellTier.FARMABLE || t == SellTier.ENDLESS) FARM_PROOF.add(item);
        });
    }

    /**
     * Shows the tier's share as one over a whole number: a ratio of 0.25 prints as "1/4"; the 1e-6
     * floor keeps a zero ratio from dividing by zero.
     */
    public static String tierText(Item item) {
        SellTier t = tier(item);
        String what = switch (t) {
            case VERY_RARE -> "very rare (never made or farmed)";
            case RARE -> "rare (rare mobs, bosses or rare drops)";
            case NORMAL -> "normal";
            case FARMABLE -> "farmable";
            case ENDLESS -> "extremely farmable";
        };
        return String.format(java.util.Locale.ROOT, "%s: sells for 1/%.0f of its price",
                what, 1.0 / Math.max(1e-6, t.ratio()));
    }

    /**
     * Rounds listed times share to whole cents and keeps the result between one cent and the
     * maximum price; a listed price of zero or less gives -1.
     */
    static long sellCents(double listedCents, double share) {
        if (listedCents <= 0) return -1;
        return Math.max(1, Math.min(Money.MAX_PRICE_CENTS, Math.round(listedCents * share)));
    }

    /**
     * A negative factor becomes 0, which still leaves sellCents' one-cent floor; the reason is
     * overwritten by the latest call even when an earlier, lower factor wins.
     */
    static void capSell(Item item, double factor, String why) {
        sellFactors.merge(item, Math.max(0.0, factor), Math::min);
        SELL_CAPPED.put(item, why);
    }

    public static Map<Item, String> sellCapped() {
        return Collections.unmodifiableMap(SELL_CAPPED);
    }

    public static boolean farmProof(Item item) {
        return FARM_PROOF.contains(item);
    }

    public record CatalogEntry(Item item, long buy, long sell, boolean deal, String variant) {
    }

    /**
     * A book variant key is returned as it is; another variant key gets an '@' in front, and only
     * when that kind has a price; plain items give an empty string.
     */
    public static String listingOf(net.minecraft.world.item.ItemStack stack) {
        String book = EnchantedBooks.variantOf(stack);
        if (!book.isEmpty()) return book;
        if (Variants.isVariantItem(stack.getItem())) {
            String key = Variants.keyOf(stack);
            if (Variants.value(stack.getItem(), key) > 0) return '@' + key;
        }
        return "";
    }

    private static long kindCents(Item item, String key, double market) {
        if (EXCLUDED.contains(item)) return -1;
        double v = Variants.value(item, key);
        if (v <= 0) return -1;
        return Math.max(1, Money.toCentsCeil(
                v * net.torletra.config.TorleTraConfig.SHOP_MARKUP.get() * market));
    }

    /**
     * The minimum price is shared out over the items one recipe makes: with a minimum of 100 cents
     * and 4 made, each kind is listed at no less than 25 cents.
     */
    public static long kindBuyPrice(Item item, String key) {
        long cents = kindCents(item, key, PriceDynamics.factor(item));
        if (cents <= 0 || cents > net.torletra.config.TorleTraConfig.cents(
                net.torletra.config.TorleTraConfig.MAX_ITEM_PRICE)) return -1;
        return Math.max(Math.max(1L, minimumCents() / Math.max(1, Variants.makes(item, key))), cents);
    }

    public static long kindSellPrice(Item item, String key) {
        if (!net.torletra.config.TorleTraConfig.SELLING_ENABLED.get()) return -1;
        if (net.minecraft.core.registries.BuiltInRegistries.ITEM.wrapAsHolder(item)
                .is(net.torletra.registry.ModTags.CANNOT_SELL)) return -1;
        long listed = kindBuyPrice(item, key);
        // Sells at the item's tier ratio of the kind's buy price; the second statement keeps a
        // one-cent listing from selling for more than it costs.
        if (listed <= 0) return -1;        long sell = sellCents(listed, sellRatio(item));
        return listed <= 1 ? Math.min(sell, listed) : sell;
    }

    /** Everything that is for sale, as one list. {@code variant} is non-empty for
        the variant kinds of an item. */
    public static java.util.List<CatalogEntry> catalog() {
        // Plain items come first in registry order, then books, then the other variant kinds; an
        // entry is kept when it can be bought, sold or both.
        var out = new ArrayList<CatalogEntry>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (Variants.isVariantItem(item)) continue;     // those are handled below, one per kind
            long buy = buyPrice(item);
            long sell = sellPrice(item);
            if (buy <= 0 && sell <= 0) continue;
            out.add(new CatalogEntry(item, buy, sell, buy > 0 && isDeal(item), ""));
        }
        // Enchanted books, one entry per entry in the book table.
        if (!EXCLUDED.contains(Items.ENCHANTED_BOOK)) {
            boolean sellOk = TorleTraConfig.SELLING_ENABLED.get();
            for (var b : books.entrySet()) {
                long buy = bookBuyPrice(b.getKey());
                // A book's sell price is taken from its buy price at the plain sell ratio, so a
                // book that cannot be bought cannot be sold here either.
                long sell = sellOk && buy > 0 ? sellCents(buy, TorleTraConfig.SELL_RATIO.get()) : -1;
                if (buy <= 0 && sell <= 0) continue;
                out.add(new CatalogEntry(Items.ENCHANTED_BOOK, buy, sell > 0 ? sell : -1, false, b.getKey()));
            }
        }
        // Every other variant kind.
        for (var v : Variants.all()) {
            // Enchanted books were listed from the book table above, so their variant entries
            // would be duplicates.
            if (v.item() == Items.ENCHANTED_BOOK) continue;
            long buy = kindBuyPrice(v.item(), v.key());
            long sell = kindSellPrice(v.item(), v.key());
            if (buy <= 0 && sell <= 0) continue;
            out.add(new CatalogEntry(v.item(), buy, sell, false, "@" + v.key()));
        }
        return out;
    }

    /** Recomputes every price without using the cache. */
    public static synchronized void recompute(MinecraftServer server) {
        recompute(server, false);
    }

    /** @param useCache whether cached results may be used while pricing. */
    public static synchronized void recompute(MinecraftServer server, boolean useCache) {
        LandResources.clear();
        // The flag is read inside recomputeAllInner; fromCacheNow is reset so a failed run never
        // claims its prices came from the cache.
        cacheAllowed = useCache;
        fromCacheNow = false;
        // If pricing throws part-way, unpriced items get an estimate so the shop still works.
        try {
            recomputeAll(server);
            // Optional check (-Dtorletra.verifyCache=true) that the cache changed no answers.
            if (fromCacheNow && Boolean.getBoolean("torletra.verifyCache")) verifyCache(server);
        } catch (Throwable t) {
            TorleTra.LOGGER.error("Quest Bridge: pricing stopped part-way through; filling the "
                    + "gaps with estimates so the shop still works", t);
            // Any throwable, including errors, ends in the safety net, so a failed run still
            // leaves a usable shop.
            safetyNet(server);
        }
    }

    /**
     * Compares the prices built with the cache against a full recompute without it and
     * logs the differences. The shop keeps the freshly computed prices.
     */
    private static void verifyCache(MinecraftServer server) {
        // Snapshots every item's buy price, sell price and loot-pool membership, and the whole
        // catalog as strings, while the cached prices are still in place.
        var before = new HashMap<Item, long[]>();
        for (Item item : BuiltInRegistries.ITEM) before.put(item,
                new long[]{buyPrice(item), sellPrice(item), lootIndexOf(item) >= 0 ? 1 : 0});
        int lootBefore = lootItems.length;
        var catalogBefore = new java.util.ArrayList<String>();
        catalog().forEach(e -> catalogBefore.add(e.toString()));

        // Write the prices built from the cache next to the cache file.
        try {
            var lines = new java.util.ArrayList<String>();
            for (Item item : BuiltInRegistries.ITEM) {
                lines.add(BuiltInRegistries.ITEM.getKey(item) + "," + buyPrice(item)
                        + "," + sellPrice(item));
            }
            // Written beside the cache file; a failure to write is ignored because the comparison
            // below does not need it.
            Files.write(cacheFile(server).resolveSibling("prices_from_cache.txt"), lines);
        } catch (Exception ignored) {
        }

        // recomputeAll overwrites the restored tables in place, so after this the live prices are
        // the fully computed ones.
        cacheAllowed = false;   // build the fresh answers this time
        recomputeAll(server);
        fromCacheNow = false;

        int diff = 0;
        for (Item item : BuiltInRegistries.ITEM) {
            long[] a = before.get(item);
            long[] b = {buyPrice(item), sellPrice(item), lootIndexOf(item) >= 0 ? 1 : 0};
            // The counter still grows for every differing item; only the first 15 are logged.
            if (!Arrays.equals(a, b) && diff++ < 15) {
                TorleTra.LOGGER.warn("QB-CACHE differs: {} cache {} full {}",
                        BuiltInRegistries.ITEM.getKey(item), Arrays.toString(a), Arrays.toString(b));
            }
        }
        var catalogAfter = new java.util.ArrayList<String>();
        catalog().forEach(e -> catalogAfter.add(e.toString()));
        int shown = 0;
        // Compares the two catalogs entry by entry up to the shorter length and logs at most five
        // mismatches; a difference in length shows up only in the summary line.
        for (int i = 0; i < Math.min(catalogBefore.size(), catalogAfter.size()) && shown < 5; i++) {
            if (!catalogBefore.get(i).equals(catalogAfter.get(i))) {
                shown++;
                TorleTra.LOGGER.warn("QB-CACHE catalog: {} | {}", catalogBefore.get(i), catalogAfter.get(i));
            }
        }
        TorleTra.LOGGER.info("QB-CACHE verify: {} of {} items differ; catalog {} ({} / {}); loot pool {} / {}",
                diff, before.size(),
                catalogBefore.equals(catalogAfter) ? "same" : "DIFFERS", catalogBefore.size(), catalogAfter.size(),
                lootBefore, lootItems.length);
    }

    /** Index of an item in the loot pool, or -1. */
    private static long lootIndexOf(Item item) {
        Integer i = LOOT_INDEX.get(item);
        return i == null ? -1 : i;
    }

    /** Gives every unpriced item an estimated price, then rebuilds the book table, the
     *  loot pool and the loot bag prices. */
    private static void safetyNet(MinecraftServer server) {
        // Already priced items are kept; each missing one gets a food value or a rough estimate,
        // multiplied by its difficulty, which reads as 1 for items never given a route. An item
        // that throws is left unpriced.
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || VALUES.containsKey(item)) continue;
            try {
                double food = foodValue(item);
                if (food > 0) {
                    set(item, food * difficulty(item), Source.FOOD, null, "estimate");
                } else {
                    set(item, estimate(item) * difficulty(item), Source.ESTIMATE, null, "estimate");
                }
                ESTIMATED.add(item);
            } catch (Throwable ignored) {
            }
        }
        // Rebuilt after the gaps are filled, so the book table, loot pool and bag prices see the
        // estimates too.
        try {
            books = EnchantedBooks.table(server.registryAccess());
            buildLootPool(server);
            priceLootBags(server);
        } catch (Throwable t) {
            TorleTra.LOGGER.error("Quest Bridge: could not build the loot pool", t);
        }
        // Prices changed, so the next deal and wanted calls rebuild their sets and the market
        // caches start over.
        dealsDay = -1;
        wantedDay = Long.MIN_VALUE;
        PriceDynamics.clearCaches();
        TorleTra.LOGGER.warn("Quest Bridge: {} items priced after recovery", VALUES.size());
    }

    /** Keeps the server's tick clock current while pricing runs on the server thread. */
    static void keepAlive() {
        // Only acts on the server thread during a pricing run; pricing loops call it regularly so
        // long work on that thread moves the server's next tick time forward to now.
        MinecraftServer s = pricingServer;
        if (s != null && s.isSameThread()) s.nextTickTimeNanos = Util.getNanos();
    }

    /** The current server's registries, or null when there is no server. */
    static RegistryAccess registryAccess() {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            return server == null ? null : server.registryAccess();
        } catch (Throwable t) {
            return null;
        }
    }

    /** The admin override for this item if it is positive, otherwise its data map value. */
    private static double fixedValue(MinecraftServer server, Item item) {
        // Used only to put fixed prices back after a failed cache restore; the admin override wins
        // when positive, otherwise the data map value is returned.
        Holder<Item> holder = BuiltInRegistries.ITEM.wrapAsHolder(item);
        Double admin = PriceOverrides.get(server).get(BuiltInRegistries.ITEM.getKey(item));
        Double configured = BuiltInRegistries.ITEM.getData(ModDataMaps.ITEM_VALUE, holder.unwrapKey().orElseThrow());
        return admin != null && admin > 0 ? admin : configured;
    }

    private static void recomputeAll(MinecraftServer server) {
        pricingServer = server;    // lets keepAlive reach the server while pricing runs
        try {
            recomputeAllInner(server);
        } finally {
            // The finally block clears the server even when pricing throws.
            pricingServer = null;
        }
    }

    /** Records a step's wall time and, if asked, leaves a snapshot of every price. */
    private static void lap(String step) {
        // The dump is written before the time is taken, so writing it counts towards this step.
        dumpStep(step);
        keepAlive();
        long now = System.nanoTime();
        STEP_MS.put(step, (now - lapStart) / 1_000_000);
        lapStart = now;
    }

    /**
     * With -Dtorletra.dumpSteps=true, writes every item's price and source into
     * torletra/steps/ in the world folder at the end of each step. A step whose
     * name starts with "classes" also gets ModCriteria's debug lines.
     */
    private static void dumpStep(String step) {
        // The file name is the run number, the count of steps already timed and the step name with
        // every run of non-letters turned into '_': the first step of run 3 becomes
        // "3_00_exclusions_and_fixed_prices.txt". Any failure just skips the dump.
        if (!Boolean.getBoolean("torletra.dumpSteps") || SERVER_FOR_CHECKS == null) return;
        try {
            List<String> lines = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            for (var it = VALUES.keySet().iterator(); it.hasNext(); ) {
                Item i = it.next();
                ids.add(BuiltInRegistries.ITEM.getKey(i) + " " + VALUES.getDouble(i)
                        + " " + SOURCE.get(i));
            }
            Collections.sort(ids);
            lines.addAll(ids);
            if (step.startsWith("classes")) lines.addAll(ModCriteria.debugDump());
            Path dir = SERVER_FOR_CHECKS.getWorldPath(LevelResource.ROOT)
                    .resolve("torletra").resolve("steps");
            Files.createDirectories(dir);
            String name = dumpRun + "_" + String.format("%02d", STEP_MS.size())
                    + "_" + step.replaceAll("[^a-z]+", "_") + ".txt";
            Files.write(dir.resolve(name), lines);
        } catch (Exception ignored) {
        }
    }

    /**
     * Every table is cleared first, so an interrupted run never mixes its prices with the previous
     * run's; the order of the steps below matters because each one reads what the earlier ones
     * wrote.
     */
    private static void recomputeAllInner(MinecraftServer server) {
        depsFor = null;
        depsCache = null;
        REVERSIBLE.clear();
        SERVER_FOR_CHECKS = server;
        long t0 = System.nanoTime();
        STEP_MS.clear();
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
        // Items priced by an override or the data map this run; settle never recomputes them and
        // most later steps skip them.
        Set<Item> fixed = new HashSet<>();

        PriceOverrides overrides = PriceOverrides.get(server);
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            Holder<Item> h = BuiltInRegistries.ITEM.wrapAsHolder(item);
            // An excluded item is still read for a fixed price below; exclusion only keeps it out
            // of the shop and of most repricing.
            if (shouldExclude(server, item, h)) {
                EXCLUDED.add(item);
            }
            if (isSpecial(item)) SPECIAL.add(item);
            // an admin override wins over the data map value
            Double admin = overrides.get(BuiltInRegistries.ITEM.getKey(item));
            @SuppressWarnings("deprecation")
            Double configured = BuiltInRegistries.ITEM.getData(ModDataMaps.ITEM_VALUE, h.unwrapKey().orElseThrow());
            // An admin override wins only when positive; a zero or negative value in either place
            // counts as not set.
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
        // The cache is tried only when the caller allowed it and the config enables it; a
        // successful restore ends the run here.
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
            // The restore may have cleared VALUES, so the fixed prices are written again before
            // pricing from scratch.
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
        // Fills routes, DIFFICULTY and HOW; settle and the explorer text read them later.
        computeDifficulty(server);

        // Adds hand-written routes for items the loot tables do not cover; the numbers passed are
        // route fields defined by Acquisition.Route.
        addCodeRoutes();

        // Timed as "loot tables" because computeDifficulty above does the loot-table reading.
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
        // Gives a stable order and sorted slot options, so ties in choose and the order of
        // settle's dependents do not depend on registry or recipe-manager order.
        shapes = normalized(shapes);
        try {
            // The key is taken from the normalized shapes before any recipe loop is removed, the
            // same point at which fromCache recomputes it, so both sides hash the same list.
            if (TorleTraConfig.PRICE_CACHE.get()) cacheKey = cacheKey(server, shapes);
        } catch (Throwable t) {
            TorleTra.LOGGER.debug("Quest Bridge: no price cache key: {}", t.toString());
        }

        Map<Item, List<RecipeShape>> byOutput = new HashMap<>();
        for (RecipeShape r : shapes) {
            byOutput.computeIfAbsent(r.output, k -> new ArrayList<>()).add(r);
        }
        recipesByOutput = byOutput;
        // Must run before settle: every route and world-find price is multiplied by demand(),
        // which reads these use counts.
        countUses(byOutput);

        try {
            Processing.scan();
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not read ore processing: {}", t.toString());
        }

        lap("recipes, conversions, trades, processing");
        // Block items that are neither fixed nor excluded get the price of finding them in the world.
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof BlockItem bi && !fixed.contains(item) && !EXCLUDED.contains(item)) {
                try {
                    double p = net.torletra.valuation.Worldgen.blockPrice(bi.getBlock());
                    if (p > 0) {
                        // Only positive find prices are stored; a block that fails to price is
                        // skipped and stays unpriced here.
                        FOUND.put(item, curve(p));
                        FOUND_RAW.put(item, p);
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        // Smoothing needs FOUND_RAW filled; addStructureRoutes then adds routes only for blocks
        // left without a world find.
        smoothFamilies();
        addStructureRoutes();
        // Settle on world finds alone first, without recipes; the snapshot taken
        // after it is what the first loop search below checks against.
        settle(Map.of(), fixed, 1);
        // An empty recipe map makes both phases price from world finds and routes alone; phase 2
        // also lets one-off finds and trades act as fallbacks.
        settle(Map.of(), fixed, 2);
        java.util.Map<Item, Double> worldOnly = new java.util.HashMap<>();
        VALUES.forEach((k, v) -> worldOnly.put(k, v));
        // Recipes now take part; settle returns the number of passes it made, which only goes into
        // the summary log.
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
                // Stopping here keeps whatever recipes remain; the run goes on with the prices
                // already settled.
                break;
            }
            if (!loops.isEmpty()) {
                TorleTra.LOGGER.info(
                        "Quest Bridge: {} recipes make more than they take in a loop; left out of prices (balance.txt)",
                        loops.size());
                // Removes the loop recipes from both the per-output lists and the full list, which
                // the exploit guard and the report read later.
                for (List<RecipeShape> list : byOutput.values()) list.removeAll(loops);
                shapes.removeAll(loops);
                // Non-fixed prices are dropped so the next settle starts from nothing; otherwise
                // the too-low prices left by the loop would stay as the current values that relax
                // compares against.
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
        // Taken before tags and estimates exist, so phase 3 can tell these items apart from ones
        // first priced by a guess.
        GROUNDED_BEFORE_GUESSES.addAll(VALUES.keySet());
        lap("settling prices");
        // Class and stats are recorded first because learning, the leaf prices and the criteria
        // all read them.
        classify();
        learnFromGrounded();
        lap("classes and learning (incl. accuracy test)");
        inferFromTags();
        // Items no recipe makes get their guess now, so recipes that use them can be priced by the
        // phase-3 settle; items with a recipe wait for that settle.
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || VALUES.containsKey(item)) continue;
            // items no recipe makes get a leaf price first
            if (byOutput.containsKey(item)) continue;
            net.torletra.valuation.ItemValuation.leaf(item);
        }
        // Phase 3 allows the fallbacks and keeps items in GROUNDED_BEFORE_GUESSES off recipes
        // whose cheapest inputs are guesses.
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
        // TimeCost is computed when either the time path or the accuracy test needs it.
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
        // Matching runs only when enabled; its count is only logged.
        int matched = TorleTraConfig.MATERIAL_MATCHING.get() ? matchMaterials(fixed) : 0;

        try {
            Progression.scan(server);
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not read progression: {}", t.toString());
        }
        // Criteria run after progression is read, since the criteria context reads quest and
        // advancement facts.
        int scored = TorleTraConfig.CRITERIA_ENABLED.get() ? applyCriteria(fixed) : 0;
        if (scored > 0) TorleTra.LOGGER.info(
                "Quest Bridge: {} items repriced by {} criteria", scored, Criteria.count());
        // Applied after criteria, so the multiplier scales the final criteria price and not the
        // input to it.
        applyModMultipliers(fixed);

        lap("materials, progression, criteria");
        // Each balance step runs in its own safely wrapper, so one failure is logged and the steps
        // after it still run.
        safely("price level", net.torletra.valuation.Balance::reference);
        safely("anchors", net.torletra.valuation.Balance::anchors);
        TimeCost.calibrate(null);
        // verify runs only when at least one check round is configured; the count it returns is
        // only logged.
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
        // Special prices come after the guard and the hunts, and they only raise a price, so those
        // steps cannot undo them.
        priceSpecials(fixed);
        // FLAGS now holds verify's last round, and the other flags are appended to it with "; ".
        EXTRA_FLAGS.forEach((item, why) -> FLAGS.merge(item, why, (x, y) -> x + "; " + y));
        // Must follow the merge: a flagged price drops one confidence notch.
        rateConfidence();
        if (repaired > 0 || !FLAGS.isEmpty()) TorleTra.LOGGER.info(
                "Quest Bridge checks: {} prices repaired by another path, {} still look off (/torletra review)",
                repaired, FLAGS.size());
        safely("item kinds", Variants::price);
        books = net.torletra.valuation.EnchantedBooks.table(server.registryAccess());
        // Must follow rateConfidence, because the pool leaves out items below the configured
        // confidence.
        buildLootPool(server);
        priceLootBags(server);
        // Prices changed throughout the run, so the dynamics caches and the deals and wanted days
        // are reset once more.
        PriceDynamics.clearCaches();
        dealsDay = -1;
        wantedDay = Long.MIN_VALUE;
        lap("specials, books, loot pool");
        // Counts how many items ended with each source, for the summary log.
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
            if (cacheKey != null) saveCache(server, cacheKey);
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not save the price cache: {}", t.toString());
        }
        lap("reports");
        // Adds up the recorded step times for the final log line.
        long total = STEP_MS.values().stream().mapToLong(Long::longValue).sum();
        TorleTra.LOGGER.info("Quest Bridge pricing took {} s: {}",
                String.format(java.util.Locale.ROOT, "%.1f", total / 1000.0), STEP_MS);
    }

    /** Time each step of the last pricing run took, in ms. */
    public static Map<String, Long> stepTimes() {
        // A read-only view of the live map, so it changes during the next run.
        return Collections.unmodifiableMap(STEP_MS);
    }

    /** Runs one pricing step; a failure is logged and the run goes on. */
    private static void safely(String what, Runnable r) {
        // Catches Throwable, so even an error inside one step only logs a warning.
        try {
            r.run();
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: {} failed: {}", what, t.toString());
        }
    }

    /**
     * Repeated flags for the same item are joined with "; ".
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
        // The negated tests also turn away NaN, and fixed prices are never moved; when the item is
        // unpriced nothing happens.
        if (!(before <= 0.0) && !(value <= 0.0) && SOURCE.get(item) != Source.FIXED) {
            // putIfAbsent keeps the price from before the first recheck, however many adjustments
            // follow.
            RECHECKED.putIfAbsent(item, before);
            set(item, value, SOURCE.getOrDefault(item, Source.ESTIMATE), RECIPE_USED.get(item),
                    WHY.getOrDefault(item, "") + " \u2192 " + note);
        }
    }

    /** Multiplies every priced, non-fixed item by f. */
    static void scaleAll(double f, String note) {
        for (Item item : BuiltInRegistries.ITEM) {
            double v = VALUES.getDouble(item);
            // Covers every priced item not marked FIXED, including excluded and special ones.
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
        // A missing source is not FIXED, so an unpriced item counts as off limits only when
        // excluded or special.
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
        Map<Item, List<RecipeShape>> byOutput = recipesByOutput;
        // Sorted by id so each pass repeats the same order and a raised part reaches the items
        // made from it in a stable way.
        List<Item> order = new ArrayList<>(byOutput.keySet());
        order.sort(Comparator.comparing(i -> BuiltInRegistries.ITEM.getKey(i).toString()));
        Set<Item> raised = new HashSet<>();
        for (int pass = 0; pass < 8; pass++) {
            int changed = 0;
            for (Item item : order) {
                double v = VALUES.getDouble(item);
                // Skipped are unpriced and off-limits items, anchored ones, renewable finds, items
                // with an ore processing target and items priced by loot.
                if (!(v <= 0.0) && !offLimits(item) && !ANCHORED.contains(item) && !renewableFind(item)
                        && !Processing.has(item) && SOURCE.get(item) != Source.LOOT) {
                    double floor = typicalRecipeCost(item, byOutput.get(item));
                    // A 5% tolerance: with a parts cost of 10, a price of 9.6 is left, while 9.0
                    // is below 9.5 and is raised to 10.
                    if (floor > 0.0 && v < floor * 0.95 && floor < MAX_VALUE_DOLLARS) {
                        set(item, floor, SOURCE.getOrDefault(item, Source.RECIPE), RECIPE_USED.get(item),
                                WHY.getOrDefault(item, "") + String.format(Locale.ROOT,
                                        " \u2192 raised to its parts (%s)", Money.format(Money.toCentsCeil(floor))));
                        raised.add(item);
                        changed++;
                    }
                }
            }
            // Keeps the server's clock moving between passes; the loop stops early once a pass
            // raises nothing.
            keepAlive();
            if (changed == 0) {
                break;
            }
        }
        if (!raised.isEmpty()) {
            TorleTra.LOGGER.info("Quest Bridge: {} prices raised to at least what their parts cost",
                    raised.size());
        }
        return raised.size();
    }

    /** What kind of step a recipe is. */
    enum Kind {
        /**
         * Only CRAFTING to SMITHING come from recipe types; CONVERSION and TRADE are given by the
         * other collectors, and MACHINE covers every other type.
         */
        CRAFTING,
        COOKING,
        CAMPFIRE,
        CUTTING,
        SMITHING,
        CONVERSION,
        TRADE,
        MACHINE;

        static Kind of(RecipeType<?> type) {
            if (type == RecipeType.CRAFTING) return CRAFTING;
            if (type == RecipeType.SMELTING || type == RecipeType.BLASTING || type == RecipeType.SMOKING) return COOKING;
            if (type == RecipeType.CAMPFIRE_COOKING) return CAMPFIRE;
            if (type == RecipeType.STONECUTTING) return CUTTING;
            if (type == RecipeType.SMITHING) return SMITHING;
            return MACHINE; // any other recipe type
        }
    }

    /**
     * Ignores partial recipes, trades, conversions and recipes that copy the item. The cheapest
     * recipe from the item's own namespace wins; otherwise the lower middle of the other costs is
     * used, so [2, 5, 8, 12] gives 5. Returns -1 when none is left.
     */
    private static double typicalRecipeCost(Item item, List<RecipeShape> recipes) {
        String ns = BuiltInRegistries.ITEM.getKey(item).getNamespace();
        double own = -1;
        List<Double> others = new ArrayList<>();
        for (RecipeShape r : recipes) {
            if (r.partial || r.kind == Kind.TRADE || r.kind == Kind.CONVERSION
                    || copies(item, List.of(r), r.id)) continue;
            double c = r.cost();
            if (c <= 0 || c >= MAX_VALUE_DOLLARS) continue;
            if (r.id != null && r.id.getNamespace().equals(ns)) {
                if (own < 0 || c < own) own = c;
            } else others.add(c);
        }
        if (own > 0) return own;
        if (others.isEmpty()) return -1;
        others.sort(null);
        return others.get((others.size() - 1) / 2);
    }

    /**
     * Mined and farmed prices are renewable; a loot price counts only when its reason starts with
     * one of the route words routeLabel writes for kills, fishing, bartering, mining, farming or
     * catching.
     */
    private static boolean renewableFind(Item item) {
        Source src = SOURCE.get(item);
        if (src == Source.MINED || src == Source.FARM) return true;
        if (src != Source.LOOT) return false;
        String how = WHY.getOrDefault(item, "");
        return how.startsWith("kill") || how.startsWith("fishing") || how.startsWith("bartering")
                || how.startsWith("mined") || how.startsWith("farmed") || how.startsWith("caught");
    }

    /**
     * Pulls the find prices of one family together: typical is a power mean of the raw prices, and
     * each member keeps 0.35 of its distance from it in log terms. With an exponent of 1 and
     * members at 1, 2 and 4, typical is 1/1.75 ≈ 0.571 and they become about 0.69, 0.89 and 1.13.
     */
    private static void smoothFamilies() {
        for (String id : FAMILIES) {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl == null) continue;
            TagKey<Item> tag = TagKey.create(Registries.ITEM, rl);
            List<Item> members = new ArrayList<>();
            for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
                if (FOUND_RAW.getDouble(h.value()) > 0) members.add(h.value());
            }
            // Fewer than three priced members is too little to smooth.
            if (members.size() < 3) continue;
            // The floor keeps the exponents -1/e and -e finite.
            double e = Math.max(0.05, TorleTraConfig.SCARCITY_EXPONENT.get());
            double sum = 0;
            for (Item m : members) sum += Math.pow(FOUND_RAW.getDouble(m), -1.0 / e);
            double typical = Math.pow(sum, -e);
            // pull each member of the family towards the family's typical price
            for (Item m : members) {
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

    /**
     * The same rule as effectiveCost but read from a given price map: with a price of 10 and a
     * remainder worth 3 the result is 7, and a remainder worth 9.8 gives the 5% floor of 0.5.
     */
    static double effectiveWith(Item option, double price, Map<Item, Double> prices) {
        Remainder rem = remainderOf(option);
        if (rem == NO_REMAINDER) return price;
        if (rem.selfWear) return price / rem.maxDamage;
        double back = Math.max(0, prices.getOrDefault(rem.item, 0.0));
        return Math.max(price * 0.05, price - back);
    }

    public static Map<String, Integer> balanceCounts() { return Balance.counts(); }

    static List<String> balanceLines() { return Balance.lines(); }

    /**
     * The recipe's cost, lowered to the ore processing target when the item has one that is
     * positive; -1 when no recipe is given.
     */
    private static double recipeFloor(Item item, RecipeShape used) {
        if (used == null) return -1;
        double c = used.cost();
        if (Processing.has(item)) {
            double t = Processing.target(item);
            if (t > 0) c = Math.min(c, t);
        }
        return c;
    }

    /**
     * True when a mined route yields the block from itself.
     */
    private static boolean dropsItself(Item item) {
        for (Acquisition.Route r : routes.getOrDefault(item, List.of())) {
            if (r.kind() == Acquisition.Kind.MINED && r.sourceItem() == item) return true;
        }
        return false;
    }

    /**
     * Compresses prices towards the pivot with one exponent below it and another above it. With
     * the fallback exponents 0.4 and 0.85, a price of 1 becomes about 2.30 and 100 becomes about
     * 61.7. An exponent of 0.999 or more leaves values unchanged, and zero or negative values pass
     * through.
     */
    static double curve(double v) {
        if (v <= 0) return v;
        double low, high;
        try {
            low = TorleTraConfig.PRICE_CURVE.get();
            high = TorleTraConfig.PRICE_CURVE_HIGH.get();
        } catch (Throwable t) {
            low = 0.4;
            high = 0.85;
        }
        double k = v < CURVE_PIVOT ? low : high;
        return k >= 0.999 ? v : CURVE_PIVOT * Math.pow(v / CURVE_PIVOT, k);
    }

    /**
     * Counts, for each input, the distinct outputs it goes into directly plus half of those one
     * step further, scaled down on large registries. With 2800 items the scale is 0.5, so 6 direct
     * and 4 further outputs give (6 + 2) × 0.5 = 4.
     */
    private static void countUses(Map<Item, List<RecipeShape>> byOutput) {
        USES.clear();
        Map<Item, Set<Item>> direct = new HashMap<>();
        for (List<RecipeShape> list : byOutput.values())
            for (RecipeShape r : list) {
                // Trades and conversions do not count as uses.
                if (r.kind == Kind.TRADE || r.kind == Kind.CONVERSION) continue;
                for (Item[] options : r.slots) {
                    for (Item o : options) {
                        // A slot holding the output itself would count the item as its own use.
                        if (o == r.output) continue;
                        direct.computeIfAbsent(o, k -> new HashSet<>()).add(r.output);
                    }
                }
            }
        double usesScale = Math.min(1.0, 1400.0 / Math.max(1, BuiltInRegistries.ITEM.size()));
        for (var e : direct.entrySet()) {
            Set<Item> second = new HashSet<>();
            for (Item out : e.getValue()) {
                second.addAll(direct.getOrDefault(out, Set.of()));
            }
            // Second-level outputs already counted directly, and the item itself, are removed so
            // nothing is counted twice.
            second.removeAll(e.getValue());
            second.remove(e.getKey());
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

    /**
     * Grows with use as (1 + uses)^w, at most 4: 15 uses with a weight of 0.2 give 16^0.2 ≈ 1.74.
     * A weight of zero or less turns it off, and a config read failure uses 0.2.
     */
    static double demand(Item item) {
        double w;
        try { w = TorleTraConfig.DEMAND_WEIGHT.get(); } catch (Throwable t) { w = 0.2; }
        if (w <= 0) return 1.0;
        return Math.min(4.0, Math.pow(1 + USES.getInt(item), w));
    }

    static boolean traced(Item item) {
        return !TRACE.isEmpty() && TRACE.contains(BuiltInRegistries.ITEM.getKey(item).toString());
    }

    /**
     * Every price change goes through here. NaN, zero and negative values are dropped and leave
     * the old entry unchanged; anything above the internal ceiling is stored at the ceiling; a
     * null recipe removes the recorded one.
     */
    private static void set(Item item, double value, Source source,
                            ResourceLocation recipe, String how) {
        if (Double.isNaN(value) || value <= 0) return;
        if (Double.isInfinite(value) || value > MAX_VALUE_DOLLARS) value = MAX_VALUE_DOLLARS;
        if (!TRACE.isEmpty() && TRACE.contains(
                BuiltInRegistries.ITEM.getKey(item).toString())) {
            // For traced items the callers from the third to the sixth stack frame are logged with
            // each change.
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            StringBuilder at = new StringBuilder();
            for (int i = 2; i < Math.min(st.length, 6); i++)
                at.append(' ').append(st[i].getMethodName()).append(':').append(st[i].getLineNumber());
            TorleTra.LOGGER.info("QB-TRACE {} {} -> {} ({}) at{}",
                    BuiltInRegistries.ITEM.getKey(item), VALUES.getDouble(item), value, how, at);
        }
        VALUES.put(item, value);
        SOURCE.put(item, source);
        if (recipe != null) RECIPE_USED.put(item, recipe); else RECIPE_USED.remove(item);
        WHY.put(item, how == null ? "" : how);
    }

    /**
     * Null and air are ignored, so route builders can pass whatever a lookup returned.
     */
    private static void extra(Item item, Acquisition.Route r) {
        if (item == null || item == Items.AIR) return;
        EXTRA_ROUTES.computeIfAbsent(item, k -> new ArrayList<>()).add(r);
    }

    /**
     * These routes go into EXTRA_ROUTES, which settle and routesOf read beside the loot-table
     * routes.
     */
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

    /**
     * Any failure, such as a missing entity id or kill cost, skips just this route.
     */
    private static void mobCode(Item item, EntityType<?> mob, double yield) {
        try {
            extra(item, new Acquisition.Route(Acquisition.Kind.MOB,
                    BuiltInRegistries.ENTITY_TYPE.getKey(mob).toString(),
                    2.0, yield, Items.AIR, Acquisition.killCost(mob)));
        } catch (Throwable ignored) {}
    }

    /**
     * Adds a one-off structure route for blocks with no world find that drop themselves when mined
     * and appear in structure templates: the count is the average across templates, the difficulty
     * the lowest, and the source named is the first template.
     */
    private static void addStructureRoutes() {
        double chest = TorleTraConfig.CHEST_VALUE.get();
        for (Item item : BuiltInRegistries.ITEM) {
            if (!(item instanceof BlockItem bi)) continue;
            if (FOUND.containsKey(item) || !dropsItself(item)) continue;
            List<Map.Entry<String, Integer>> uses = Worldgen.templatesWith(bi.getBlock());
            if (uses.isEmpty()) continue;
            double avg = uses.stream().mapToInt(Map.Entry::getValue)
                    .average().orElse(1);
            double d = uses.stream().mapToDouble(e -> Acquisition
                    .structureDifficulty(e.getKey())).min().orElse(1.6);
            String where = uses.get(0).getKey();
            extra(item, new Acquisition.Route(Acquisition.Kind.STRUCTURE, where, d,
                    Math.max(1.0, avg), Items.AIR, chest * d));
        }
    }

    /**
     * Returns the loot list itself when there are no extra routes, so callers must not change the
     * returned list.
     */
    private static List<Acquisition.Route> routesOf(Item item) {
        List<Acquisition.Route> a = routes.getOrDefault(item, List.of());
        List<Acquisition.Route> b = EXTRA_ROUTES.get(item);
        if (b == null) return a;
        List<Acquisition.Route> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    /**
     * Re-prices everything that has a find, a route or a recipe by relaxing items until none
     * changes. Fixed items are left out, and prices from mines, farms, loot and recipes are
     * removed first so they can rise as well as fall. Phase 1 runs one round; later phases run a
     * round without fallbacks and then one with them.
     */
    private static int settle(Map<Item, List<RecipeShape>> byOutput, Set<Item> fixed, int phase) {
        Set<Item> items = new HashSet<>(FOUND.keySet());
        items.addAll(routes.keySet());
        items.addAll(EXTRA_ROUTES.keySet());
        items.addAll(byOutput.keySet());
        items.removeAll(fixed);
        items.removeIf(i -> SOURCE.get(i) == Source.FIXED);
        List<Item> order = new ArrayList<>(items);
        // Sorted by id so the queue and the full passes visit items in the same order every run.
        order.sort(Comparator.comparing(i -> BuiltInRegistries.ITEM.getKey(i).toString()));
        // remember the earlier prices so items that end up unpriced can get them back
        Map<Item, Object[]> earlier = new HashMap<>();
        for (Item i : order) {
            Source s = SOURCE.get(i);
            if (s != Source.MINED && s != Source.FARM && s != Source.LOOT && s != Source.RECIPE) {
                continue;
            }
            // Prices of other sources, such as tags or estimates, stay in place and are not
            // rebuilt here.
            earlier.put(i, new Object[]{VALUES.getDouble(i), s, RECIPE_USED.get(i), WHY.get(i)});
            VALUES.removeDouble(i);
        }
        int passes = 0;
        for (int round = phase >= 2 ? 0 : 1; round < 2; round++) {
            noFallbacks = round == 0;
            Map<Item, List<Item>> deps = dependents(byOutput);
            ArrayDeque<Item> queue = new ArrayDeque<>(order);
            Set<Item> queued = new HashSet<>(order);
            long pops = 0;
            // Budget of 60 queue pops per item in each round; once it is spent, only the full
            // ordered passes below keep running.
            long limit = order.size() * 60L;
            var changes = new Object2IntOpenHashMap<Item>();
            for (int roundPasses = 0; roundPasses < 64; roundPasses++) {
                while (!queue.isEmpty() && pops++ < limit) {
                    Item item = queue.poll();
                    queued.remove(item);
                    // addTo returns the count before this change, so after 40 changes an item
                    // still takes new prices but no longer wakes its dependents, which stops loops
                    // that lose a little each time round.
                    if (relax(item, byOutput, phase) && changes.addTo(item, 1) < 40) {
                        for (Item d : deps.getOrDefault(item, List.of())) {
                            if (items.contains(d) && queued.add(d)) queue.add(d);
                        }
                    }
                    // Every 4096 pops the server clock is kept current.
                    if ((pops & 0xFFF) == 0) keepAlive();
                }
                passes++;
                boolean changed = false;
                // A full pass catches items the queue missed; the round ends after a pass with no
                // counted change or after 64 sweeps.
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
                // Each sweep counts as two passes, one for the queue and one for the full pass.
                passes++;
                keepAlive();
                if (!changed) break;
            }
        }
        noFallbacks = false;
        // Items that were priced before and ended this settle unpriced get their earlier price,
        // source, recipe and reason back.
        earlier.forEach((i, e) -> {
            if (VALUES.getDouble(i) < 0) set(i, (Double) e[0], (Source) e[1],
                    (ResourceLocation) e[2], (String) e[3]);
        });
        return passes;
    }

    /**
     * Takes the best price found for the item and stores it when the item is unpriced or the price
     * moved by more than 0.05%: a current 10 and a new 10.004 differ by less than 0.005, so
     * nothing changes.
     */
    private static boolean relax(Item item, Map<Item, List<RecipeShape>> byOutput, int phase) {
        Best best = best(item, byOutput.get(item), phase);
        if (best == null) return false;
        double current = VALUES.getDouble(item);
        if (!(current < 0) && !(Math.abs(best.cost - current) > Math.max(1e-9, current * 0.0005))) {
            return false;
        }
        set(item, best.cost, best.source, best.recipe, best.how);
        return true;
    }

    /**
     * Maps each item to the items whose price may change when it does: outputs of recipes using
     * it, items got by trading or mining it, and ore processing products. Machine recipes also
     * depend on coal, which machineCost reads, and on the buckets of their fluids.
     */
    private static Map<Item, List<Item>> dependents(Map<Item, List<RecipeShape>> byOutput) {
        if (depsFor == byOutput && depsCache != null) return depsCache;
        Map<Item, Set<Item>> d = new HashMap<>();
        for (Map.Entry<Item, List<RecipeShape>> e : byOutput.entrySet()) {
            Item out = e.getKey();
            for (RecipeShape r : e.getValue()) {
                for (Item[] options : r.slots) {
                    for (Item o : options) d.computeIfAbsent(o, k -> new HashSet<>()).add(out);
                }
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
        // Each list is sorted by id, so dependents enter the queue in a stable order.
        Comparator<Item> byName = Comparator.comparing(
                i -> BuiltInRegistries.ITEM.getKey(i).toString());
        Map<Item, List<Item>> out = new HashMap<>();
        d.forEach((k, v) -> {
            List<Item> l = new ArrayList<>(v);
            l.sort(byName);
            out.put(k, l);
        });
        // Kept for the next call with the same map object.
        depsFor = byOutput;
        depsCache = out;
        return out;
    }

    /** the cheapest way found to obtain an item */
    private record Best(double cost, Source source, ResourceLocation recipe, String how) {}

    /**
     * Blocks with a block entity and a fixed list of workstation, bed, ladder and door blocks;
     * best treats a cheap world find of these as a one-off placement.
     */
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

    /**
     * True when the recipe with this id has the item itself among its slot options, so making it
     * means already having one.
     */
    private static boolean copies(Item item, List<RecipeShape> recipes, ResourceLocation id) {
        if (recipes == null || id == null) return false;
        for (RecipeShape r : recipes) {
            if (!id.equals(r.id)) continue;
            for (Item[] options : r.slots) {
                for (Item o : options) if (o == item) return true;
            }
        }
        return false;
    }

	/**
	 * Picks the cheapest way to get the item in this phase: a world find, repeatable routes,
	 * recipes, then trade and one-off fallbacks from phase 2 on. Returns null when nothing priced
	 * it, which tells relax to keep the current value.
	 */
	private static Best best(Item item, List<RecipeShape> recipes, int phase) {
        double best = Double.MAX_VALUE;
        Source source = null;
        String how = null;
        ResourceLocation recipe = null;
        boolean ore = false;
        double found = FOUND.getDouble(item);
        // Find prices grow with how much the item is used, the same as route costs.
        if (found > 0) found *= demand(item);
        /*
         * furniture found in the world for far less than it costs to craft counts
         * only as a one-off find in structures, not as something that can be mined.
         */
        double placed = -1.0;
        // Furniture found for less than a third of its cheapest hand-made cost counts only as
        // placed in structures: a find of 2 against a craft of 10 fails 6 < 10, so the find
        // becomes a one-off.
        if (found > 0 && recipes != null && furniture(item)) {
            double craft = -1.0;
            for (RecipeShape r : recipes)
                if (!r.partial && handMade(r) && !reversible(r)) {
                    double c = r.cost();
                    if (c > 0 && (craft < 0 || c < craft)) craft = c;
                }
            if (craft > 0 && found * 3.0 < craft) {
                placed = found;
                found = -1.0;
            }
        }
        if (found > 0) {
            best = found;
            source = Source.MINED;
            how = "found in the world";
            // The ore flag later holds recipe prices to a share of this mined cost.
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
            // Repeatable routes compete with the find for the main price; one-off routes only set
            // the fallback.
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
        // Unless trades are set to compete, they are taken out of the recipes and kept only as a
        // fallback for items nothing else priced.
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

        // In phase 3, an item priced before the guesses ignores recipes whose cheapest inputs are
        // guessed; when that leaves nothing, it keeps only its finds and routes.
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
        // Swaps and cheap recipes below a packing recipe are removed before choosing.
        if (recipes != null) recipes = packFloor(recipes);
        if (recipes != null) {
            Choice c = choose(recipes);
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
            boolean raise = best < t && (chosenKind == Kind.MACHINE || source == Source.LOOT);
            if (raise && trades != null) {
                Choice tc = choose(trades);
                if (tc != null && tc.cost < t) t = Math.max(best, tc.cost);
            }
            // A difference under 0.1% of the target is left alone, so a price already on the
            // target is not rewritten on every pass.
            if (t > 0 && (best > t || raise) && Math.abs(best - t) > t * 1e-3) {
                best = t;
                how = (how == null ? "" : how) + Processing.note(item);
            }
        }
        return source == null ? null
                : new Best(best, source, recipe, how);
    }

    /**
     * The cheapest eligible recipe, with either its id or, for labelled shapes, no id and the
     * label as its reason.
     */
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
                    // Any slot with several options, or a second different item, ends the check
                    // for this recipe.
                    if (options.length != 1 || (only != null && options[0] != only)) { only = null; break; }
                    only = options[0];
                }
                if (only == null || only == r.output) continue;
                Source inSrc = SOURCE.get(only);
                if (inSrc != Source.TAG && inSrc != Source.ESTIMATE) continue;
                double out = VALUES.getDouble(r.output);
                if (out <= 0) continue;
                double floor = out * r.count / r.slots.length * 0.9;
                double now = VALUES.getDouble(only);
                if (floor > now * 1.001) {
                    set(only, floor, inSrc, null, WHY.getOrDefault(only, "")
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

    /**
     * Writes the route kind, its source and its yield to three significant figures: a mined route
     * at 0.25 per block from stone reads "mined minecraft:stone (0.250 per block)".
     */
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
        return s + String.format(Locale.ROOT, " (%.3g per %s)", r.yield(), unit);
    }

    /** cost of one item along a route, or -1 when the route cannot be priced */
    private static double routeCost(Item item, Acquisition.Route r) {
        double source;
        if (r.kind() == Acquisition.Kind.MINED) {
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
        // One-off yields are held to at least 0.01, so a rare find costs at most a hundred times
        // its source.
        double perTry = r.kind().repeatable() ? r.yield() : Math.max(0.01, r.yield());
        double c = source / Math.max(1e-4, perTry);
        if (r.kind() != Acquisition.Kind.BARTER) c = curve(c);
        c *= demand(item);
        if (r.kind() != Acquisition.Kind.MINED && r.kind() != Acquisition.Kind.FARM) {
            // Loot-style routes never price below the configured floor for the item's rarity.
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
            if (r.slots.length < 4 || r.count > 1.0001 || !reversible(r)) continue;
            double c = r.cost();
            if (c > 0 && (pack < 0 || c < pack)) pack = c;
        }
        if (pack <= 0) return recipes;
        List<RecipeShape> kept = new ArrayList<>(recipes.size());
        for (RecipeShape r : recipes) {
            if (reversible(r) || r.kind == Kind.TRADE) { kept.add(r); continue; }
            double c = r.cost();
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
        for (int pass = 0; pass < 4; pass++) {
            boolean any = false;
            List<Item> outs = new ArrayList<>(recipesByOutput.keySet());
            outs.sort(Comparator.comparing(i -> BuiltInRegistries.ITEM.getKey(i).toString()));
            for (Item out : outs) for (RecipeShape r : recipesByOutput.getOrDefault(out, List.of())) {
                if (r.kind != Kind.CRAFTING || r.partial || r.slots.length == 0) continue;
                if (!reversible(r)) continue;
                Item in = r.slots[0][0];
                if (in == out) continue;
                double vin = VALUES.getDouble(in), vout = VALUES.getDouble(out);
                if (vin <= 0 || vout <= 0) continue;
                double ratio = r.slots.length / Math.max(1e-4, r.count);
                double expectOut = vin * ratio;
                // Pairs already within 5% of each other are left.
                if (Math.abs(vout - expectOut) <= expectOut * 0.05) continue;
                boolean inAnchors = USES.getInt(in) >= USES.getInt(out);
                Item target = inAnchors ? out : in;
                if (offLimits(target) || SOURCE.get(target) == Source.FIXED
                        || ANCHORED.contains(target)) continue;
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

    /**
     * A one-slot crafting recipe making one item that can be reversed, such as turning one block
     * into a variant of itself and back.
     */
    private static boolean swap(RecipeShape r) {
        return r.kind == Kind.CRAFTING && r.slots.length == 1 && r.count <= 1.0001 && reversible(r);
    }
    private static boolean reversible(RecipeShape r) {
        Boolean v = REVERSIBLE.get(r);
        if (v == null) REVERSIBLE.put(r, v = reversibleUncached(r));
        return v;
    }
    /**
     * Every slot must be the same single item, and some recipe making that item must take this
     * recipe's output as one of its options.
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
        if (typical.size() >= 3) {
            typical.sort(null);
            cutoff = typical.get(typical.size() / 2) * TorleTraConfig.OUTLIER_CUTOFF.get();
        }
        RecipeShape best = null;
        double bestCost = Double.MAX_VALUE;
        for (int i = 0; i < priced.size(); i++) {
            RecipeShape r = priced.get(i);
            double c = costs.get(i)[0];
            boolean carrier = r.kind == Kind.MACHINE && c < cutoff;
            if (!carrier && c < bestCost) {
                bestCost = c;
                best = r;
            }
        }
        if (best == null) return null;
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
            if (parts.length != 2 || !MATERIAL_KINDS.contains(parts[0])) continue;
            Optional<HolderSet.Named<Item>> set = BuiltInRegistries.ITEM.getTag(tag);
            if (set.isEmpty() || set.get().size() < 2) continue;
            double lo = Double.MAX_VALUE;
            Item cheapest = null;
            for (Holder<Item> h : set.get()) {
                Source s = SOURCE.get(h.value());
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
                if (v > lo * 1.1 || v <= 0) {
                    MATCHED.putIfAbsent(i, v);
                    set(i, lo,
                            SOURCE.getOrDefault(i, Source.RECIPE) == Source.ESTIMATE ? Source.TAG : SOURCE.getOrDefault(i, Source.TAG),
                            RECIPE_USED.get(i), "same material as " + BuiltInRegistries.ITEM.getKey(cheapest) + " (#" + id + ")");
                }
            }
        }
        return MATCHED.size();
    }

    public static Map<Item, Double> matched() {
        return Collections.unmodifiableMap(MATCHED);
    }
    /*
     * applies the configured per-mod price multipliers (mod=number) to every
     * priced item of that mod that is not fixed.
     */
    private static void applyModMultipliers(Set<Item> fixed) {
        Map<String, Double> mult = new HashMap<>();
        for (String entry : TorleTraConfig.MOD_MULTIPLIERS.get()) {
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
            if (v > 0) set(item, v * f, SOURCE.getOrDefault(item, Source.ESTIMATE), RECIPE_USED.get(item),
                    WHY.getOrDefault(item, "") + String.format(Locale.ROOT, " x%.2f (modMultipliers)", f));
        }
    }

    public static Confidence confidenceOf(Item item) {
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
        if (s == Source.LOOT) return routesOf(item).stream().anyMatch(r -> r.kind().repeatable());
        if (s == Source.RECIPE) {
            RecipeShape r = usedRecipe(item);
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
            if (size < 3 || size > 300) continue;
            // Prefer the tightest tag that has a grounded median.
            if (size < bestSize) {
                double m = TAG_MEDIANS.computeIfAbsent(tag, ItemValuation::groundedMedian);
                if (m > 0) { best = m; bestSize = size; }
            }
        }
        return best;
    }

    // ---- The verification pass ----

    private static int verify(java.util.Set<Item> fixed) {
        int repaired = 0;
        int rounds = net.torletra.config.TorleTraConfig.CHECK_ROUNDS.get();
        for (int round = 1; round <= rounds; round++) {
        int changed = 0;
        // Each round starts from fresh flags and tag medians.
        FLAGS.clear();
        TAG_MEDIANS.clear();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || fixed.contains(item) || EXCLUDED.contains(item)
                    || SPECIAL.contains(item)) continue;
            if (ANCHORED.contains(item)) continue;
            double now = VALUES.getDouble(item);
            if (now <= 0) continue;
            try {
                Paths ps = paths(item);
                double consensus = ps.consensus();
                if (consensus <= 0) continue;
                // Only a price more than four times away from the consensus counts: 50 against a
                // consensus of 10 is off by 5 and is acted on, 30 is not.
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
                    // The path nearest the consensus in log terms is used, so a factor of 2 above
                    // and a factor of 2 below count as equally far.
                    for (int k = 1; k < ps.values().size(); k++)
                        if (Math.abs(Math.log(ps.values().get(k) / consensus))
                                < Math.abs(Math.log(ps.values().get(pick) / consensus))) pick = k;
                    double next = ps.values().get(pick);
                    java.util.List<String> names = ps.names();
                    // Never go below the recipe floor.
                    RecipeShape used = usedRecipe(item);
                    // A repriced recipe item never goes below what its recipe costs.
                    if (used != null) next = Math.max(next, recipeFloor(item, used));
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
        for (Item item : BuiltInRegistries.ITEM) {
            ItemClass c = classOf(item);
            if ((c == ItemClass.TOOL || c == ItemClass.WEAPON || c == ItemClass.ARMOR)
                    && VALUES.getDouble(item) > 0) {
                net.minecraft.resources.ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
                String path = key.getPath();
                // The kind is the last path word, so iron_pickaxe and diamond_pickaxe meet under
                // the key "minecraft|TOOL|pickaxe".
                String kind = path.contains("_") ? path.substring(path.lastIndexOf('_') + 1) : path;
                ladders.computeIfAbsent(key.getNamespace() + "|" + c.name() + "|" + kind,
                        g -> new java.util.ArrayList<>()).add(item);
            }
        }
        for (java.util.List<Item> ladder : ladders.values()) {
            if (ladder.size() < 2) continue;
            ladder.sort(java.util.Comparator.comparingDouble(ItemValuation::tierStat));
            double floor = 0;
            double floorStat = Double.NEGATIVE_INFINITY;
            Item floorItem = null;
            for (Item item : ladder) {
                double stat = tierStat(item);
                double v = VALUES.getDouble(item);
                // Walks each ladder in rising stat order while tracking the highest price so far;
                // a higher-stat item under 90% of that price is raised to it. With wood at 2,
                // stone at 5 and a higher-stat iron at 3, iron becomes 5.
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
                if (v > floor) { floor = v; floorStat = stat; floorItem = item; }
            }
        }
        // An item named <prefix>X is never worth less than X itself when both are priced.
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || fixed.contains(item) || EXCLUDED.contains(item) || SPECIAL.contains(item)) continue;
            net.minecraft.resources.ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
            for (String prefix : UPGRADE_PREFIXES) {
                // A prefix whose base item does not exist lets the next prefix be tried; the first
                // prefix that finds a base ends the search.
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
                break;
            }
        }
        // A recipe-priced item never stays below its recipe floor.
        for (Item item : BuiltInRegistries.ITEM) {
            // Raises recipe items whose recipe cost now exceeds their price by more than 0.1%, as
            // after their parts were raised above.
            if (fixed.contains(item) || SOURCE.get(item) != Source.RECIPE) continue;
            RecipeShape used = usedRecipe(item);
            if (used == null) continue;
            double floor = recipeFloor(item, used);
            double v = VALUES.getDouble(item);
            if (floor > v * 1.001) {
                RECHECKED.putIfAbsent(item, v);
                set(item, floor, Source.RECIPE, RECIPE_USED.get(item), WHY.getOrDefault(item, ""));
                changed++;
            }
        }
        repaired += changed;
        if (changed == 0) break; // the prices settled
        } // end convergence rounds
        return repaired;
    }

    /** The price paths and the settled value, for the cross-check. */
    record Paths(java.util.List<Double> values, java.util.List<String> names, double consensus) {}

    /**
     * Collects the price each trusted path suggests, each with a name; a path that throws just
     * leaves its vote out, and Accuracy.consensus combines the votes.
     */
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
        return new Paths(vals, names, Accuracy.consensus(vals));
    }

    /** A tier statistic comparable within one class (mining tier dominates speed). */
    private static double tierStat(Item item) {
        ItemClass.Stats s = STATS.getOrDefault(item, ItemClass.Stats.NONE);
        return switch (classOf(item)) {
            case TOOL -> s.miningTier() * 100 + s.miningSpeed();
            case WEAPON -> s.attackDamage();
            case ARMOR -> s.armor() * 10 + s.toughness();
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
        if (sell <= 0) return 0;
        double limit = (1.0 - net.torletra.config.TorleTraConfig.DEALS_DISCOUNT.get())
                / sell * 0.95 * net.torletra.valuation.Realism.current().floor;
        int lowered = 0;
        for (int pass = 0; pass < 8; pass++) { // cap a fixed point: chains feed chains
            boolean hit = false;
            for (RecipeShape r : shapes) {
                if (r.partial || fixed.contains(r.output)) continue;
                double v = VALUES.getDouble(r.output);
                if (v <= 0) continue;
                double c = shopCost(r);
                if (c <= 0) continue;
                if (v <= c * limit) continue;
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
        // The output count is held to at least 0.0001, the same guard cost uses.
        return total / Math.max(1e-4, r.count);
    }

    /** Items held by the exploit guard: item and the price it had before the cap. */
    public static java.util.Map<Item, Double> guarded() {
        return java.util.Collections.unmodifiableMap(GUARDED);
    }

    /** One item's full price, for {@code /torletra explain}. */
    public static List<String> explain(Item item, int depth) {
        // The cache note is the first line when the prices were restored rather than computed.
        List<String> out = new ArrayList<>();
        if (fromCacheNow) out.add("(prices loaded from the price cache: criteria and other ways aren't kept; /torletra revalue shows them)");
        explain(item, depth, "", out, new java.util.HashSet<>());
        return out;
    }

    /**
     * Writes one line per item and, for the root, its class, criteria, other paths and sell
     * details; then recurses into the parts of the recipe that priced it. The seen set stops an
     * item from being expanded twice, so loops end.
     */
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
                    double median = medians.computeIfAbsent(tag, ItemValuation::groundedMedian);
                    if (median > 0) { best = median; bestSize = size; bestTag = tag; }
                }
            }
            if (best > 0) {
                found.put(item, best);
                why.put(item, "like other #" + bestTag.location());
            }
        }
        found.forEach((tagged, v) -> set(tagged, v, Source.TAG, null, why.get(tagged)));
        return found.size();
    }

    /**
     * Returns the upper middle of the grounded prices in the tag, needing at least three and at
     * least a third of the members: 9 members with grounded [1, 4, 9] give 4, while 10 members
     * with three grounded give -1.
     */
    private static double groundedMedian(TagKey<Item> tag) {
        Optional<HolderSet.Named<Item>> set = BuiltInRegistries.ITEM.getTag(tag);
        if (set.isEmpty()) return -1;
        List<Double> vals = new ArrayList<>();
        int members = 0;
        for (Holder<Item> h : set.get()) {
            members++;
            Source s = SOURCE.get(h.value());
            // Only grounded prices feed the median, never derived ones.
            if (s != Source.FIXED && s != Source.MINED && s != Source.FARM
                    && s != Source.LOOT && s != Source.RECIPE) continue;
            vals.add(VALUES.getDouble(h.value()));
        }
        if (vals.size() < 3 || vals.size() * 3 < members) return -1; // too thin to trust
        vals.sort(null);
        return vals.get(vals.size() / 2);
    }

    /**
     * The last rung, for anything nothing else priced: the learned per-mod
     * criteria where they have support, otherwise the class fallback. If reading
     * the item throws, its food value or the plain estimate is used instead.
     */
    private static void leaf(Item item) {
        try {
            ItemClass c = classOf(item);
            ItemClass.Stats st = STATS.getOrDefault(item, ItemClass.Stats.NONE);
            if (TorleTraConfig.LEARNED_CRITERIA.get() && ModCriteria.support(item, c, st) >= 2) {
                double p = ModCriteria.predict(item, c, st);
                if (p > 0) {
                    set(item, p, Source.TAG, null,
                            "[" + c.id() + "] learned from similar items: "
                            + String.join(", ", ModCriteria.strongest(item, c, st, 3)));
                    return;
                }
            }

            double estimate = estimate(item);
            Significance.Fallback f = Significance.fallback(item, c, st, estimate);
            // A "baseline" result is the estimate unchanged, so it stays ESTIMATE
            // (or FOOD); only a real comparison counts as TAG.
            boolean compared = !f.how().startsWith("baseline");
            set(item, f.price(), c == ItemClass.FOOD && !compared ? Source.FOOD
                    : (compared ? Source.TAG : Source.ESTIMATE), null,
                    "[" + c.id() + "] " + f.how());
        } catch (Throwable t) {
            // The last rung still must end in a price of some kind.
            try {
                double food = foodValue(item);
                if (food > 0) {
                    set(item, food, Source.FOOD, null, "food value");
                } else {
                    set(item, estimate(item), Source.ESTIMATE, null, "estimate (rarity, stack size, durability)");
                }
            } catch (Throwable t2) {
                net.torletra.TorleTra.LOGGER.warn(
                        "Quest Bridge: skipped pricing {}: {}", BuiltInRegistries.ITEM.getKey(item), t2.toString());
            }
        }
    }

    public static ItemClass classOf(Item item) {
        return CLASSES.getOrDefault(item, ItemClass.MISC);
    }

    public static String valueReasons(Item item) {
        return VALUE_WHY.getOrDefault(item, "");
    }

    /** item → {times consumed by a recipe, times consumed for a VALUED output}. */
    private static Map<Item, int[]> recipeUses() {
        Map<Item, int[]> uses = new HashMap<>();
        recipesByOutput.forEach((out, list) -> {
            boolean valued = classOf(out).valued;
            for (RecipeShape r : list) {
                if (r.kind == Kind.TRADE) continue;
                for (Item in : new HashSet<>(cheapestInputs(r))) {
                    int[] u = uses.computeIfAbsent(in, k -> new int[2]);
                    u[0]++;
                    if (valued) u[1]++;
                }
            }
        });
        return uses;
    }

    /**
     * Per item, the criteria hits no other hit covers, as
     * {@code crit:<id>|<level>} features for {@link ModCriteria}.
     */
    private static Map<Item, List<String>> criteriaFeatures() {
        try { Progression.scan(SERVER_FOR_CHECKS); } catch (Throwable t) {
            net.torletra.TorleTra.LOGGER.debug("Quest Bridge: progression not read yet: {}", t.toString());
        }
        Map<Item, List<String>> out = new HashMap<>();
        Map<Item, int[]> uses = recipeUses();
        Map<Item, Integer> depthMemo = new HashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || EXCLUDED.contains(item)) continue;
            try {
                RecipeShape used = SOURCE.get(item) == Source.RECIPE ? usedRecipe(item) : null;
                int[] u = uses.getOrDefault(item, new int[2]);
                Criteria.Ctx ctx = context(item, classOf(item), STATS.getOrDefault(item, ItemClass.Stats.NONE),
                        used, depth(item, depthMemo, new HashSet<>()), u[0], u[1]);
                List<String> f = new ArrayList<>();
                for (Criteria.Hit h : Criteria.evaluate(ctx))
                    if (!h.covered()) f.add("crit:" + h.id() + "|" + h.level());
                out.put(item, f);
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    /** Records every item's stats and class. */
    private static void classify() {
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            ItemClass.Stats st = ItemClass.stats(item);
            STATS.put(item, st);
            CLASSES.put(item, ItemClass.of(item, st));
        }
    }

    /**
     * Learns from grounded, non-special, non-excluded prices only. With the accuracy test on, a
     * hidden share is held out, predicted and scored first, and then the criteria are learned
     * again from all grounded prices, so the final model uses every example.
     */
    private static void learnFromGrounded() {
        Map<Item, Double> grounded = new HashMap<>();
        SOURCE.forEach((item, src) -> {
            if ((src == Source.FIXED || src == Source.MINED || src == Source.FARM
                    || src == Source.LOOT || src == Source.RECIPE)
                    && !SPECIAL.contains(item) && !EXCLUDED.contains(item))
                grounded.put(item, VALUES.getDouble(item));
        });
        Significance.learn(CLASSES, STATS, grounded);
        if (TorleTraConfig.LEARNED_CRITERIA.get()) {
            try {
                ModCriteria.setExtra(criteriaFeatures());
                Set<Item> taught = new HashSet<>();
                SOURCE.forEach((item, src) -> { if (src == Source.FIXED) taught.add(item); });
                if (TorleTraConfig.ACCURACY_TEST.get()) {
                    Set<Item> hidden = Accuracy.split(grounded);
                    Map<Item, Double> train = new HashMap<>(grounded);
                    train.keySet().removeAll(hidden);
                    ModCriteria.learn(train, CLASSES, STATS, taught);

                    for (Item item : hidden) {
                        ItemClass c = classOf(item);
                        ItemClass.Stats st = STATS.getOrDefault(item, ItemClass.Stats.NONE);
                        if (ModCriteria.support(item, c, st) >= 2)
                            Accuracy.learned(item, ModCriteria.predict(item, c, st));
                    }
                }
                ModCriteria.learn(grounded, CLASSES, STATS, taught);
            } catch (Throwable t) {
                net.torletra.TorleTra.LOGGER.warn("Quest Bridge: could not learn per-mod criteria: {}", t.toString());
            }
        }
    }

    /**
     * Raises or lowers each priced item by points: the price becomes base × g^points, with points
     * clamped to the configured limits. With g = 2, a base of 10 and 1.5 points clamped to 1, the
     * price becomes 20. The recipe floor is applied last.
     */
    private static int applyCriteria(Set<Item> fixed) {
        // Holding g above 1 keeps log(g) positive for the point conversions below.
        double g = Math.max(1.0001, TorleTraConfig.POINT_VALUE.get());
        double maxUp = TorleTraConfig.MAX_BONUS_POINTS.get();
        double maxDown = TorleTraConfig.MAX_PENALTY_POINTS.get();
        Map<String, Double> overrides = criterionOverrides();

        Map<Item, Integer> depthMemo = new HashMap<>();
        List<Item> order = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || fixed.contains(item) || EXCLUDED.contains(item)) continue;
            if (SPECIAL.contains(item)) continue;
            if (VALUES.getDouble(item) <= 0) continue; // nothing to move
            depth(item, depthMemo, new HashSet<>());
            order.add(item);
        }
        // Shallow items first, so ingredients are settled before what is made of them.
        order.sort(Comparator.comparingInt(i -> depthMemo.getOrDefault(i, 0)));

        Map<Item, Integer> uses = new HashMap<>();
        Map<Item, Integer> usesValued = new HashMap<>();
        recipeUses().forEach((item, u) -> { uses.put(item, u[0]); usesValued.put(item, u[1]); });

        int n = 0;
        for (Item item : order) {
            double cost = VALUES.getDouble(item);
            try {
                ItemClass c = classOf(item);
                ItemClass.Stats st = STATS.getOrDefault(item, ItemClass.Stats.NONE);
                RecipeShape used = SOURCE.get(item) == Source.RECIPE ? usedRecipe(item) : null;
                Criteria.Ctx ctx = context(item, c, st, used, depthMemo.getOrDefault(item, 0),
                        uses.getOrDefault(item, 0), usesValued.getOrDefault(item, 0));

                List<Criteria.Hit> hits = new ArrayList<>(Criteria.evaluate(ctx));

                // Stats raise the starting price rather than add points.
                double base = cost;
                double stat = c.valued ? Significance.statPrice(item, c, st) : -1;
                if (stat > cost * MAX_STAT_UPLIFT) stat = cost * MAX_STAT_UPLIFT; // at most half again the cost
                // A stat price lifts the base instead of adding points; its hit is put first and
                // left out of the bonus sum below.
                if (stat > cost) {
                    base = stat;
                    hits.add(0, new Criteria.Hit("stats next to every " + c.id(),
                            "", Math.log(stat / cost) / Math.log(g), "stats", false));
                }

                // Balance only prices that did not already come from similar items.
                Source src0 = SOURCE.get(item);
                if (TorleTraConfig.LEARNED_CRITERIA.get()
                        && src0 != Source.TAG && src0 != Source.ESTIMATE && src0 != Source.FOOD
                        && ModCriteria.support(item, c, st) >= 3) {
                    double pred = ModCriteria.predict(item, c, st);
                    double lr = pred > 0 ? Math.log(pred / cost) : 0; // no prediction → no signal
                    // Balance only acts beyond a factor of 4 either way, and its points are capped
                    // at six in either direction.
                    if (Math.abs(lr) > Math.log(4)) {
                        // Capped at six points either way.
                        double pts = Math.max(-6, Math.min(6, TorleTraConfig.BALANCE_WEIGHT.get() * lr / Math.log(g)));
                        hits.add(new Criteria.Hit("balance with similar items",
                                String.format(Locale.ROOT, "they suggest x%.1f", Math.exp(lr)),
                                pts, "balance", false));
                    }
                }

                double bonus = 0;
                for (int i = 0; i < hits.size(); i++) {
                    Criteria.Hit h = hits.get(i);
                    Double o = overrides.get(h.id());
                    if (o != null) hits.set(i, h = new Criteria.Hit(h.id(), h.level(), o, h.concept(), h.covered()));
                    // Covered hits never add points, and an override from the config replaces a
                    // hit's points before it is counted.
                    if (!h.covered() && (i > 0 || stat <= cost)) bonus += h.points();
                }

                // A processing step carries no bonus of its own.
                if (bonus > 0 && intermediate(item, c, used, uses.getOrDefault(item, 0))) {
                    hits.add(new Criteria.Hit("processing step",
                            "no bonus in between", -bonus, "intermediate", false));
                    bonus = 0;
                }

                double clamped = Math.max(-maxDown, Math.min(maxUp, bonus));
                double price = base * Math.pow(g, clamped);
                double floor = recipeFloor(item, used);
                String floorNote = "";
                if (floor > price) {
                    price = floor;
                    floorNote = " (raised to its ingredients' price)";
                }

                // With g = 2 a base of 10 gives log2(100) ≈ 6.64 points.
                double basePoints = Math.log(Math.max(1e-6, base) / 0.1) / Math.log(g);
                SCORES.put(item, new Score(basePoints, bonus, clamped, hits));
                COST.put(item, cost);
                VALUE_WHY.put(item, String.format(Locale.ROOT,
                        "%d criteria, %+.1f points%s%s", hits.size(), bonus,
                        clamped == bonus ? "" : String.format(Locale.ROOT, " (limited to %+.1f)", clamped),
                        floorNote));

                // Changes under 0.05% are not written, so the source and reason stay as they were.
                if (Math.abs(price - cost) > cost * 0.0005) {
                    set(item, price, SOURCE.getOrDefault(item, Source.RECIPE),
                            RECIPE_USED.get(item), WHY.getOrDefault(item, ""));
                    n++;
                }
            } catch (Throwable ignored) {
            }
        }
        return n;
    }

    /**
     * A material made by a machine or furnace from one single input and used
     * in further recipes, unless it is a {@code c:ingots} or {@code c:gems} item.
     */
    private static boolean intermediate(Item item, ItemClass c, RecipeShape used, int uses) {
        if (c != ItemClass.MATERIAL || used == null || uses == 0) return false;
        if (used.kind != Kind.MACHINE && used.kind != Kind.COOKING) return false;
        Item only = null;
        for (Item[] options : used.slots) {
            Item first = options.length > 0 ? options[0] : null;
            if (first == null || (only != null && first != only)) return false;
            only = first;
        }
        Holder<Item> h = BuiltInRegistries.ITEM.wrapAsHolder(item);
        for (TagKey<Item> t : h.tags().toList()) {
            String path = t.location().getPath();
            if (t.location().getNamespace().equals("c") && (path.startsWith("ingots") || path.startsWith("gems")))
                return false;
        }
        return true;
    }

    public static int criteriaCount() {
        return Criteria.count();
    }

    public static Score scoreOf(Item item) {
        return SCORES.get(item);
    }

    /** Config entries of the form {@code name=points}. */
    private static Map<String, Double> criterionOverrides() {
        Map<String, Double> out = new HashMap<>();
        for (String e : TorleTraConfig.CRITERION_OVERRIDES.get()) {
            String[] kv = e.split("=", 2);
            try {
                out.put(kv[0].trim(), Double.parseDouble(kv[1].trim()));
            } catch (Exception ex) {
                TorleTra.LOGGER.warn("Quest Bridge: ignoring criterionPoints entry '{}' (use name=points)", e);
            }
        }
        return out;
    }

    /**
     * Gathers what the criteria look at: the item's and its block's tags, the dimensions it or its
     * source block generates in, quest and advancement levels, the widest structure spacing of its
     * one-off sources, the lowest villager level that trades it, the number of other recipes,
     * machine energy and time, and whether an input drops from a boss.
     */
    private static Criteria.Ctx context(Item item, ItemClass c, ItemClass.Stats st, RecipeShape used, int depth,
            int uses, int usesValued) {
        ItemStack stack = new ItemStack(item);
        Holder<Item> h = BuiltInRegistries.ITEM.wrapAsHolder(item);
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
        Block block = item instanceof BlockItem bi ? bi.getBlock() : null;
        BlockState state = block == null ? null : block.defaultBlockState();

        Set<String> tags = new HashSet<>();
        h.tags().forEach(t -> tags.add(t.location().toString()));
        if (block != null) block.builtInRegistryHolder().tags().forEach(t -> tags.add(t.location().toString()));

        List<Acquisition.Route> rs = routesOf(item);
        Set<String> dims = new HashSet<>();
        if (block != null) dims.addAll(Worldgen.dimensionsOf(block));
        for (Acquisition.Route r : rs) {
            if (r.kind() == Acquisition.Kind.MINED && r.sourceItem() instanceof BlockItem sb)
                dims.addAll(Worldgen.dimensionsOf(sb.getBlock()));
        }

        Map<String, Double> facts = new HashMap<>();
        facts.put("quest", Progression.questLevel(item));
        facts.put("advancement", (double) Progression.advancementDepth(item));

        // Widest structure spacing among one-off sources.
        int spacing = 0;
        for (Acquisition.Route r : rs) {
            if (!r.kind().repeatable()) spacing = Math.max(spacing, Worldgen.spacingFor(r.source()));
        }
        if (block != null) {
            for (Map.Entry<String, Integer> t : Worldgen.templatesWith(block))
                spacing = Math.max(spacing, Worldgen.spacingFor(t.getKey()));
        }
        facts.put("spacing", (double) spacing);

        // Lowest villager level that trades it; every non-trade recipe is one more way to make it.
        double tradeLevel = 0;
        boolean wandering = false;
        int ways = 0;
        for (RecipeShape r : recipesByOutput.getOrDefault(item, List.of())) {
            if (r.kind == Kind.TRADE && r.label != null) {
                if (r.label.startsWith("wandering")) wandering = true;
                // Trade labels carry the villager level as "level N"; the lowest level found is
                // kept.
                Matcher m = Pattern.compile("level (\\d+)").matcher(r.label);
                if (m.find()) {
                    double lvl = Double.parseDouble(m.group(1));
                    tradeLevel = tradeLevel == 0 ? lvl : Math.min(tradeLevel, lvl);
                }
                continue;
            }
            ways++;
        }
        facts.put("trade", tradeLevel);
        facts.put("wandering", wandering ? 1.0 : 0.0);
        facts.put("ways", (double) ways);

        if (used != null) {
            facts.put("machine", used.kind == Kind.MACHINE ? 1.0 : 0.0);
            double[] et = MACHINE_FACTS.get(used.id);
            if (et != null) {
                facts.put("energy", et[0]);
                facts.put("time", et[1]);
            }
            boolean bossInput = false;
            for (Item in : cheapestInputs(used)) bossInput |= bossDrop(in);
            facts.put("bossInput", bossInput ? 1.0 : 0.0);
        }

        return new Criteria.Ctx(item, stack, h, key.getPath(), key.getNamespace(), c, st, block, state, rs,
                FOUND.containsKey(item), used != null, depth, used == null ? 0 : distinctInputs(used),
                used == null ? 1.0 : used.count, SOURCE.get(item), bossDrop(item), uses, usesValued, tags, dims,
                state == null ? -1.0F : Criteria.hardness(state), facts, Acquisition.needs(item));
    }

    /** Not common rarity, or does not stack. */
    private static boolean notableMisc(Item item) {
        try {
            ItemStack st = new ItemStack(item);
            return st.getRarity() != Rarity.COMMON || st.getMaxStackSize() == 1;
        } catch (Throwable t) {
            return false;
        }
    }

    /** The recipe that set the item's price: by id, or by the label its reason starts with. */
    private static RecipeShape usedRecipe(Item item) {
        ResourceLocation id = RECIPE_USED.get(item);
        String how = WHY.getOrDefault(item, "");
        for (RecipeShape r : recipesByOutput.getOrDefault(item, List.of())) {
            if (id != null ? r.id.equals(id) : (r.label != null && how.startsWith(r.label))) return r;
        }
        return null;
    }

    /** Ingredients of the pricing recipe if hand-made, else of the cheapest complete hand-made one; null if none. */
    public static Map<Item, Integer> ingredientsFor(Item item) {
        RecipeShape pick = usedRecipe(item);
        if (pick == null || !handMade(pick)) {
            pick = null;
            for (RecipeShape r : recipesByOutput.getOrDefault(item, List.of())) {
                if (handMade(r) && !r.partial && (pick == null || r.cost() < pick.cost())) pick = r;
            }
        }
        if (pick == null) return null;
        Map<Item, Integer> out = new LinkedHashMap<>();
        for (Item i : cheapestInputs(pick)) {
            if (i != item) out.merge(i, 1, Integer::sum);
        }
        return out.isEmpty() ? null : out;
    }

    /** Buy price of the parts for one item, or -1 when a part can't be bought. */
    public static long partsBuyCents(Item item) {
        RecipeShape pick = usedRecipe(item);
        if (pick == null || !handMade(pick) || pick.partial) {
            pick = null;
            for (RecipeShape r : recipesByOutput.getOrDefault(item, List.of())) {
                if (handMade(r) && !r.partial && (pick == null || r.cost() < pick.cost())) pick = r;
            }
        }
        if (pick == null || pick.count <= 0) return -1L;
        long total = 0L;
        for (Item i : cheapestInputs(pick)) {
            if (i == item) return -1L;
            long b = buyPrice(i);
            if (b <= 0L) return -1L;
            total += b;
        }
        if (total <= 0L) return -1L;
        return (long) Math.ceil(total / pick.count);
    }

    // ================= Explorer: why an item costs what it costs =================

    /**
     * Where an item is easiest to get, in plain words, from its recorded route: which chest
     * it generates in, which mob drops it, what you mine it from or fish it out of.
     * Empty when no route is known.
     */
    public static String whereFound(Item item) {
        String how = howObtained(item);
        if (how.isEmpty()) return "";
        if (how.equals("ore")) return "from ore";
        int c = how.indexOf(':');
        String kind = c < 0 ? how : how.substring(0, c);
        String src = c < 0 ? "" : how.substring(c + 1);
        String name = src;
        try {
            ResourceLocation id = ResourceLocation.tryParse(src);
            if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id))
                name = BuiltInRegistries.ENTITY_TYPE.get(id).getDescription().getString();
            else if (id != null && BuiltInRegistries.BLOCK.containsKey(id))
                name = BuiltInRegistries.BLOCK.get(id).getName().getString();
            else if (id != null) name = id.getPath().replace('_', ' ').replace('/', ' ');
        } catch (Throwable ignore) {}
        return switch (kind) {
            case "mob" -> "dropped by " + name;
            case "mined" -> "mined from " + name;
            case "farm" -> "farmed (" + name + ")";
            case "fishing" -> "fishing";
            case "barter" -> "piglin bartering";
            case "chest" -> "chest loot (" + name + ")";
            case "archaeology" -> "archaeology (" + name + ")";
            case "structure" -> "found in " + name;
            default -> name.isEmpty() ? kind : kind + " (" + name + ")";
        };
    }

    /**
     * Everything the Explorer shows about one item: the text lines and the input parts.
     *
     *   parts  — input item -> how many
     *   makes  — the output count of the recipe it uses, 0 when it isn't recipe-made
     *   kind   — the recipe kind in lower case, empty otherwise
     */
    public record Explorer(List<String> lines, Map<Item, Integer> parts, int makes, String recipeKind,
                           List<Item> usedIn) {}

    /**
     * Lists up to six other paths and, only for recipe prices, the parts and output count of the
     * recipe used; the output count is rounded and at least 1.
     */
    public static Explorer explorer(Item item) {
        List<String> lines = new ArrayList<>();
        PriceInfo info = describe(item);
        lines.add("source: " + info.source().name().toLowerCase(Locale.ROOT)
                + (info.how().isEmpty() ? "" : " — " + info.how()));
        lines.add("class: " + classOf(item).id());
        String where = whereFound(item);
        if (!where.isEmpty()) lines.add("easiest to get: " + where);
        String v = valueReasons(item);
        if (!v.isEmpty()) lines.add("worth more than its cost (" + Money.format(Money.toCentsCeil(COST.getDouble(item))) + "): " + v);
        // up to six other ways to get it
        Paths ps = paths(item);
        for (int i = 0; i < ps.values().size() && i < 6; i++)
            lines.add("other way: " + ps.names().get(i) + " " + Money.format(Money.toCentsCeil(ps.values().get(i))));
        if (Processing.has(item)) lines.add("ore processing:" + Processing.note(item));
        lines.add("sell tier: " + tierText(item));
        if (SELL_CAPPED.containsKey(item)) lines.add("sell price capped: " + SELL_CAPPED.get(item));
        if (EXCLUDED.contains(item)) lines.add("not sold in the shop");
        if (info.source() == Source.FIXED) lines.add("price set by hand (an operator or a datapack)");
        // what to put on the grid — only for a recipe-built item
        Map<Item, Integer> parts = new LinkedHashMap<>();
        int makes = 0;
        String kind = "";
        RecipeShape used = usedRecipe(item);
        if (used != null && info.source() == Source.RECIPE) {
            for (Item i : cheapestInputs(used)) if (i != item) parts.merge(i, 1, Integer::sum);
            makes = (int) Math.max(1, Math.round(used.count));
            kind = used.kind.name().toLowerCase(Locale.ROOT);
        }
        // every other recipe that CONSUMES this item, sorted by id, at most 45
        List<Item> usedIn = new ArrayList<>();
        // Collects outputs whose pricing recipe has this item among its cheapest inputs, keeps
        // those the shop buys or sells, and shows at most 45 in id order.
        for (var e : recipesByOutput.entrySet()) {
            RecipeShape r = usedRecipe(e.getKey());
            if (r == null || e.getKey() == item) continue;
            for (Item i : cheapestInputs(r)) if (i == item) { usedIn.add(e.getKey()); break; }
        }
        usedIn.removeIf(candidate -> buyPrice(candidate) <= 0 && sellPrice(candidate) <= 0);
        usedIn.sort(Comparator.comparing(candidate -> BuiltInRegistries.ITEM.getKey(candidate).toString()));
        if (usedIn.size() > 45) usedIn = new ArrayList<>(usedIn.subList(0, 45));
        return new Explorer(lines, parts, makes, kind, usedIn);
    }

    /** A hand-made step: crafting, smithing, stonecutting or cooking. */
    private static boolean handMade(RecipeShape r) {
        return r.kind == Kind.CRAFTING || r.kind == Kind.SMITHING || r.kind == Kind.CUTTING
                || r.kind == Kind.COOKING || r.kind == Kind.CAMPFIRE;
    }

    /** The item each input slot resolves to — its CHEAPEST priced option. */
    private static List<Item> cheapestInputs(RecipeShape r) {
        List<Item> out = new ArrayList<>();
        for (Item[] options : r.slots) {
            Item cheapest = null; double best = -1;
            for (Item o : options) {
                double v = effectiveCost(o);
                if (v > 0 && (best < 0 || v < best)) { best = v; cheapest = o; }
            }
            if (cheapest != null) out.add(cheapest);
        }
        return out;
    }

    /** Distinct ingredient KINDS in a shape — 8 gold ingots count once, not eight times. */
    private static int distinctInputs(RecipeShape r) {
        return (int) cheapestInputs(r).stream().distinct().count();
    }

    /** Chain depth to raw stuff, counting only recipe steps — ores and loot are floors, not hops. */
    private static int depth(Item item, Map<Item, Integer> memo, Set<Item> visiting) {
        Integer known = memo.get(item);
        if (known != null) return known;
        if (!visiting.add(item) || visiting.size() > 40) return 0; // cycle guard
        RecipeShape r = SOURCE.get(item) == Source.RECIPE ? usedRecipe(item) : null;
        int d = 0;
        if (r != null) {
            int deepest = 0;
            for (Item in : new HashSet<>(cheapestInputs(r))) deepest = Math.max(deepest, depth(in, memo, visiting));
            d = 1 + deepest;
        }
        visiting.remove(item);
        memo.put(item, d);
        return d;
    }

    /** Dropped by a boss mob (the nether star always counts). */
    private static boolean bossDrop(Item item) {
        for (Acquisition.Route r : routesOf(item))
            if (r.kind() == Acquisition.Kind.MOB && Acquisition.isBossId(r.source())) return true;
        return item == Items.NETHER_STAR;
    }

    /**
     * Reads the loot tables and the material-to-ore links and keeps, per item, the
     * easiest route as a difficulty number and a description.
     */
    private static void computeDifficulty(MinecraftServer server) {
        try {
            routes = Acquisition.scan(server);
        } catch (Throwable t) {
            routes = Map.of();
            TorleTra.LOGGER.warn("Quest Bridge: could not read loot tables: {}", t.toString());
        }
        // cross-reference materials to ores
        Map<Item, Double> material = Map.of();
        try {
            material = Acquisition.materialDifficulty();
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not link materials to ores: {}", t.toString());
        }

        Set<Item> all = new HashSet<>(routes.keySet());
        all.addAll(material.keySet());
        for (Item item : all) {
            double best = Double.MAX_VALUE;
            String how = "";
            for (Acquisition.Route r : routes.getOrDefault(item, List.of()))
                if (r.difficulty() < best) { best = r.difficulty(); how = r.describe(); }
            Double ore = material.get(item);
            if (ore != null && ore <= best) { best = ore; how = "ore"; }
            if (best == Double.MAX_VALUE) continue;
            // clamp difficulty to 1..25
            DIFFICULTY.put(item, Math.min(25.0, Math.max(1.0, best)));
            HOW.put(item, how);
        }
    }

    /** Minimum buy price for a drop, by its rarity, from the config. */
    private static double lootFloor(Item item) {
        try {
            int r = switch (new ItemStack(item).getRarity()) {
                case COMMON -> 0;
                case UNCOMMON -> 1;
                case RARE -> 2;
                default -> 3; // epic
            };
            return TorleTraConfig.listDouble(TorleTraConfig.LOOT_RARITY_FLOORS.get(), r, 0.0);
        } catch (Throwable t) {
            return 0.0; // robustness: a bad config or component lookup must not break pricing
        }
    }

    /** Food prices from its real stats: nutrition + saturation + effects. -1 when it isn't food. */
    private static double foodValue(Item item) {
        try {
            FoodProperties food = new ItemStack(item).get(DataComponents.FOOD);
            if (food == null) return -1;
            double value = TorleTraConfig.FARM_VALUE.get()
                    * (food.nutrition() + food.saturation()) / 2.0
                    * (food.effects().isEmpty() ? 1.0 : 3.0)
                    * (food.canAlwaysEat() ? 2.0 : 1.0);
            return Math.max(0.01, value);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Tagged not for sale, or gated behind a game feature that is off on this world. */
    private static boolean shouldExclude(MinecraftServer server, Item item, Holder<Item> holder) {
        if (holder.is(ModTags.NOT_FOR_SALE)) return true;
        try {
            if (!item.isEnabled(server.getWorldData().enabledFeatures())) return true;
        } catch (Throwable t) {
            return false;
        }
        return false;
    }

    /** Spawn eggs, items named like creative or debug tools, and unbreakable blocks. */
    private static boolean isSpecial(Item item) {
        if (item instanceof SpawnEggItem) return true;
        String path = BuiltInRegistries.ITEM.getKey(item).getPath();
        for (String part : EXCLUDED_NAME_PARTS) if (path.contains(part)) return true;
        return unbreakable(item);
    }

    /** An unbreakable placeable block (barrier, bedrock, end portal frame...). */
    private static boolean unbreakable(Item item) {
        if (!(item instanceof BlockItem bi)) return false;
        try {
            BlockState state = bi.getBlock().defaultBlockState();
            return state.getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) < 0 && !state.canBeReplaced();
        } catch (Exception ignored) { return false; } // some blocks refuse this state probe; they are simply not flagged
    }

    /**
     * Prices spawn eggs (a kill plus its drops, times the configured kills), spawners,
     * unbreakable blocks and blocks with no survival source. Fixed and excluded items are
     * skipped; a price is only ever raised.
     */
    private static void priceSpecials(Set<Item> fixed) {
        Map<String, Double> dropsPerKill = new HashMap<>(); // mob id -> value of all its drops per kill
        routes.forEach((item, list) -> {
            double v = VALUES.getDouble(item);
            if (v <= 0) return;
            for (Acquisition.Route r : list)
                if (r.kind() == Acquisition.Kind.MOB) dropsPerKill.merge(r.source(), v * r.yield(), Double::sum);
        });
        double kills = TorleTraConfig.SPAWN_EGG_KILLS.get();

        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || fixed.contains(item) || EXCLUDED.contains(item)) continue;
            double now = VALUES.getDouble(item);
            Source src = SOURCE.get(item);
            // Unpriced items and guessed prices count as guessed, which lets the unbreakable and
            // unobtainable rules override them.
            boolean guessed = now <= 0 || src == Source.ESTIMATE || src == Source.TAG || src == Source.FOOD;
            try {
                if (item instanceof SpawnEggItem egg) {
                    EntityType<?> type = egg.getType(new ItemStack(item));
                    String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
                    double perKill = Acquisition.killCost(type)
                            + dropsPerKill.getOrDefault(id, 0.0);
                    double p = perKill * kills;
                    if (p > now) set(item, p, Source.ESTIMATE, null,
                            String.format(Locale.ROOT, "spawn egg: (a kill + its drops, %s) x %.0f kills",
                                    Money.format(Money.toCentsCeil(perKill)), kills));
                } else if (item instanceof BlockItem bi) {
                    Block block = bi.getBlock();
                    if (block instanceof SpawnerBlock || block instanceof TrialSpawnerBlock
                            || block instanceof VaultBlock) {
                        double p = TorleTraConfig.SPAWNER_PRICE.get();
                        if (p > now) set(item, p, Source.ESTIMATE, null, "spawner: can't be taken in survival (spawnerPrice)");
                    } else if (unbreakable(item) && (guessed || !recipesByOutput.containsKey(item))) {
                        double p = TorleTraConfig.UNBREAKABLE_PRICE.get();
                        if (p > now) set(item, p, Source.ESTIMATE, null, "unbreakable block (unbreakableBlockPrice)");
                    } else if (guessed && !FOUND.containsKey(item) && !recipesByOutput.containsKey(item) && routesOf(item).isEmpty()) {
                        // placeable block with no known survival source
                        double p = TorleTraConfig.UNOBTAINABLE_PRICE.get();
                        if (p > now) set(item, p, Source.ESTIMATE, null, "can't be obtained in survival (unobtainableBlockPrice)");
                    }
                }
            } catch (Throwable t) { /* an item that fails to price is skipped */ }
        }
    }

    /** Rough price for an item nothing above could price. */
    private static double estimate(Item item) {
        ItemStack stack = new ItemStack(item);
        double base = switch (stack.getRarity()) {
            case COMMON -> item instanceof BlockItem ? 0.5 : 5.0;
            case UNCOMMON -> 25.0;
            case RARE -> 150.0;
            default -> 750.0;
        };
        int max = stack.getMaxStackSize();
        if (max == 1) base *= 3.0;        // unstackable items are worth more than their tier
        else if (max <= 16) base *= 1.5;
        if (stack.getMaxDamage() > 0) base += stack.getMaxDamage() / 50.0;  // durability adds a little
        return base;
    }

    /**
     * Cached per item for the whole run; a failure counts as no remainder, and maxDamage is at
     * least 1 so selfWear never divides by zero.
     */
    private static Remainder remainderOf(Item item) {
        return REMAINDERS.computeIfAbsent(item, i -> {
            try {
                ItemStack stack = new ItemStack(i);
                if (!stack.hasCraftingRemainingItem()) return NO_REMAINDER;
                ItemStack rem = stack.getCraftingRemainingItem();
                if (rem.isEmpty()) return NO_REMAINDER;
                boolean self = rem.getItem() == i;
                return new Remainder(rem.getItem(), self, Math.max(1, stack.getMaxDamage()));
            } catch (Exception e) {
                return NO_REMAINDER;
            }
        });
    }

    /** What an ingredient really costs once its remainder is taken into account. -1 when unpriced. */
    static double effectiveCost(Item option) {
        double v = VALUES.getDouble(option);
        if (v <= 0) return -1;
        Remainder rem = remainderOf(option);
        if (rem == NO_REMAINDER) return v;
        if (rem.selfWear) return v / rem.maxDamage; // one use out of its durability
        double back = Math.max(0.0, VALUES.getDouble(rem.item));
        return Math.max(v * 0.05, v - back);
    }

    /** One recipe reduced to its output, its input slots (each a list of options) and its kind. */
    record RecipeShape(ResourceLocation id, Item output, double count, Item[][] slots, Kind kind, boolean partial,
                       double extra, String extraWhat, String label) {
        RecipeShape(ResourceLocation id, Item output, double count, Item[][] slots, Kind kind, boolean partial) {
            this(id, output, count, slots, kind, partial, 0.0, "", null);
        }

        /** Cost of one output item, or -1 when a slot can't be priced. */
        double cost() {
            double total = extra;
            for (Item[] options : slots) {
                double best = -1;
                // excluded and special options only count when the slot has nothing else
                boolean anyNormal = false;
                for (Item option : options)
                    if (!EXCLUDED.contains(option) && !SPECIAL.contains(option)) { anyNormal = true; break; }
                double cheapestSure = -1;
                double cheapestGuess = -1;
                List<Double> all = new ArrayList<>();
                for (Item option : options) {
                    if (anyNormal && (EXCLUDED.contains(option) || SPECIAL.contains(option))) continue;
                    // An option equal to the output is skipped when the slot has others, so a
                    // recipe cannot lean on its own price.
                    if (option == output && options.length > 1) continue;
                    double v = effectiveCost(option);
                    // Prices at the internal ceiling are treated as unpriced.
                    if (v >= 9.99E13 || v <= 0) continue;
                    all.add(v);
                    Source src = SOURCE.get(option);
                    boolean guess = src == Source.TAG || src == Source.ESTIMATE;
                    if (guess) {
                        if (cheapestGuess < 0 || v < cheapestGuess) cheapestGuess = v;
                    } else if (cheapestSure < 0 || v < cheapestSure) {
                        cheapestSure = v;
                    }
                }
                if (!all.isEmpty()) {
                    best = cheapestSure;
                    if (cheapestGuess > 0 && (best < 0 || cheapestGuess < best)) {
                        // a guessed price far below the slot's median is held to a third of it
                        all.sort(null);
                        double mid = all.get(all.size() / 2);
                        // With options [0.5 guessed, 3, 4, 6] the middle is 4 and the guess sits
                        // under 4/3, so it is an outlier; with a sure 3 the slot costs min(3,
                        // max(0.5, 1.33)) = 1.33.
                        boolean outlier = all.size() >= 4 && cheapestGuess < mid / 3.0;
                        if (!outlier) best = cheapestGuess;
                        else if (best < 0) best = mid / 3.0;
                        else best = Math.min(best, Math.max(cheapestGuess, mid / 3.0));
                    }
                }
                if (best < 0) return -1;
                total += best;
            }
            if (kind == Kind.MACHINE) {
                List<RecipeIntrospector.FluidUse> fluids = FLUIDS.get(id);
                if (fluids != null) {
                    double empty = Math.max(0.0, VALUES.getDouble(Items.BUCKET));
                    for (RecipeIntrospector.FluidUse f : fluids) {
                        double b = VALUES.getDouble(f.bucket());
                        if (b <= 0) return -1;
                        // Each fluid costs its buckets times the filled bucket's price minus the
                        // empty bucket's; an unpriced fluid makes the recipe unpriceable.
                        total += f.buckets() * Math.max(0.0, b - empty);
                    }
                }
                total += machineCost(id, total);
            }
            return total / Math.max(0.0001, count);
        }
    }

    /** Energy and time a machine recipe costs, never more than its ingredients. */
    private static double machineCost(ResourceLocation id, double ingredients) {
        if (!TorleTraConfig.MACHINE_COSTS.get()) return 0.0;
        double[] et = MACHINE_FACTS.get(id); // energy, ticks
        if (et == null) return 0.0;
        double energy = et[0];
        double ticks = Math.min(72000.0, et[1]);
        if (energy > 0 && energy < 500 && ticks > 0) energy *= ticks; // a small figure is taken as energy per tick
        double coal = VALUES.getDouble(Items.COAL);
        if (coal <= 0) coal = 0.15;
        double c = energy * coal / TorleTraConfig.ENERGY_PER_COAL.get()
                + ticks / 20.0 * TorleTraConfig.MACHINE_SECOND_COST.get();
        return Math.max(0.0, Math.min(Math.max(ingredients, 0.01), c));
    }

    record SizedSlot(Ingredient ingredient, int count) {}

    /**
     * "pressure" and "presser" contain "press", so they are ruled out before the word list is
     * checked.
     */
    private static boolean catalyst(Item item) {
        String path = BuiltInRegistries.ITEM.getKey(item).getPath();

        if (path.contains("pressure") || path.contains("presser")) {
            return false;
        }

        for (String w : CATALYST_WORDS) {
            if (path.contains(w)) return true;
        }
        return false;
    }

    // A recipe whose only output is a fluid, turned into one that fills buckets with it.
    private static RecipeShape fluidRecipe(RecipeHolder<?> holder, Recipe<?> recipe) {
        try {
            List<RecipeIntrospector.FluidUse> made = RecipeIntrospector.fluidOutputs(recipe);
            if (made.size() != 1) return null;
            RecipeIntrospector.FluidUse f = made.get(0);
            if (f.buckets() <= 0 || f.bucket() == Items.BUCKET) return null;
            List<RecipeIntrospector.FluidUse> in = RecipeIntrospector.fluidInputs(recipe);
            if (in == null || !in.isEmpty()) return null;
            List<SizedSlot> found = new ArrayList<>();
            List<Ingredient> standard = recipe.getIngredients();
            if (standard == null || standard.isEmpty()) {
                if (RecipeIntrospector.findIngredients(recipe, found)) return null;
            } else {
                if (RecipeIntrospector.hasNonItemInputs(recipe)) return null;
                for (Ingredient ing : standard) found.add(new SizedSlot(ing, 1));
            }
            List<Item[]> one = new ArrayList<>();
            for (SizedSlot slot : found) {
                if (slot.ingredient().isEmpty()) continue;
                ItemStack[] options = slot.ingredient().getItems();
                if (options.length == 0) return null;
                Item[] items = Arrays.stream(options).map(ItemStack::getItem).distinct().toArray(Item[]::new);
                for (int i = 0; i < Math.max(1, slot.count()); i++) one.add(items);
            }
            if (one.isEmpty()) return null;

            // Repeat the recipe until it makes about one bucket, then add the empty buckets it fills.
            int times = (int) Math.max(1, Math.round(1.0 / f.buckets()));
            if (times * one.size() > 256) return null;
            List<Item[]> slots = new ArrayList<>();
            for (int t = 0; t < times; t++) slots.addAll(one);
            double buckets = times * f.buckets();
            for (int b = 0; b < Math.max(1, (int) Math.ceil(buckets - 1e-9)); b++) slots.add(new Item[]{Items.BUCKET});
            return new RecipeShape(holder.id().withSuffix("/as_bucket"), f.bucket(), buckets, slots.toArray(Item[][]::new), Kind.MACHINE, false, 0.0, "", null);
        } catch (Throwable t) {
            return null;
        }
    }

    // Recipes without an output field (group workbenches): their ingredient groups are kept for groupShapes.
    private static List<RecipeShape> groupRecipes(RecipeHolder<?> holder, Recipe<?> recipe) {
        try {
            List<Ingredient> groups = recipe.getIngredients();
            if (groups == null || groups.isEmpty()) {
                List<SizedSlot> slots = new ArrayList<>();
                RecipeIntrospector.findIngredients(recipe, slots);
                groups = new ArrayList<>();
                for (SizedSlot sl : slots) groups.add(sl.ingredient());
            }
            if (groups.isEmpty()) return List.of();

            List<Item[]> found = new ArrayList<>();
            for (Ingredient ing : groups) {
                Item[] members = Arrays.stream(ing.getItems()).map(ItemStack::getItem).filter(i -> i != Items.AIR).distinct().toArray(Item[]::new);
                if (members.length == 0) continue;
                if (members.length < 2) return List.of();

                if (members.length <= 400) found.add(members);
            }
            for (Item[] g : found) GROUPS.add(new Object[]{holder.id(), g});
        } catch (Throwable ignored) {
        }

        return List.of();
    }

    /**
     * In each group, the members that something else makes, that have a route, or that generate in
     * the world become the inputs; every other member gets a one-slot cutting recipe from any of
     * them. GROUPS is emptied afterwards.
     */
    private static List<RecipeShape> groupShapes(List<RecipeShape> others) {
        List<RecipeShape> out = new ArrayList<>();
        Set<Item> made = new HashSet<>();
        for (RecipeShape r : others) made.add(r.output);
        for (Object[] g : GROUPS) {
            ResourceLocation id = (ResourceLocation) g[0];
            Item[] members = (Item[]) g[1];

            Item[] real = Arrays.stream(members).filter(m -> made.contains(m) || !routesOf(m).isEmpty() || worldBlock(m)).toArray(Item[]::new);
            if (real.length == 0) continue;
            for (Item m : members) {
                if (made.contains(m) || Arrays.asList(real).contains(m)) continue;
                out.add(new RecipeShape(id.withSuffix("/" + BuiltInRegistries.ITEM.getKey(m).getPath()), m, 1, new Item[][]{real}, Kind.CUTTING, false, 0.0, "", null));
            }
        }
        GROUPS.clear();
        if (!out.isEmpty())
            TorleTra.LOGGER.info("Quest Bridge: {} items made at a group workbench (Chipped...) from a block made another way", out.size());
        return out;
    }

    private static boolean worldBlock(Item item) {
        try {
            return item instanceof BlockItem bi && Worldgen.blockPrice(bi.getBlock()) > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    // Blocks that expose a no-argument method returning their "vanilla" block are priced as made from it.
    private static List<RecipeShape> counterpartRecipes() {
        List<RecipeShape> out = new ArrayList<>();
        Map<Class<?>, Method> methods = new HashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (!(item instanceof BlockItem bi)) continue;
            Block b = bi.getBlock();
            Method m = methods.computeIfAbsent(b.getClass(), c -> {
                for (Method x : c.getMethods()) {
                    String n = x.getName().toLowerCase(Locale.ROOT);
                    if (x.getParameterCount() == 0 && Block.class.isAssignableFrom(x.getReturnType()) && n.contains("vanilla"))
                        return x;
                }
                return null;
            });
            if (m == null) continue;
            try {
                Object o = m.invoke(b);
                if (!(o instanceof Block base) || base == b) continue;
                Item from = base.asItem();
                if (from == Items.AIR || from == item) continue;
                out.add(new RecipeShape(TorleTra.id("counterpart/" + BuiltInRegistries.ITEM.getKey(item).toString().replace(':', '/')), item, 1, new Item[][]{{from}}, Kind.CONVERSION, false, 0.0, "", "made from " + BuiltInRegistries.ITEM.getKey(from) + " in the world"));
            } catch (Throwable ignored) {
            }
        }
        if (!out.isEmpty())
            TorleTra.LOGGER.info("Quest Bridge: {} blocks made in the world from another block (reinforced blocks...)", out.size());
        return out;
    }

    /**
     * Turns every recipe into shapes: custom recipes are skipped, output-less recipes become fluid
     * or group shapes, and the rest get slots, kind, partial flag, output count and machine facts.
     * Afterwards weighted outputs are split and counterpart and group shapes are added.
     */
    private static List<RecipeShape> collectRecipes(MinecraftServer server) {
        GROUPS.clear();
        MACHINE_FACTS.clear();
        FLUIDS.clear();
        List<RecipeShape> out = new ArrayList<>();

        Set<String> unsureTypes = new HashSet<>();
        for (String t : TorleTraConfig.UNSURE_RECIPE_TYPES.get()) {
            int c = t.indexOf(':');
            if (c > 0 && ModList.get().isLoaded(t.substring(0, c))) unsureTypes.add(t);
        }
        if (!unsureTypes.isEmpty())
            TorleTra.LOGGER.info("Quest Bridge: recipe types with hidden costs (their mods are installed): {}", unsureTypes);

        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            try {
                Recipe<?> recipe = holder.value();
                if (recipe instanceof CustomRecipe) continue;


                ItemStack result = recipe.getResultItem(server.registryAccess());
                // The introspector is asked for an output when the standard result is empty.
                if (result == null || result.isEmpty()) result = RecipeIntrospector.itemOutput(recipe);
                if (result == null || result.isEmpty()) {

                    RecipeShape fluid = fluidRecipe(holder, recipe);
                    if (fluid != null) {
                        out.add(fluid);
                        continue;
                    }
                    if (!RecipeIntrospector.hasOutputField(recipe)) out.addAll(groupRecipes(holder, recipe));
                    continue;
                }

                Kind kind = Kind.of(recipe.getType());
                boolean partial;
                List<SizedSlot> found = new ArrayList<>();
                List<Ingredient> standard = recipe.getIngredients();
                if (standard != null && !standard.isEmpty()) {
                    for (Ingredient ing : standard) found.add(new SizedSlot(ing, 1));
                    // With standard ingredients, only a machine recipe with other kinds of inputs
                    // is partial; otherwise the introspector reports whether it found every input.
                    partial = kind == Kind.MACHINE && RecipeIntrospector.hasNonItemInputs(recipe);
                } else {
                    partial = RecipeIntrospector.findIngredients(recipe, found);
                }
                List<Item[]> slots = new ArrayList<>();

                List<Variants.Slot> vslots = new ArrayList<>();
                boolean valid = true;
                for (SizedSlot slot : found) {
                    if (slot.ingredient().isEmpty()) continue;
                    ItemStack[] options = slot.ingredient().getItems();
                    if (options.length == 0) {
                        valid = false;
                        break;
                    }
                    // Every option carries components: the slot may ask for one variant of a single item.
                    String vkey = null;
                    // When every option carries components and all are the same item with the same
                    // variant key, the slot asks for that variant.
                    if (Arrays.stream(options).noneMatch(st -> st.getComponentsPatch().isEmpty())) {
                        String k0 = Variants.keyOf(options[0]);
                        Item i0 = options[0].getItem();
                        boolean same = true;
                        for (ItemStack st : options) same &= st.getItem() == i0 && k0.equals(Variants.keyOf(st));
                        if (!k0.isEmpty() && same) vkey = k0;
                    }
                    ItemStack[] plain = Arrays.stream(options).filter(st -> st.getComponentsPatch().isEmpty()).toArray(ItemStack[]::new);
                    // Options with components are dropped when plain ones exist; a slot with only
                    // component options keeps them and marks the recipe partial.
                    if (plain.length == 0) partial = true;
                    else options = plain;
                    Item[] items = Arrays.stream(options).map(ItemStack::getItem).distinct().toArray(Item[]::new);
                    if (kind == Kind.MACHINE && Arrays.stream(items).allMatch(ItemValuation::catalyst)) continue;
                    // A slot is repeated once per required item, up to 64 copies.
                    int count = Math.max(slot.count(), Math.max(1, options[0].getCount()));
                    for (int i = 0; i < Math.min(count, 64); i++) {
                        slots.add(items);
                        vslots.add(new Variants.Slot(vkey != null ? new Item[]{options[0].getItem()} : items, vkey));
                    }
                }
                if (!valid || slots.isEmpty()) continue;
                Item output = result.getItem();
                // Machine recipes that need an unpriced resource, or whose type is listed as
                // unsure and whose mod is loaded, are kept only as partial shapes.
                if (kind == Kind.MACHINE && (RecipeIntrospector.needsUnpricedResource(recipe) || unsureTypes.contains(String.valueOf(BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType()))))) {
                    out.add(new RecipeShape(holder.id(), result.getItem(), result.getCount(), slots.toArray(Item[][]::new), kind, true));
                    continue;
                }
                if (partial && kind == Kind.MACHINE) {
                    List<RecipeIntrospector.FluidUse> fluids = RecipeIntrospector.fluidInputs(recipe);
                    if (fluids != null && !fluids.isEmpty()) {
                        FLUIDS.put(holder.id(), fluids);

                        // Fluid inputs are now priced through FLUIDS, so they no longer make the
                        // recipe partial.
                        partial = false;
                    }
                }
                boolean selfLoop = slots.stream().anyMatch(opts -> opts.length == 1 && opts[0] == output);

                // A recipe giving back no more of its output than it takes, such as 1 X to 1 X, is
                // dropped; 1 X to 2 X is kept.
                if (selfLoop && result.getCount() <= slots.stream().filter(opts -> opts.length == 1 && opts[0] == output).count()) continue;
                double made = result.getCount();
                if (kind == Kind.MACHINE) {
                    double expected = RecipeIntrospector.expectedOutput(recipe, output);
                    // An expected output count from the introspector replaces the stack count when
                    // positive.
                    if (expected > 0) made = expected;

                    double[] et = RecipeIntrospector.energyAndTime(recipe);
                    if (et[0] > 0 || et[1] > 0) MACHINE_FACTS.put(holder.id(), et);
                }
                int weight = RecipeIntrospector.weight(recipe);
                if (!partial || vslots.stream().anyMatch(v -> v.key() != null))
                    Variants.recipe(holder.id(), result, made, vslots, "recipe");

                RecipeShape shape = new RecipeShape(holder.id(), output, made, slots.toArray(Item[][]::new), kind, partial);
                if (weight >= 0) WEIGHTED.put(shape, new Object[]{recipe.getType(), weight});
                out.add(shape);
            } catch (Exception e) {
                TorleTra.LOGGER.debug("Skipped recipe {}: {}", holder.id(), e.toString());
            }
        }

        if (!WEIGHTED.isEmpty()) {

            // Weighted recipes sharing type and inputs split the output by their share of the total weight.
            Map<String, Integer> totals = new HashMap<>();
            Map<RecipeShape, String> groups = new IdentityHashMap<>();
            WEIGHTED.forEach((r, tw) -> {
                StringBuilder key = new StringBuilder(String.valueOf(tw[0]));
                for (Item[] opts : r.slots) {
                    key.append('|');
                    Arrays.stream(opts).map(i -> BuiltInRegistries.ITEM.getKey(i).toString()).sorted().forEach(key::append);
                }
                groups.put(r, key.toString());
                totals.merge(key.toString(), (Integer) tw[1], Integer::sum);
            });
            for (int i = 0; i < out.size(); i++) {
                RecipeShape r = out.get(i);
                Object[] tw = WEIGHTED.get(r);
                if (tw == null) continue;
                int total = totals.getOrDefault(groups.get(r), 0);
                int w = (Integer) tw[1];
                // Recipes of the same type and inputs share the output by weight: weights 3 and 1
                // keep 0.75 and 0.25 of their counts. A recipe alone in its group is left as it
                // is.
                if (total <= 0 || w <= 0 || w >= total) continue;
                double share = (double) w / total;
                out.set(i, new RecipeShape(r.id, r.output, r.count * share, r.slots, r.kind, r.partial, r.extra, r.extraWhat, r.label));
            }
            WEIGHTED.clear();
        }
        out.addAll(counterpartRecipes());

        out.addAll(groupShapes(out));
        return out;
    }

    /**
     * The base value is the sampled maximum times 2.25 divided by the markup, so the bag lists at
     * about 2.25 times that maximum before the market factor; bags become fixed and leave the tier
     * and estimate lists.
     */
    private static void priceLootBags(MinecraftServer server) {
        long t0 = System.nanoTime();
        try {
            for (DeferredItem<LootBagItem> b : ModItems.LOOT_BAGS) {
                LootBagItem bag = b.get();
                double max = LootBags.sampledMax(server, bag.level().ordinal(), 400);
                if (max <= 0) continue;

                VALUES.put(bag, (max * 2.25) / TorleTraConfig.SHOP_MARKUP.get());
                SOURCE.put(bag, Source.FIXED);
                TIERS.remove(bag);
                ESTIMATED.remove(bag);
            }
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not price loot bags: {}", t.toString());
        }
        TorleTra.LOGGER.info("Quest Bridge: loot bags priced in {} ms", (System.nanoTime() - t0) / 1_000_000);
    }

    /**
     * Keeps items that are sold, not tagged out of loot, confident enough, under the price ceiling
     * and above the minimum value; farmable items above 200 are left out. The confidence test is
     * skipped when no confidence was rated, as after the safety net.
     */
    private static void buildLootPool(MinecraftServer server) {
        double minValue = TorleTraConfig.LOOT_MIN_VALUE.get();
        List<Item> pool = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || item == Items.ENCHANTED_BOOK || EXCLUDED.contains(item) || SPECIAL.contains(item)) continue;
            if (BuiltInRegistries.ITEM.wrapAsHolder(item).is(ModTags.NOT_IN_LOOT)) continue;
            if (!CONFIDENCE.isEmpty() && confidenceOf(item).ordinal() < TorleTraConfig.LOOT_MIN_CONFIDENCE.get().ordinal()) continue;

            if (value(item) * TorleTraConfig.SHOP_MARKUP.get() * 100 > TorleTraConfig.cents(TorleTraConfig.MAX_ITEM_PRICE)) continue;

            if ((tier(item) == SellTier.ENDLESS || tier(item) == SellTier.FARMABLE) && value(item) > 200) continue;
            if (!(value(item) >= Math.max(0.0001, minValue))) continue;
            pool.add(item);
        }

        // Sorted by value, so pool index order is value order for items.
        pool.sort(Comparator.comparingDouble(ItemValuation::value));
        List<LootBags.Book> books = TorleTraConfig.LOOT_ENCHANTED_BOOKS.get() ? LootBags.books(server) : List.of();

        int n = pool.size() + books.size();
        lootItems = new Item[n];
        lootValues = new double[n];
        lootNamespaces = new String[n];
        lootThemes = new boolean[LootTheme.values().length][n];
        lootRarity = new int[n];

        lootKind = new LootBags.Kind[n];
        lootBook = new LootBags.Book[n];
        LOOT_INDEX.clear();
        for (int i = 0; i < pool.size(); i++) {
            Item item = pool.get(i);
            Holder<Item> h = BuiltInRegistries.ITEM.wrapAsHolder(item);
            lootItems[i] = item;
            lootValues[i] = value(item);
            lootNamespaces[i] = BuiltInRegistries.ITEM.getKey(item).getNamespace();
            for (LootTheme t : LootTheme.values()) lootThemes[t.ordinal()][i] = t.matches(item, h);
            lootRarity[i] = LootBags.rarityOf(item, lootValues[i], difficulty(item));
            lootKind[i] = LootBags.kindOf(item, h);
            LOOT_INDEX.put(item, i);
        }

        for (int j = 0; j < books.size(); j++) {
            int i = pool.size() + j;
            LootBags.Book b = books.get(j);
            lootItems[i] = Items.ENCHANTED_BOOK;
            lootValues[i] = b.value();
            lootNamespaces[i] = b.enchantment().unwrapKey().map(k -> k.location().getNamespace()).orElse("minecraft");
            if (b.theme() != null) lootThemes[b.theme().ordinal()][i] = true;
            lootRarity[i] = b.rarity();
            lootKind[i] = LootBags.Kind.GEAR;
            lootBook[i] = b;
        }
        // Loot rarities are counted in five buckets, Common to Legendary, for the log.
        int[] perRarity = new int[5];
        for (int r : lootRarity) perRarity[r]++;
        TorleTra.LOGGER.info("Quest Bridge loot pool: {} items and {} enchanted books; by rarity (Common..Legendary): {}", pool.size(), books.size(), Arrays.toString(perRarity));
    }

    public record LootEntry(Item item, LootBags.Book book, String namespace, int rarity, int themes) {}

    /** Every loot pool item with its themes packed into a bit mask by theme ordinal. */
    public static List<LootEntry> lootEntries() {
        List<LootEntry> out = new ArrayList<>(lootItems.length);
        for (int i = 0; i < lootItems.length; i++) {
            int mask = 0;
            for (LootTheme t : LootTheme.values()) {
                if (lootThemes[t.ordinal()][i]) {
                    mask |= 1 << t.ordinal();
                }
            }
            out.add(new LootEntry(lootItems[i], lootBook[i], lootNamespaces[i], lootRarity[i], mask));
        }
        return out;
    }

    /** The item's loot rarity, or -1 when it is not in the loot pool. */
    public static int lootRarity(Item item) {
        Integer i = LOOT_INDEX.get(item);
        return i == null ? -1 : lootRarity[i];
    }

    static Item[] lootItems() {
        return lootItems;
    }

    static String[] lootNamespaces() {
        return lootNamespaces;
    }

    /**
     * Unpriced items count as zero, not -1.
     */
    public static double stackValue(ItemStack stack) {
        double v = value(stack.getItem());
        return v > 0.0 ? v * stack.getCount() : 0.0;
    }

    private static Path cacheFile(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("torletra").resolve("price_cache.dat");
    }

    /** A hash of everything the prices depend on: mods, packs, scripts, config, overrides, items, tags and recipes. */
    private static String cacheKey(MinecraftServer server, List<RecipeShape> shapes) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // With the torletra.verifyCache system property set, every hashed line is also written
        // to a timestamped file beside the cache, for comparing keys.
        List<String> debug = Boolean.getBoolean("torletra.verifyCache") ? new ArrayList<>() : null;
        Consumer<String> add = line -> {
            md.update((line + "\n").getBytes(StandardCharsets.UTF_8));
            if (debug != null) {
                debug.add(line);
            }
        };
        add.accept("format 3 17.6.0");
        try {
            Path jar = ModList.get().getModFileById("torletra").getFile().getFilePath();
            if (Files.isRegularFile(jar)) {
                add.accept(HexFormat.of()
                        .formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar))));
            }
        } catch (Throwable e) {}
        List<String> mods = new ArrayList<>();
        ModList.get().getMods().forEach(m -> mods.add(m.getModId() + "@" + m.getVersion()));
        Collections.sort(mods);
        mods.forEach(add);
        server.getPackRepository().getSelectedIds().forEach(add);
        for (Path dir : List.of(server.getWorldPath(LevelResource.DATAPACK_DIR),
                server.getServerDirectory().resolve("kubejs").resolve("server_scripts"),
                server.getServerDirectory().resolve("kubejs").resolve("data"))) {
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> walk = Files.walk(dir)) {
                walk.filter(Files::isRegularFile).sorted().forEach(f -> {
                    try {
                        add.accept(dir.relativize(f) + " " + Files.size(f) + " "
                                + Files.getLastModifiedTime(f).toMillis());
                    } catch (Exception ignored) {}
                });
            }
        }
        configValues(TorleTraConfig.SPEC.getValues(), "", add);
        add.accept(String.valueOf(new TreeMap<>(PriceOverrides.get(server).all())));
        new TreeSet<>(BuiltInRegistries.ITEM.keySet().stream().map(Object::toString).toList()).forEach(add);
        List<String> tags = new ArrayList<>();
        BuiltInRegistries.ITEM.getTags()
                .forEach(p -> tags.add(p.getFirst().location() + " " + p.getSecond().size()));
        Collections.sort(tags);
        tags.forEach(add);
        List<String> rs = new ArrayList<>(shapes.size());
        for (RecipeShape r : shapes) {
            // Trades are left out of the key, so a changed villager trade does not change it.
            if (r.kind == Kind.TRADE) {
                continue;
            }
            StringBuilder b = new StringBuilder();
            // Conversions contribute only their id's namespace.
            b.append(r.kind != Kind.CONVERSION && r.kind != Kind.TRADE ? r.id.toString() : r.id.getNamespace())
                    .append(' ').append(BuiltInRegistries.ITEM.getKey(r.output)).append(' ').append(r.count).append(' ')
                    .append(r.kind).append(' ').append(r.partial).append(' ').append(r.extra).append(' ')
                    .append(r.extraWhat);
            List<String> slots = new ArrayList<>();
            for (Item[] opts : r.slots) {
                List<String> o = new ArrayList<>();
                for (Item x : opts) {
                    o.add(BuiltInRegistries.ITEM.getKey(x).toString());
                }
                Collections.sort(o);
                slots.add(String.join(",", o));
            }
            Collections.sort(slots);
            for (String x : slots) {
                b.append(" [").append(x).append(']');
            }
            rs.add(b.toString());
        }
        Collections.sort(rs);
        rs.forEach(add);
        if (debug != null) {
            Files.write(cacheFile(server).resolveSibling("price_cache_key." + System.currentTimeMillis() + ".txt"),
                    debug);
        }
        // The key is the digest in lower-case hex.
        return HexFormat.of().formatHex(md.digest());
    }

    /** A fingerprint of the economy and player feedback; play since the last pricing changes it. */
    private static String liveState(MinecraftServer server) {
        StringBuilder b = new StringBuilder();
        try {
            EconomyStats st = EconomyStats.get(server);
            long[] e = st.earnings();
            b.append(String.format(Locale.ROOT, "%.4f %.1f %d %d", st.priceScale(),
                    st.playerHours(), e[0], e[1]));
        } catch (Throwable t) {
            b.append("no economy");
        }
        try {
            b.append(' ')
                    .append(PlayerFeedback.get(server).save(new CompoundTag(), server.registryAccess()).toString()
                    .hashCode());
        } catch (Throwable t) {
            b.append(" no feedback");
        }
        return b.toString();
    }

    /** Copies of the recipes with sorted slot options, in a stable order. */
    private static List<RecipeShape> normalized(List<RecipeShape> shapes) {
        Function<Item, String> id = item -> BuiltInRegistries.ITEM.getKey(item).toString();
        List<RecipeShape> out = new ArrayList<>(shapes.size());
        Map<RecipeShape, String> sortKey = new IdentityHashMap<>();
        for (RecipeShape r : shapes) {
            Item[][] slots = new Item[r.slots.length][];
            for (int i = 0; i < slots.length; i++) {
                slots[i] = r.slots[i].clone();
                Arrays.sort(slots[i], Comparator.comparing(id));
            }
            RecipeShape n = new RecipeShape(r.id, r.output, r.count, slots, r.kind, r.partial, r.extra, r.extraWhat,
                    r.label);
            StringBuilder k = new StringBuilder();
            k.append(r.kind != Kind.CONVERSION && r.kind != Kind.TRADE ? r.id.toString() : r.kind.name()).append('|')
                    .append(id.apply(r.output)).append('|').append(r.count).append('|').append(r.label);
            List<String> ss = new ArrayList<>();
            for (Item[] o : slots) {
                StringBuilder x = new StringBuilder();
                for (Item i : o) {
                    x.append(id.apply(i)).append(',');
                }
                ss.add(x.toString());
            }
            k.append('|').append(String.join(";", ss));
            sortKey.put(n, k.toString());
            out.add(n);
        }
        out.sort(Comparator.comparing(sortKey::get));
        return out;
    }

    /**
     * Walks nested config sections in key order, writing "section.key=value" lines, so the hash
     * does not depend on map order.
     */
    private static void configValues(UnmodifiableConfig cfg, String prefix, Consumer<String> add) {
        for (Map.Entry<String, Object> e : new TreeMap<>(cfg.valueMap()).entrySet()) {
            Object v = e.getValue();
            if (v instanceof UnmodifiableConfig sub) {
                configValues(sub, prefix + e.getKey() + ".", add);
                continue;
            }
            if (v instanceof ModConfigSpec.ConfigValue<?> cv) {
                add.accept(prefix + e.getKey() + "=" + cv.get());
                continue;
            }
            add.accept(prefix + e.getKey() + "=" + v);
        }
    }

    /**
     * Clears the tables a cache restore may have filled; EXCLUDED and SPECIAL stay, since they
     * were set before the restore was tried.
     */
    private static void clearRestorable() {
        VALUES.clear();
        FOUND.clear();
        FOUND_RAW.clear();
        SOURCE.clear();
        RECIPE_USED.clear();
        WHY.clear();
        ESTIMATED.clear();
        DIFFICULTY.clear();
        HOW.clear();
        GUARDED.clear();
        MATCHED.clear();
        CONFIDENCE.clear();
        RECHECKED.clear();
        CLASSES.clear();
        VALUE_WHY.clear();
        COST.clear();
        ANCHORED.clear();
        sellFactors.clear();
        FARM_PROOF.clear();
        TIERS.clear();
        SELL_CAPPED.clear();
        FLAGS.clear();
        Balance.reset();
    }

    /**
     * Writes only the fields an item has, under short keys, so an item with nothing set is left
     * out; the tier is stored as its ordinal.
     */
    private static void saveCache(MinecraftServer server, String key) throws Exception {
        CompoundTag root = new CompoundTag();
        root.putInt("format", CACHE_FORMAT);
        root.putString("key", key);
        root.putString("live", liveState(server));
        root.put("worldgen", Worldgen.save());
        CompoundTag items = new CompoundTag();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) {
                continue;
            }
            CompoundTag c = new CompoundTag();
            if (VALUES.containsKey(item)) {
                c.putDouble("v", VALUES.getDouble(item));
            }
            if (FOUND.containsKey(item)) {
                c.putDouble("f", FOUND.getDouble(item));
            }
            if (FOUND_RAW.containsKey(item)) {
                c.putDouble("fr", FOUND_RAW.getDouble(item));
            }
            if (SOURCE.containsKey(item)) {
                c.putString("src", SOURCE.get(item).name());
            }
            if (RECIPE_USED.containsKey(item)) {
                c.putString("rec", RECIPE_USED.get(item).toString());
            }
            if (WHY.containsKey(item)) {
                c.putString("why", WHY.get(item));
            }
            if (ESTIMATED.contains(item)) {
                c.putBoolean("est", true);
            }
            if (DIFFICULTY.containsKey(item)) {
                c.putDouble("d", DIFFICULTY.getDouble(item));
            }
            if (HOW.containsKey(item)) {
                c.putString("how", HOW.get(item));
            }
            if (GUARDED.containsKey(item)) {
                c.putDouble("g", GUARDED.get(item));
            }
            if (MATCHED.containsKey(item)) {
                c.putDouble("m", MATCHED.get(item));
            }
            if (CONFIDENCE.containsKey(item)) {
                c.putString("conf", CONFIDENCE.get(item).name());
            }
            if (RECHECKED.containsKey(item)) {
                c.putDouble("rch", RECHECKED.get(item));
            }
            if (CLASSES.containsKey(item)) {
                c.putString("cls", CLASSES.get(item).name());
            }
            if (VALUE_WHY.containsKey(item)) {
                c.putString("vw", VALUE_WHY.get(item));
            }
            if (COST.containsKey(item)) {
                c.putDouble("cost", COST.getDouble(item));
            }
            if (ANCHORED.contains(item)) {
                c.putBoolean("anc", true);
            }
            if (sellFactors.containsKey(item)) {
                c.putDouble("sf", sellFactors.get(item));
            }
            if (FARM_PROOF.contains(item)) {
                c.putBoolean("fp", true);
            }
            if (TIERS.containsKey(item)) {
                c.putByte("tier", (byte) TIERS.get(item).ordinal());
            }
            if (SELL_CAPPED.containsKey(item)) {
                c.putString("sc", SELL_CAPPED.get(item));
            }
            if (!c.isEmpty()) {
                items.put(BuiltInRegistries.ITEM.getKey(item).toString(), c);
            }
        }
        root.put("items", items);
        ListTag flags = new ListTag();
        FLAGS.forEach((flagged, why) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", BuiltInRegistries.ITEM.getKey(flagged).toString());
            entry.putString("why", why);
            flags.add(entry);
        });
        root.put("flags", flags);
        ListTag report = new ListTag();
        Balance.lines().forEach(l -> report.add(StringTag.valueOf(l)));
        root.put("report", report);
        CompoundTag counts = new CompoundTag();
        Balance.counts().forEach(counts::putInt);
        root.put("counts", counts);
        root.put("variants", Variants.save(server.registryAccess()));
        Path file = cacheFile(server);
        Files.createDirectories(file.getParent());
        NbtIo.writeCompressed(root, file);
    }

    /** Restores all prices from the cache file; false when there is none or it no longer matches. */
    private static boolean fromCache(MinecraftServer server) throws Exception {
        Path file = cacheFile(server);
        if (!Files.exists(file)) {
            return false;
        }
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        if (root.getInt("format") != CACHE_FORMAT) {
            return false;
        }
        if (!root.getString("live").equals(liveState(server))) {
            TorleTra.LOGGER.info("Quest Bridge: playing since the last pricing changed the economy; working prices out again");
            return false;
        }
        Worldgen.load(root.getCompound("worldgen"), server);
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
        shapes = normalized(shapes);
        if (!root.getString("key").equals(cacheKey(server, shapes))) {
            Worldgen.forgetTemplates();
            TorleTra.LOGGER.info("Quest Bridge: mods, recipes, datapacks or settings changed since the last pricing; working prices out again");
            return false;
        }
        Map<Item, List<RecipeShape>> byOutput = new HashMap<>();
        for (RecipeShape r : shapes) {
            byOutput.computeIfAbsent(r.output, ignored -> new ArrayList<>()).add(r);
        }
        recipesByOutput = byOutput;
        countUses(byOutput);
        try {
            Processing.scan();
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not read ore processing: {}", t.toString());
        }
        CompoundTag items = root.getCompound("items");
        for (String k : items.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(k);
            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                Item item = BuiltInRegistries.ITEM.get(id);
                CompoundTag c = items.getCompound(k);
                if (c.contains("v")) {
                    VALUES.put(item, c.getDouble("v"));
                }
                if (c.contains("f")) {
                    FOUND.put(item, c.getDouble("f"));
                }
                if (c.contains("fr")) {
                    FOUND_RAW.put(item, c.getDouble("fr"));
                }
                if (c.contains("src")) {
                    SOURCE.put(item, Source.valueOf(c.getString("src")));
                }
                if (c.contains("rec")) {
                    RECIPE_USED.put(item, ResourceLocation.parse(c.getString("rec")));
                }
                if (c.contains("why")) {
                    WHY.put(item, c.getString("why"));
                }
                if (c.getBoolean("est")) {
                    ESTIMATED.add(item);
                }
                if (c.contains("d")) {
                    DIFFICULTY.put(item, c.getDouble("d"));
                }
                if (c.contains("how")) {
                    HOW.put(item, c.getString("how"));
                }
                if (c.contains("g")) {
                    GUARDED.put(item, c.getDouble("g"));
                }
                if (c.contains("m")) {
                    MATCHED.put(item, c.getDouble("m"));
                }
                if (c.contains("conf")) {
                    CONFIDENCE.put(item, Confidence.valueOf(c.getString("conf")));
                }
                if (c.contains("rch")) {
                    RECHECKED.put(item, c.getDouble("rch"));
                }
                if (c.contains("cls")) {
                    CLASSES.put(item, ItemClass.valueOf(c.getString("cls")));
                }
                if (c.contains("vw")) {
                    VALUE_WHY.put(item, c.getString("vw"));
                }
                if (c.contains("cost")) {
                    COST.put(item, c.getDouble("cost"));
                }
                if (c.getBoolean("anc")) {
                    ANCHORED.add(item);
                }
                if (c.contains("sf")) {
                    sellFactors.put(item, c.getDouble("sf"));
                }
                if (c.getBoolean("fp")) {
                    FARM_PROOF.add(item);
                }
                if (c.contains("tier")) {
                    // A tier ordinal above the last tier is clamped to it.
                    TIERS.put(item, SellTier.values()[Math.min(SellTier.values().length - 1, c.getByte("tier"))]);
                }
                if (c.contains("sc")) {
                    SELL_CAPPED.put(item, c.getString("sc"));
                }
            }
        }
        // Entries of any other type are not read.
        ListTag flags = root.getList("flags", Tag.TAG_COMPOUND);
        for (int i = 0; i < flags.size(); i++) {
            CompoundTag c = flags.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                FLAGS.put(BuiltInRegistries.ITEM.get(id), c.getString("why"));
            }
        }
        List<String> report = new ArrayList<>();
        ListTag rl = root.getList("report", Tag.TAG_STRING);
        for (int i = 0; i < rl.size(); i++) {
            report.add(rl.getString(i));
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        CompoundTag cc = root.getCompound("counts");
        for (String k : cc.getAllKeys()) {
            counts.put(k, cc.getInt(k));
        }
        Balance.restore(report, counts);
        Variants.load(root.getCompound("variants"), server.registryAccess());
        books = EnchantedBooks.table(server.registryAccess());
        buildLootPool(server);
        priceLootBags(server);
        dealsDay = -1L;
        wantedDay = Long.MIN_VALUE;
        PriceDynamics.clearCaches();
        PriceReport.cached(server);
        // Set last, so a restore that throws part-way never reports the prices as cached.
        fromCacheNow = true;
        return true;
    }

    /** True when the prices were restored from the cache instead of recomputed. */
    public static boolean fromCache() { return fromCacheNow; }
}
