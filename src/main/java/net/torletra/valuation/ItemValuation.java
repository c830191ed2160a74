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

public final class ItemValuation {

    public enum Confidence { LOW, MEDIUM, HIGH }

    public record Score(double basePoints, double bonusPoints, double appliedBonus, List<Criteria.Hit> hits) {
    }

    private ItemValuation() {
    }

    private static final String[] EXCLUDED_NAME_PARTS = {"creative", "debug", "admin", "command_block"};

    public enum Source {FIXED, MINED, FARM, LOOT, RECIPE, TAG, FOOD, ESTIMATE}

    public record PriceInfo(double value, Source source, ResourceLocation recipe, String how) {
    }

    private static final Object2DoubleOpenHashMap<Item> VALUES = new Object2DoubleOpenHashMap<>();
    private static final Object2DoubleOpenHashMap<Item> FOUND = new Object2DoubleOpenHashMap<>();
    private static final Object2DoubleOpenHashMap<Item> FOUND_RAW = new Object2DoubleOpenHashMap<>();
    private static final Map<Item, Source> SOURCE = new HashMap<>();
    private static final Map<Item, ResourceLocation> RECIPE_USED = new HashMap<>();
    private static final Map<Item, String> WHY = new HashMap<>();
    private static final Set<Item> ESTIMATED = new HashSet<>();
    private static final Set<Item> EXCLUDED = new HashSet<>();
    private static final Object2DoubleOpenHashMap<Item> DIFFICULTY = new Object2DoubleOpenHashMap<>();
    private static final Map<Item, String> HOW = new HashMap<>();
    private static Map<Item, List<Acquisition.Route>> routes = Map.of();
    private static final Map<Item, Double> GUARDED = new HashMap<>();
    private static Map<Item, List<RecipeShape>> recipesByOutput = Map.of();
    private static Item[] lootItems = new Item[0];
    static double[] lootValues = new double[0];
    private static String[] lootNamespaces = new String[0];

    private static Map<String, Double> books = Map.of();
    private static long dealsDay = -1;
    private static Set<Item> deals = Set.of();
    private static long wantedDay = Long.MIN_VALUE;
    private static Set<Item> wanted = Set.of();
    private static final Map<Item, Double> sellFactors = new HashMap<>();
    private static final Set<Item> FARM_PROOF = new HashSet<>();
    private static final Map<Item, String> SELL_CAPPED = new HashMap<>();
    private static final Map<Item, SellTier> TIERS = new HashMap<>();
    private static MinecraftServer SERVER_FOR_CHECKS;
    private static MinecraftServer pricingServer;
    private static boolean cacheAllowed;
    private static final Map<String, Long> STEP_MS = new LinkedHashMap<>();
    private static long lapStart;
    private static int dumpRun;
    private static final Map<Item, String> EXTRA_FLAGS = new LinkedHashMap<>();
    private static final Set<Item> ANCHORED = new HashSet<>();
    private static final String[] FAMILIES = {
            "minecraft:logs", "minecraft:small_flowers", "minecraft:tall_flowers",
            "minecraft:leaves", "minecraft:saplings",
            "c:sands", "c:gravels", "c:stones"
    };
    private static final double MAX_VALUE_DOLLARS = 1.0e14d;
    private static final double MAX_PUBLIC_VALUE = 1.0e6d;
    private static final Object2IntOpenHashMap<Item> USES = new Object2IntOpenHashMap<>();
    private static final double CURVE_PIVOT = 4d;
    private static final Set<String> TRACE = Arrays.stream(
            System.getProperty("torletra.trace", "").split(","))
            .map(String::trim).filter(s -> !s.isBlank()).collect(java.util.stream.Collectors.toSet());
    private static final Map<Item, List<Acquisition.Route>> EXTRA_ROUTES = new HashMap<>();
    private static Map<Item, List<RecipeShape>> depsFor;
    private static Map<Item, List<Item>> depsCache;
    private static boolean noFallbacks;
    private static final Set<Item> GROUNDED_BEFORE_GUESSES = new HashSet<>();
    private static final Map<RecipeShape, Boolean> REVERSIBLE = new IdentityHashMap<>();
    private static final Set<String> MATERIAL_KINDS = Set.of("ingots", "gems", "nuggets", "dusts",
            "raw_materials", "storage_blocks", "plates", "gears", "rods", "wires", "sheets");
    private static final Map<Item, Double> MATCHED = new HashMap<>();
    private static final Map<Item, Confidence> CONFIDENCE = new HashMap<>();
    private static final Map<Item, String> FLAGS = new LinkedHashMap<>();
    private static final Map<Item, Double> RECHECKED = new HashMap<>();
    private static final Map<TagKey<Item>, Double> TAG_MEDIANS = new HashMap<>();

