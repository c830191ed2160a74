package net.torletra.valuation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/**
 * Prices for ungrounded items, learned from the pack's grounded prices.
 *
 * <p>For each item class we fit a curve of grounded price against the item's
 * defining stat (damage, armor, mining power, durability, food value), so an
 * item is priced like the grounded items whose stats it matches. Classes
 * without a usable curve fall back to grounded medians per mod and per class,
 * then to the class baseline.
 */
final class Significance {

    private Significance() {}

    /** ln(price) = a + b * X between grounded exemplars, clamped to [lo, hi]. */
    private record Curve(double a, double b, double lo, double hi) {
        double at(double x) {
            // The result is clamped between the cheapest grounded price of the class and twice the
            // dearest.
            return Math.max(lo, Math.min(hi, Math.exp(a + b * x)));
        }
    }

    private static final Map<ItemClass, Curve> CURVES = new EnumMap<>(ItemClass.class);
    /** Median grounded price per class: the class-level fallback tier. */
    private static final Map<ItemClass, Double> CLASS_MEDIAN = new EnumMap<>(ItemClass.class);
    /** Median per class+namespace: a mod has a price level of its own. */
    private static final Map<String, Double> MOD_CLASS_MEDIAN = new HashMap<>();

    /** The class's defining stat as one comparable number. */
    static double statX(ItemClass c, ItemClass.Stats s, Item item) {
        return switch (c) {
            // Damage is weighted by speed. The 0.25 floor keeps the root real when speed is below
            // -4. Example: damage 6 and speed -2.4 give 7 * sqrt(1.6) ≈ 8.85.
            case WEAPON -> s.attackDamage() <= 0 ? 0
                    : (1.0 + s.attackDamage()) * Math.sqrt(Math.max(0.25, 4.0 + s.attackSpeed()));
            // Example: armor 8, toughness 2 and knockback resistance 0.1 give 8 + 3 + 1 = 12.
            case ARMOR -> s.armor() + 1.5 * s.toughness() + 10.0 * s.knockbackResistance();
            // Durability alone gives 0 when tier and speed are both non-positive. Example: tier 3,
            // speed 8 and durability 1561 give 6 + 2.67 + 2.60 ≈ 11.27.
            case TOOL -> (s.miningTier() <= 0 && s.miningSpeed() <= 0) ? 0
                    : 2 * s.miningTier() + s.miningSpeed() / 3.0F + s.durability() / 600.0;
            case RANGED_WEAPON, SHIELD -> s.durability() / 100.0;
            case FOOD -> {
                FoodProperties f = new ItemStack(item).get(DataComponents.FOOD);
                yield f == null ? 0 : f.nutrition() + f.saturation() + 4 * f.effects().size();
            }
            default -> 0; // other classes have no defining stat
        };
    }

