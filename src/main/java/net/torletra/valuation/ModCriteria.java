package net.torletra.valuation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;

/**
 * Every item is reduced to a bag of simple features read straight from the game: its class (from
 * {@link ItemClass}), its mod, the item tags it has, the words of its id, a few stack and stat
 * traits and which data components its default stack carries (food, glint, fire resistance) - all
 * read through vanilla data components and tags, never through any individual mod's API.
 *
 * One linear model with a weight per feature is fit to the log of the grounded prices by
 * backfitting with shrinkage.
 */
final class ModCriteria {

    private ModCriteria() {}

    /** Feature -> additive weight on the log price. */
    private static final Map<String, Double> WEIGHTS = new HashMap<>();

    /** How many training rows carry each feature. */
    private static final Map<String, Integer> SUPPORT = new HashMap<>();

    /** Memoised features per item; cleared on each training run and when the extra features change. */
    private static final Map<Item, List<String>> FEATURES = new HashMap<>();
    private static double bias;
    private static boolean trained;
    /** Optional extra features (per item) pushed by companion mods - see {@link #setExtra}. */
    private static Map<Item, List<String>> EXTRA = Map.of();

    /**
     * Hook for optional companion mods: supplies extra per-item features and resets the feature
     * cache so they are picked up.
     */
    static void setExtra(Map<Item, List<String>> criteriaFeatures) {
        EXTRA = criteriaFeatures;
        // Weights are not refit here, so until the next training run predictions combine the old
        // weights with the new feature sets.
        FEATURES.clear();
    }

    /**
     * The cache is keyed by item alone. Whatever class and stats the first call passes decide the
     * features every later call gets, until the cache is cleared. If reading the game throws
     * midway, the features gathered so far plus the extra ones are cached as the full set.
     */
    static List<String> features(Item item, ItemClass cls, ItemClass.Stats s) {
        List<String> cached = FEATURES.get(item);
        if (cached != null) return cached;
        Set<String> out = new HashSet<>();
        try {
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
            String ns = key.getNamespace();
            Holder<Item> h = BuiltInRegistries.ITEM.wrapAsHolder(item);
            ItemStack stack = new ItemStack(item);

            out.add("class:" + cls.id());
            out.add("mod:" + ns);
            out.add("modclass:" + ns + ":" + cls.id());
            h.tags().forEach(t -> out.add("tag:" + t.location())); // item tags, e.g. #c:gems
            // Ids split on underscores and slashes, so "iron_sword" gives word:iron and
            // word:sword. Empty pieces from doubled or leading separators are skipped.
            for (String w : key.getPath().split("[_/]")) {
                if (!w.isEmpty()) {
                    out.add("word:" + w);
                    out.add("modword:" + ns + ":" + w); // a word AS it is used in THIS mod
                }
            }
            out.add("type:" + item.getClass().getName());

            if (item instanceof BlockItem bi) {
                out.add("block:" + bi.getBlock().getClass().getName());
                bi.getBlock().builtInRegistryHolder().tags()
                        .forEach(t -> out.add("btag:" + t.location())); // beacon/logs/mineable/...
                float hard = Criteria.hardness(bi.getBlock().defaultBlockState());
                // Negative hardness becomes its own token. Other hardness is capped at 60 and
                // truncated, so 3.5 gives "hard:3".
                out.add("hard:" + (hard < 0 ? "unbreakable" : String.valueOf((int) Math.min(60, hard))));
                // light emission of the default state, in coarse steps of four
                try {
                    int light = bi.getBlock().defaultBlockState().getLightEmission();
                    // Emission 15 falls in step 3, and 1 to 3 fall in step 0. Zero emission adds
                    // nothing.
                    if (light > 0) out.add("light:" + (light / 4));
                } catch (Throwable ignored) {}
            }

            // every data component present on the item's default stack
            for (TypedDataComponent<?> comp : stack.getComponents()) {
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(comp.type());
                if (id != null) out.add("comp:" + id);
            }
            out.add("stack:" + stack.getMaxStackSize());
            out.add("rarity:" + stack.getRarity().name().toLowerCase(Locale.ROOT));
            // Durability is bucketed in powers of two: 1561 gives a log2 of about 10.6, truncated
            // to "dur:10".
            if (s.durability() > 0) out.add("dur:" + (int) (Math.log(s.durability()) / Math.log(2)));
            if (s.attackDamage() > 0) out.add("dmg:" + (int) Math.round(s.attackDamage()));
            if (s.armor() > 0) out.add("armor:" + (int) Math.round(s.armor()));
            if (s.toughness() > 0) out.add("tough:" + (int) Math.round(s.toughness()));
            if (s.miningTier() > 0) out.add("tier:" + s.miningTier());
            // Counts above five share one token.
            if (s.otherModifiers() > 0) out.add("effects:" + Math.min(5, s.otherModifiers()));

            // food nutrition and flags
            FoodProperties food = stack.get(DataComponents.FOOD);
            if (food != null) out.add("food:" + food.nutrition());
            if (stack.has(DataComponents.FIRE_RESISTANT)) out.add("fireproof");
            if (stack.hasFoil()) out.add("glint");
        } catch (Throwable ignored) {
        }
        // extra features supplied by companion mods
        out.addAll(EXTRA.getOrDefault(item, List.of()));
        List<String> list = new ArrayList<>(out);
        FEATURES.put(item, list);
        return list;
    }