    private static final String[] UPGRADE_PREFIXES = {"enchanted_", "reinforced_", "advanced_",
            "elite_", "ultimate_", "improved_", "super_", "hardened_", "empowered_",
            "infused_", "refined_", "blessed_", "awakened_"};
    private static final Map<Item, ItemClass> CLASSES = new HashMap<>();
    private static final Map<Item, ItemClass.Stats> STATS = new HashMap<>();
    private static final Map<Item, String> VALUE_WHY = new HashMap<>();
    private static final Object2DoubleOpenHashMap<Item> COST = new Object2DoubleOpenHashMap<>();
    private static final double MAX_STAT_UPLIFT = 1.5;
    private static final Map<Item, Score> SCORES = new HashMap<>();
    private static final Set<Item> SPECIAL = new HashSet<>();
    private static final Map<Item, Remainder> REMAINDERS = new HashMap<>();

    /**
     * Marker for "no remainder", with air, no self-wear and no damage.
     */
    private static final Remainder NO_REMAINDER = new Remainder(Items.AIR, false, 0);

    private static final String[] CATALYST_WORDS = {"press", "mold", "mould", "catalyst", "saw_blade",
            "die_", "_die", "lens", "template_pattern"};
    private static final Map<ResourceLocation, List<RecipeIntrospector.FluidUse>> FLUIDS = new HashMap<>();

    private static final Map<ResourceLocation, double[]> MACHINE_FACTS = new HashMap<>();
    private static final List<Object[]> GROUPS = new ArrayList<>();
    private static final Map<RecipeShape, Object[]> WEIGHTED = new IdentityHashMap<>();
    static LootBags.Book[] lootBook = new LootBags.Book[0];
    static boolean[][] lootThemes = new boolean[0][0];
    static int[] lootRarity = new int[0];
    static LootBags.Kind[] lootKind = new LootBags.Kind[0];
    private static final Map<Item, Integer> LOOT_INDEX = new HashMap<>();
    private static final int CACHE_FORMAT = 3;
    private static boolean fromCacheNow;

    // Missing entries read as -1 (unknown), except difficulty which defaults to 1.
    static {
        VALUES.defaultReturnValue(-1.0);
        DIFFICULTY.defaultReturnValue(1.0);
        FOUND.defaultReturnValue(-1.0);
        FOUND_RAW.defaultReturnValue(-1.0);
    }

    public static double value(Item item) {
        // Unknown items stay at -1; only values above MAX_PUBLIC_VALUE are clamped.
        double v = VALUES.getDouble(item);
        return v > MAX_PUBLIC_VALUE ? MAX_PUBLIC_VALUE : v;
    }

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

    private static long rawCents(Item item, double market) {
        // Returns -1 for air, excluded items and items with no positive value; any priced item
        // costs at least 1 cent.
        if (item == Items.AIR || EXCLUDED.contains(item)) return -1;
        // Prices read the stored value directly, not the MAX_PUBLIC_VALUE clamp that value()
        // applies.
        double v = VALUES.getDouble(item);
        if (v <= 0) return -1;
        return Math.max(1, Money.toCentsCeil(v * net.torletra.config.TorleTraConfig.SHOP_MARKUP.get() * market));
    }

    public static long buyPrice(Item item) {
        long cents = listedPrice(item);
        if (cents <= 0) return -1;
        // The discount is applied after the minimum floor, so it is floored again. For example,
        // 1000 cents at 0.2 off gives 800.
        if (isDeal(item)) {
            cents = Math.max(minimumCents(),
                    (long) Math.ceil(cents * (1.0 - net.torletra.config.TorleTraConfig.DEALS_DISCOUNT.get())));
        }
        return cents;
    }

    /**
     * At least 1 cent even if the configured minimum is zero or negative.
     */
    private static long minimumCents() {
        return Math.max(1L, net.torletra.config.TorleTraConfig.cents(
                net.torletra.config.TorleTraConfig.MIN_SHOP_PRICE));
    }