    static void learn(Map<Item, ItemClass> classes, Map<Item, ItemClass.Stats> stats, Map<Item, Double> grounded) {
        // All three tables are rebuilt from scratch on each call. Non-positive grounded prices are
        // ignored entirely.
        CURVES.clear();
        CLASS_MEDIAN.clear();
        MOD_CLASS_MEDIAN.clear();
        Map<ItemClass, List<double[]>> points = new EnumMap<>(ItemClass.class);
        Map<ItemClass, List<Double>> byClass = new EnumMap<>(ItemClass.class);
        Map<String, List<Double>> byMod = new HashMap<>();
        grounded.forEach((item, v) -> {
            if (v <= 0) return;
            ItemClass c = classes.getOrDefault(item, ItemClass.MISC);
            // All grounded prices inform the median tiers, even when their stat reads 0.
            byClass.computeIfAbsent(c, k -> new ArrayList<>()).add(v);
            // The key is the class name, "|", then the namespace, and fallback builds the same key
            // to look it up.
            byMod.computeIfAbsent(c.name() + "|" + BuiltInRegistries.ITEM.getKey(item).getNamespace(),
                    k -> new ArrayList<>()).add(v);
            double x = statX(c, stats.getOrDefault(item, ItemClass.Stats.NONE), item);
            // Each point holds {x, ln price, price}. Items whose stat reads 0 feed only the
            // medians.
            if (x > 0) points.computeIfAbsent(c, k -> new ArrayList<>()).add(new double[]{x, Math.log(v), v});
        });
        // Tiers need enough samples: five per class, three per mod and class.
        byClass.forEach((c, l) -> { if (l.size() >= 5) CLASS_MEDIAN.put(c, median(l)); });
        byMod.forEach((k, l) -> { if (l.size() >= 3) MOD_CLASS_MEDIAN.put(k, median(l)); });
        points.forEach((c, l) -> {
            if (l.size() < 4) return; // not enough to fit a curve honestly
            double mx = 0, my = 0;
            for (double[] p : l) { mx += p[0]; my += p[1]; }
            mx /= l.size();
            my /= l.size();
            double sxy = 0, sxx = 0, lo = Double.MAX_VALUE, hi = 0;
            for (double[] p : l) {
                sxy += (p[0] - mx) * (p[1] - my);
                sxx += (p[0] - mx) * (p[0] - mx);
                lo = Math.min(lo, p[2]);
                hi = Math.max(hi, p[2]);
            }
            // No spread or a non-positive correlation gives no usable curve;
            // such classes stay on the median tiers.
            if (sxx <= 0 || sxy <= 0) return;
            // This is the least-squares slope of ln(price) on x. Example: x of 1..4 with ln price
            // of 0..3 gives b = 1 and a = -1. At x = 5, exp(4) ≈ 54.6 is clamped to 2·e³ ≈ 40.2.
            double b = sxy / sxx;
            CURVES.put(c, new Curve(my - b * mx,
                    b, lo, hi * 2.0));
        });
    }

    private static double median(List<Double> l) {
        List<Double> s = new ArrayList<>(l);
        s.sort(null);
        // For an even count this takes the upper middle, so four prices yield the third smallest.
        return s.get(s.size() / 2);
    }

    /** A price for an item of {@code c} with the given stats, -1 if the class has no curve. */
    static double statPrice(Item item, ItemClass c, ItemClass.Stats s) {
        Curve curve = CURVES.get(c);
        if (curve == null) return -1;
        double x = statX(c, s, item);
        // A stat of 0 means the class's stat does not apply, and -1 sends the caller to the median
        // tiers.
        return x > 0 ? curve.at(x) : -1;
    }

    /** Standalone fallback for an ungrounded item: stats first, then the most
     * specific grounded medians: own mod, then the whole class, then the class
     * baseline; non-common items never go below the rarity estimate. */
    record Fallback(double price, String how) {}

    static Fallback fallback(Item item, ItemClass c, ItemClass.Stats s, double rarityEstimate) {
        double v = statPrice(item, c, s);
        // A stat price is returned as it is, with no rarity floor.
        if (v > 0) {
            return new Fallback(v, "compared by stats with every " + c.id() + " in the pack");
        }
        String ns = BuiltInRegistries.ITEM.getKey(item).getNamespace();
        Double own = MOD_CLASS_MEDIAN.get(c.name() + "|" + ns);
        Rarity rarity = Rarity.COMMON;
        // If the rarity can't be read, the item counts as common and no floor applies.
        try { rarity = new ItemStack(item).getRarity(); } catch (Throwable ignored) { }
        double floor = rarity == Rarity.COMMON ? 0 : rarityEstimate;
        if (own != null) return new Fallback(Math.max(own, floor), "typical " + c.id() + " of " + ns);
        Double all = CLASS_MEDIAN.get(c);
        if (all != null) return new Fallback(Math.max(all, floor), "typical " + c.id() + " in the pack");
        return new Fallback(Math.max(c.baseline, floor), "baseline for a " + c.id());
    }

    private static String fmt(double f) {
        return String.format(java.util.Locale.ROOT, "%.2f", f);
    }
}
