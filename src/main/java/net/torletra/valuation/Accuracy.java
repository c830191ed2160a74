package net.torletra.valuation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * Measures how well each way of pricing an item matches the known price of
 * items that were held out from it. This measures whether the checks can tell
 * when a price has gone wrong, not whether every final price is right.
 */
public final class Accuracy {

    private Accuracy() {}

    /** items with a known price */
    private static Map<Item, Double> grounded = Map.of();
    /** known-price items held out for measurement */
    private static Set<Item> hidden = Set.of();
    /** Prices predicted by the learned criteria, reported through {@link #learned}. */
    private static final Map<Item, Double> LEARNED = new HashMap<>();
    /** roughly 1 in 5 */
    private static final int HOLDOUT_MOD = 5;

    private static final Map<String, double[]> RESULTS = new LinkedHashMap<>(); // name, {count, within2x, within1.5x, median off factor}
    private static final List<String> BY_GROUP = new ArrayList<>();
    private static String summary = "not run";
    private static final Map<String, double[]> MODS = new HashMap<>();

    /** False only for a way with at least 30 measured items of which fewer
     * than 40% came within 2x. */
    static boolean trusted(String way) {
        double[] r = RESULTS.get(way);
        // A way with no results, or with fewer than 30 items, counts as trusted, so a small sample
        // never drops a way.
        return r == null || r[0] < 30 || r[1] >= 0.40;
    }

    /** True for a namespace with at least 10 measured items of which fewer
     * than 40% came within 2x. */
    static boolean weakMod(String namespace) {
        double[] r = MODS.get(namespace);
        // Unlike trusted, a namespace with no entry is not weak. Only the count and the within-2x
        // fraction are stored per namespace.
        return r != null && r[0] >= 10 && r[1] < 0.40;
    }

    static List<String> untrustedWays() {
        List<String> out = new ArrayList<>();
        RESULTS.keySet().forEach(k -> { if (!trusted(k)) out.add(k); });
        return out;
    }

    public static String summary() { return summary; }

    static boolean isHidden(Item item) { return hidden.contains(item); }

    /** Splits the known-price items into train/hidden and clears earlier results.
     * @return the held-out subset */
    static Set<Item> split(Map<Item, Double> all) {
        // The held-out set depends only on each registry id and String.hashCode, which is fixed,
        // so the same items are hidden on every run. The multiply may wrap around int, which
        // floorMod absorbs.
        grounded = Map.copyOf(all);
        // Math.floorMod, not %: hashCode() can be negative, and % would then
        // return a negative remainder
        Set<Item> h = new HashSet<>();
        for (Item item : all.keySet()) {
            if (Math.floorMod(BuiltInRegistries.ITEM.getKey(item).toString().hashCode() * 0x9E3779B1, HOLDOUT_MOD) == 0) {
                h.add(item);
            }
        }
        hidden = h;
        // Earlier results are cleared, so a report after a new split reads "not run" until measure
        // runs again.
        LEARNED.clear(); RESULTS.clear(); MODS.clear(); BY_GROUP.clear();
        summary = "not run";
        return h;
    }

    static void learned(Item item, double predicted) {
        // Non-positive predictions are dropped so that every ratio taken from LEARNED has a
        // logarithm.
        if (predicted > 0) LEARNED.put(item, predicted);
    }