    /** Fit by iterative backfitting (cyclic coordinate descent with L2 shrinkage) until stable. */
    static void learn(Map<Item, Double> grounded, Map<Item, ItemClass> classes, Map<Item, ItemClass.Stats> stats,
                      Set<Item> taught) {
        WEIGHTS.clear();
        SUPPORT.clear();
        FEATURES.clear();
        trained = false;
        // Below 50 grounded items nothing is fit. With the maps cleared and trained false, predict
        // returns -1 and strongest an empty list.
        if (grounded.size() < 50) return;

        double lambda = TorleTraConfig.LEARNING_SHRINK.get();
        List<Item> train = new ArrayList<>();
        // sorted by registry id so the training order does not depend on map iteration order
        List<Item> sorted = new ArrayList<>(grounded.keySet());
        sorted.sort(Comparator.comparing(it -> BuiltInRegistries.ITEM.getKey(it).toString()));
        for (Item it : sorted) {
            // taught items count five times in the fit
            int copies = taught.contains(it) ? 5 : 1;
            // Each copy is a separate row, so a taught item's features gain five rows of support
            // and five times the pull on their weights.
            for (int k = 0; k < copies; k++) train.add(it);
        }
        double[] y = new double[train.size()];
        double[] pred = new double[train.size()];
        Map<String, List<Integer>> byFeat = new HashMap<>();
        double mean = 0;
        for (int i = 0; i < train.size(); i++) {
            Item it = train.get(i);
            // Prices are floored at 1e-6 before the log, so a zero or negative price gives about
            // -13.8 instead of -infinity or NaN.
            y[i] = Math.log(Math.max(1e-6, grounded.get(it)));
            mean += y[i];
            for (String f : features(it, classes.getOrDefault(it, ItemClass.MISC),
                    stats.getOrDefault(it, ItemClass.Stats.NONE))) {
                byFeat.computeIfAbsent(f, k -> new ArrayList<>()).add(i);
            }
        }
        mean /= train.size();
        // The bias stays at the mean log price; every weight is fit to the residual around it.
        bias = mean;
        Arrays.fill(pred, mean);
        byFeat.forEach((f, idx) -> SUPPORT.put(f, idx.size()));

        for (int pass = 0; pass < 30; pass++) {
            net.torletra.valuation.ItemValuation.keepAlive(); // no watchdog kill mid-training
            double change = 0;
            for (Map.Entry<String, List<Integer>> e : byFeat.entrySet()) {
                List<Integer> idx = e.getValue();
                double old = WEIGHTS.getOrDefault(e.getKey(), 0.0);
                double r = 0;
                // This is the partial residual: adding the feature's own old weight back removes
                // its current contribution from pred.
                for (int i : idx) r += y[i] - pred[i] + old;
                // This is a ridge step: the shrinkage lambda is added to the row count, so rarely
                // seen features stay near zero. With 4 rows, a partial residual sum of 2 and
                // lambda 1, w = 2 / 5 = 0.4.
                double w = r / (idx.size() + lambda);
                if (w != old) {
                    // pred is patched only on this feature's rows, so for every row it stays equal
                    // to the bias plus the current weights.
                    for (int i : idx) pred[i] += w - old;
                    WEIGHTS.put(e.getKey(), w);
                    change += Math.abs(w - old) * idx.size();
                }
            }
            // Fitting stops once the weight movement, weighted by rows, averages under 1e-4 per
            // row; otherwise it stops after 30 passes.
            if (change < 1e-4 * train.size()) break;
        }
        trained = true;
        TorleTra.LOGGER.info(
                "Quest Bridge: learned {} criteria (shared and per mod) from {} priced items",
                WEIGHTS.size(), train.size());
    }