    public static long listedPrice(Item item) {
        long cents = rawBuyCents(item);
        if (cents <= 0) return -1;
        if (ESTIMATED.contains(item) && !net.torletra.config.TorleTraConfig.SELL_ESTIMATED_ITEMS.get()) {
            return -1;
        }
        // Loot bags have a fixed ceiling of 10_000_000_000 cents instead of the configured
        // maximum.
        long ceiling = item instanceof net.torletra.item.LootBagItem
                ? 10_000_000_000L
                : net.torletra.config.TorleTraConfig.cents(
                net.torletra.config.TorleTraConfig.MAX_ITEM_PRICE);
        // A price over the ceiling means the item is not listed at all, rather than clamped.
        if (cents > ceiling) return -1;

        return Math.max(minimumCents(), cents);
    }

    public static long bookBuyPrice(String variant) {
        Double v = books.get(variant);
        if (v == null || v <= 0) return -1;
        // Book prices get no market factor and are clamped to 100_000_000 cents before the ceiling
        // test.
        long cents = Math.min(100_000_000L,
                Money.toCentsCeil(v * net.torletra.config.TorleTraConfig.SHOP_MARKUP.get()));
        if (cents > net.torletra.config.TorleTraConfig.cents(
                net.torletra.config.TorleTraConfig.MAX_ITEM_PRICE)) return -1;
        return Math.max(minimumCents(), cents);
    }

    public static long bookSellPrice(net.minecraft.world.item.ItemStack stack) {
        if (!net.torletra.config.TorleTraConfig.SELLING_ENABLED.get()) return -1;
        double v = EnchantedBooks.value(stack);
        if (v <= 0) return -1;
        // Selling a book uses the plain sell ratio and no ceiling test, unlike item sales.
        long listed = Math.max(minimumCents(), Math.min(100_000_000L,
                Money.toCentsCeil(v * net.torletra.config.TorleTraConfig.SHOP_MARKUP.get())));
        return sellCents(listed, net.torletra.config.TorleTraConfig.SELL_RATIO.get());
    }

    public static List<String> bookVariants() {
        return List.copyOf(books.keySet());
    }

    private record Remainder(Item item, boolean selfWear, int maxDamage) {
    }

    /**
     * Synchronized because the cached day and set are read and replaced together.
     */
    public static synchronized Set<Item> todaysDeals() {
        long today = PlayerEconomy.today();
        if (today == dealsDay) return deals;
        List<Item> candidates = new ArrayList<>();
        for (Item item : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
            long p = listedPrice(item);
            // Only listed prices from 500 to 500_000 cents are eligible, and variant items are
            // skipped.
            if (p >= 500 && p <= 500_000 && !Variants.isVariantItem(item)) {
                candidates.add(item);
            }
        }

        // The list is sorted by registry id before the seeded shuffle, so the same day always
        // gives the same picks whatever order the registry iterates in.
        candidates.sort(Comparator.comparing(
                i -> net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(i).toString()));
        java.util.Collections.shuffle(candidates,
                new Random(today * 0x9E3779B97F4A7C15L + 0x5DEECE66DL));
        deals = Set.copyOf(candidates.subList(0,
                Math.min(net.torletra.config.TorleTraConfig.DEALS_PER_DAY.get(), candidates.size())));
        dealsDay = today;
        return deals;
    }