    /** Run all checks against the hidden items. */
    static void measure() {
        if (hidden.isEmpty()) { return; }
        Set<Item> train = new HashSet<>(grounded.keySet());
        train.removeAll(hidden);
        // Time prices for hidden items must come from a fit that never saw those items.
        TimeCost.calibrate(train); // refit on the kept items only

        Map<TagKey<Item>, List<Double>> tagVals = new HashMap<>(); // tag -> sorted known prices (excluding holdout)
        Map<String, List<Double>> ways = new LinkedHashMap<>(); // way -> |log(way/actual)| per item
        Map<String, List<Double>> byClass = new HashMap<>();
        Map<String, List<Double>> byMod = new HashMap<>();

        for (Item item : hidden) {
            double actual = grounded.get(item);
            // A non-positive known price has no log ratio, so the item is skipped.
            if (actual <= 0) continue;
            List<Double> priced = new ArrayList<>(); // prices this item got from each way

            Double learned = LEARNED.get(item);
            if (learned != null) { add(ways, "learned criteria", learned / actual); priced.add(learned); }
            double tag = tagWithout(item, tagVals);
            if (tag > 0) { add(ways, "similar tags", tag / actual); priced.add(tag); }
            double time = TimeCost.price(item);
            if (time > 0) { add(ways, "time to get", time / actual); priced.add(time); }
            // Consensus draws on the learned, tag and time prices, and needs at least two of them.
            double cons = consensus(priced);
            if (cons > 0) add(ways, "checks agreeing (2+ ways within 2x)", cons / actual);

            // the item's verdict: the consensus if there is one, else the learned price
            double best = cons > 0 ? cons : (learned != null ? learned : -1);
            // Items with neither an agreeing pair nor a learned price are left out of the class
            // and namespace groups.
            if (best > 0) {
                double r = Math.abs(Math.log(best / actual));
                byClass.computeIfAbsent(ItemValuation.classOf(item).id(), k -> new ArrayList<>()).add(r);
                byMod.computeIfAbsent(BuiltInRegistries.ITEM.getKey(item).getNamespace(), k -> new ArrayList<>()).add(r);
            }
        }
        // This must come after the loop so every hidden item was priced with the train-only fit.
        TimeCost.calibrate(null);

        ways.forEach((k, v) -> RESULTS.put(k, stats(v)));
        group("class", byClass);
        group("mod", byMod);
        // per-namespace count and fraction within 2x
        byMod.forEach((k, v) -> { double[] st = stats(v); MODS.put(k, new double[]{st[0], st[1]}); });

        // Falls back to the learned row when no item reached a consensus. These key strings must
        // match the ones passed to add above.
        double[] headline = RESULTS.getOrDefault("checks agreeing (2+ ways within 2x)",
                RESULTS.get("learned criteria"));
        summary = headline == null ? "no hidden items could be priced another way"
                : String.format(Locale.ROOT,
                "%.0f%% of %d hidden prices worked out within 2x (%.0f%% within 1.5x) by the checks",
                headline[1] * 100, (int) headline[0], headline[2] * 100);
    }

    private static void add(Map<String, List<Double>> m, String k, double ratio) {
        if (ratio > 0 && Double.isFinite(ratio)) m.computeIfAbsent(k, x -> new ArrayList<>()).add(Math.abs(Math.log(ratio)));
    }

    /** {@code {n, frac within 2x, frac within 1.5x, typical off factor}} where the
     * off factor is exp of the median absolute log ratio (1.0 = exact). */
    private static double[] stats(List<Double> absLogs) {
        if (absLogs.isEmpty()) return new double[]{0, 0, 0, 1.0};
        List<Double> s = new ArrayList<>(absLogs);
        s.sort(null);
        // Example: absolute logs 0.1, 0.5, 0.8 and 1.2 give 2 of 4 within 2x (ln 2 ≈ 0.69), so
        // 0.5. One of 4 is within 1.5x, so 0.25. The off factor is exp(0.8) ≈ 2.23.
        double in2 = (double) s.stream().filter(x -> x <= Math.log(2)).count() / s.size();
        double in15 = (double) s.stream().filter(x -> x <= Math.log(1.5)).count() / s.size();
        // For even-sized lists this takes the upper middle value, at index size/2.
        return new double[]{s.size(), in2, in15, Math.exp(s.get(s.size() / 2))};
    }

    private static void group(String what, Map<String, List<Double>> m) {
        List<Map.Entry<String, double[]>> rows = new ArrayList<>();
        // Groups with fewer than 5 items are not reported. At most 8 rows follow per kind, and
        // class rows come before namespace rows.
        m.forEach((k, v) -> { if (v.size() >= 5) rows.add(Map.entry(k, stats(v))); });
        rows.sort((a, b) -> Double.compare(a.getValue()[1], b.getValue()[1])); // worst-agreeing first
        for (int i = 0; i < Math.min(8, rows.size()); i++) {
            double[] r = rows.get(i).getValue();
            BY_GROUP.add(String.format(Locale.ROOT, "weakest %s: %-28s %3.0f%% within 2x of %d (typically off x%.2f)",
                    what, rows.get(i).getKey(), r[1] * 100, (int) r[0], r[3]));
        }
    }