    /** Number of the item's specific features seen at least twice in training. */
    static int support(Item item, ItemClass cls, ItemClass.Stats s) {
        int n = 0;
        for (String f : features(item, cls, s)) {
            // class, mod, stack and rarity tokens are too broad to count as evidence
            if (f.startsWith("class:") || f.startsWith("mod:") || f.startsWith("stack:")
                    || f.startsWith("rarity:")) continue;
            // The threshold counts rows, so a feature seen only on one taught item still passes
            // with its five copies.
            if (SUPPORT.getOrDefault(f, 0) >= 2) n++;
        }
        return n;
    }

    /** Predicted price in dollars, or -1 while untrained. */
    static double predict(Item item, ItemClass cls, ItemClass.Stats s) {
        if (!trained) return -1.0;
        double v = bias;
        for (String f : features(item, cls, s)) {
            v += WEIGHTS.getOrDefault(f, 0.0);
        }
        // The log price is clamped to [-12, 14], so exp stays between about 6.1e-6 and 1.2e6 and
        // never overflows.
        return Math.exp(Math.max(-12, Math.min(14, v)));
    }

    /** The item's most strongly weighted features, each with its price factor. */
    static List<String> strongest(Item item, ItemClass cls, ItemClass.Stats s, int n) {
        if (!trained) return List.of();
        List<Map.Entry<String, Double>> list = new ArrayList<>();
        for (String f : features(item, cls, s)) {
            double w = WEIGHTS.getOrDefault(f, 0.0);
            // Weights within 0.05 of zero, a factor between about 0.95 and 1.05, are left out.
            if (Math.abs(w) > 0.05) list.add(Map.entry(f, w));
        }
        list.sort((a, b) -> Double.compare(Math.abs(b.getValue()), Math.abs(a.getValue())));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < Math.min(n, list.size()); i++) {
            Map.Entry<String, Double> e = list.get(i);
            // The factor is exp of the weight, so 0.693 prints as x2.00.
            out.add(e.getKey() + String.format(Locale.ROOT, " x%.2f", Math.exp(e.getValue())));
        }
        return out;
    }

    /** Debug view: the learned weights, the bias and the injected companion-mod features. */
    static List<String> debugDump() {
        List<String> list = new ArrayList<>();
        // TreeMap sorts by feature name, so the dump reads the same each time.
        new TreeMap<>(WEIGHTS).forEach((k, v) -> list.add("w " + k + " " + v));
        list.add("bias " + bias);
        if (EXTRA != null) {
            List<String> extra = new ArrayList<>();
            EXTRA.forEach((item, f) -> extra.add("x " + BuiltInRegistries.ITEM.getKey(item)
                    + " " + new TreeSet<>(f)));
            Collections.sort(extra);
            list.addAll(extra);
        }
        return list;
    }
}