    public static synchronized Set<Item> todaysWanted() {
        long today = PlayerEconomy.today();
        if (today == wantedDay) return wanted;
        List<Item> candidates = new ArrayList<>();
        // Today's deals are worked out first and left out, so an item is never both a deal and
        // wanted on one day.
        Set<Item> deal = todaysDeals();
        for (Item item : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
            long p = listedPrice(item);
            SellTier t = tier(item);
            // Capped, rare, very rare and estimated items are kept off the wanted list so its
            // bonus doesn't apply to them.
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

    public static boolean isWanted(Item item) {
        // As with deals, the daily wanted list is built only when the count is positive.
        return net.torletra.config.TorleTraConfig.WANTED_PER_DAY.get() > 0
                && todaysWanted().contains(item);
    }

    public static boolean isDeal(Item item) {
        // The count is checked first so that when deals are turned off the daily list is never
        // built.
        return net.torletra.config.TorleTraConfig.DEALS_PER_DAY.get() > 0
                && todaysDeals().contains(item);
    }

    public static long sellPrice(Item item) {
        if (!net.torletra.config.TorleTraConfig.SELLING_ENABLED.get()) return -1;

        if (net.minecraft.core.registries.BuiltInRegistries.ITEM.wrapAsHolder(item)
                .is(net.torletra.registry.ModTags.CANNOT_SELL)) return -1;
        if (ESTIMATED.contains(item) && !net.torletra.config.TorleTraConfig.BUY_BACK_ESTIMATED.get()) {
            return -1;
        }
        long listed = rawCents(item, PriceDynamics.factor(item));
        if (listed <= 0) return -1;

        // The ceiling test uses a market factor of 1.0, so price swings can't flip whether an
        // estimated item is refused.
        boolean overCeiling = rawCents(item, 1.0)
                > net.torletra.config.TorleTraConfig.cents(
                net.torletra.config.TorleTraConfig.MAX_ITEM_PRICE);
        if (overCeiling && ESTIMATED.contains(item)) return -1;
        listed = Math.max(minimumCents(), listed);
        double bonus = isWanted(item)
                ? net.torletra.config.TorleTraConfig.WANTED_BONUS.get() : 1.0;

        // The share is capped at the very-rare ratio, so the wanted bonus and the stacked factors
        // can never lift an item above the top tier, which itself stays under the cheapest
        // discounted buy price.
        return sellCents(listed, Math.min(SellTier.VERY_RARE.ratio(),
                sellRatio(item) * sellFactor(item) * bonus));
    }

    public static int sellNote(Item item) {
        // The capped note shows only when the cap actually lowers the factor; 0.999 allows for
        // rounding.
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

    public enum SellTier {

        VERY_RARE, RARE, NORMAL, FARMABLE, ENDLESS;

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
         * The top sell ratio is 90% of the price left after the largest discount on offer, so a
         * bought item can't be sold back at a profit. With a bulk entry of 150 (0.15) and a deal
         * discount of 0.25 the cap is 0.9 * 0.75 = 0.675.
         */
        private static double safeTop() {
            // The second element of each bulk tier is read as thousandths; with no tiers the bulk
            // part is 0.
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
     * This clears every sell factor, so any capSell calls must come after the tiers are set or
     * they are lost.
     */
    static void setTiers(Map<Item, SellTier> tiers) {
        sellFactors.clear();
        TIERS.clear();
        TIERS.putAll(tiers);

        FARM_PROOF.clear();
        // FARMABLE and ENDLESS items are the ones reported by farmProof.
        tiers.forEach((item, t) -> {
            if (t == SellTier.FARMABLE || t == SellTier.ENDLESS) FARM_PROOF.add(item);
        });
    }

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
     * Returns -1 for a non-positive price, otherwise a value from 1 to 100_000_000 cents. For
     * example, 250 listed at share 0.4 gives 100.
     */
    static long sellCents(double listedCents, double share) {
        if (listedCents <= 0) return -1;
        return Math.max(1, Math.min(100_000_000L, Math.round(listedCents * share)));
    }

    static void capSell(Item item, double factor, String why) {
        // Repeated caps keep the lowest factor, and a negative factor is raised to 0. Even at 0
        // the item still sells for 1 cent, because sellCents never goes below 1.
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

    public static String listingOf(net.minecraft.world.item.ItemStack stack) {
        String book = EnchantedBooks.variantOf(stack);
        // A book variant name wins; variant keys get an '@' prefix to keep them apart; an empty
        // string means a plain item.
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

    public static long kindBuyPrice(Item item, String key) {
        long cents = kindCents(item, key, PriceDynamics.factor(item));
        if (cents <= 0 || cents > net.torletra.config.TorleTraConfig.cents(
                net.torletra.config.TorleTraConfig.MAX_ITEM_PRICE)) return -1;
        // The minimum is split across the count a variant makes. With a 100-cent minimum and 4
        // made, the floor is 25 cents, though never under 1.
        return Math.max(Math.max(1L, minimumCents() / Math.max(1, Variants.makes(item, key))), cents);
    }

    public static long kindSellPrice(Item item, String key) {
        if (!net.torletra.config.TorleTraConfig.SELLING_ENABLED.get()) return -1;
        if (net.minecraft.core.registries.BuiltInRegistries.ITEM.wrapAsHolder(item)
                .is(net.torletra.registry.ModTags.CANNOT_SELL)) return -1;
        long listed = kindBuyPrice(item, key);
        // When the buy price is 1 cent, the 1-cent floor in sellCents would let the sell price
        // match it; the min keeps it from going higher.
        if (listed <= 0) return -1;        long sell = sellCents(listed, sellRatio(item));
        return listed <= 1 ? Math.min(sell, listed) : sell;
    }

}