    /** geo-mean of the closest pair among {@code ways} if they agree within 2x, else -1 */
    static double consensus(List<Double> ways) {
        double bestGap = Double.MAX_VALUE, cons = -1;
        for (int a = 0; a < ways.size(); a++)
            for (int b = a + 1; b < ways.size(); b++) {
                // Example: for prices 10, 18 and 60 the closest pair is 10 and 18 (1.8x apart), so
                // the result is sqrt(180) ≈ 13.4. Fewer than two prices give -1.
                double gap = Math.abs(Math.log(ways.get(a) / ways.get(b)));
                if (gap < bestGap) { bestGap = gap; cons = Math.sqrt(ways.get(a) * ways.get(b)); }
            }
        return bestGap <= Math.log(2) ? cons : -1;
    }

    /** Median known price of the most specific qualifying tag of the item,
     * counting only items that are not hidden; -1 when there is none. */
    private static double tagWithout(Item item, Map<TagKey<Item>, List<Double>> cache) {
        Holder<Item> h = BuiltInRegistries.ITEM.wrapAsHolder(item);
        double best = -1;
        int bestSize = Integer.MAX_VALUE;
        for (TagKey<Item> tag : h.tags().toList()) {
            if (!ItemValuation.likeness(tag)) continue;
            int size = BuiltInRegistries.ITEM.getTag(tag).map(HolderSet::size).orElse(0);
            if (size < 3 || size > 300) continue; // too small or too broad to compare by
            // On equal size the tag seen first is kept.
            if (size >= bestSize) continue; // keep the most specific qualifying tag
            // The cache lives for one measure call, so each tag's list is built once and shared by
            // every hidden item in that tag. Hidden items, including the one being priced, never
            // appear in it.
            List<Double> vals = cache.computeIfAbsent(tag, t -> {
                List<Double> l = new ArrayList<>();
                BuiltInRegistries.ITEM.getTag(t).ifPresent(set -> {
                    for (Holder<Item> m : set) {
                        Double v = grounded.get(m.value());
                        if (v != null && !hidden.contains(m.value())) l.add(v);
                    }
                });
                l.sort(null);
                // a tag with known prices for under a third of its members is no source
                return l.size() * 3 >= size ? l : List.of();
            });
            // A tag of 3 to 6 items can pass coverage with only 1 or 2 prices; those tags are
            // still skipped here.
            if (vals.size() >= 3) { best = vals.get(vals.size() / 2); bestSize = size; }
        }
        return best;
    }

    /** Everything measured, as report lines. */
    static List<String> lines() {
        List<String> out = new ArrayList<>();
        out.add("Quest Bridge accuracy test: " + summary);
        out.add("");
        out.add("1 in 5 items priced for sure were hidden; each way tried to price them without them.");
        out.add(String.format(Locale.ROOT, "%-40s %8s %10s %10s %12s", "way", "items", "within 2x", "within 1.5x", "typical off"));
        RESULTS.forEach((k, r) -> out.add(String.format(Locale.ROOT, "%-40s %8d %9.0f%% %9.0f%% %11s",
                k, (int) r[0], r[1] * 100, r[2] * 100, String.format(Locale.ROOT, "x%.2f", r[3]))));
        if (!untrustedWays().isEmpty()) out.add("Left out of the checks in this pack (under 40% within 2x): " + untrustedWays());
        out.add("");
        out.addAll(BY_GROUP);
        out.add("");
        out.add("Hidden prices come from mining, farming, loot and recipes (before criteria bonuses), so this measures how well");
        out.add("the checks can tell when a price is wrong, not whether every final price is what you'd pick.");
        return out;
    }

}
