/*
 * Defines a fixed, immutable table of sixteen stock profiles and a lookup by key. Each profile
 * bundles its numeric parameters, a starting value and the item ids and tags it covers; get scans
 * ALL for the first profile whose key matches.
 */
package net.torletra.market;

import java.util.List;

/**
 * The modeled stocks. Each profile names the market archetype it is modeled
 * on, its price-process parameters and the item ids and tags it covers.
 */
public final class StockProfiles {
    /**
     * Only static members; the class is never instantiated.
     */
    private StockProfiles() {}

    /**
     * Entries in items starting with # are tags; the rest are plain item ids. In every shown
     * profile, crashMin is below crashMax and rallyMin is below rallyMax. reversion ranges from
     * 0.0 (several profiles) to 0.8 (blaze). startValue is a double because netherite starts at
     * 0.5, the only non-whole start.
     */
    public record Profile(String key, String modeledOn, double mu, double sigma, double nu,
                          double crashes, double crashMin, double crashMax,
                          double rallies, double rallyMin, double rallyMax,
                          double reversion, List<String> items, double startValue) {}

    /**
     * List.of gives an unmodifiable list that rejects null elements, and its order is the
     * iteration order get uses. All sixteen keys are distinct.
     */
    public static final List<Profile> ALL = List.of(
            new Profile("emerald", "broad_index", 0.100, 0.16, 5.0,
                    0.4, 0.08, 0.22, 0.3, 0.05, 0.10, 0.0,
                    List.of("minecraft:emerald", "#c:gems/emerald"), 6),
            new Profile("redstone", "tech", 0.130, 0.24, 4.5,
                    0.5, 0.10, 0.30, 0.5, 0.06, 0.15, 0.0,
                    List.of("minecraft:redstone", "#c:dusts/redstone",
                            "minecraft:repeater", "minecraft:comparator"), 30),
            new Profile("diamond", "luxury", 0.060, 0.30, 4.0,
                    0.6, 0.12, 0.35, 0.4, 0.08, 0.20, 0.0,
                    List.of("minecraft:diamond", "#c:gems/diamond"), 2),
            new Profile("gold", "gold", 0.050, 0.16, 5.0,
                    0.2, 0.06, 0.15, 0.4, 0.05, 0.12, 0.15,
                    List.of("minecraft:gold_ingot", "#c:ingots/gold"), 4),
            new Profile("silver", "silver", 0.040, 0.28, 4.0,
                    0.4, 0.10, 0.25, 0.5, 0.08, 0.25, 0.2,
                    List.of("#c:ingots/silver", "minecraft:iron_nugget"), 6),
            new Profile("iron", "steel", 0.050, 0.30, 4.5,
                    0.5, 0.12, 0.30, 0.4, 0.08, 0.18, 0.1,
                    List.of("minecraft:iron_ingot", "#c:ingots/iron", "#c:ingots/steel"), 6),
            new Profile("copper", "copper", 0.050, 0.25, 4.5,
                    0.4, 0.10, 0.25, 0.4, 0.06, 0.15, 0.2,
                    List.of("minecraft:copper_ingot", "#c:ingots/copper"), 10),
            new Profile("coal", "oil", 0.030, 0.36, 3.5,
                    0.7, 0.15, 0.45, 0.6, 0.10, 0.30, 0.5,
                    List.of("minecraft:coal", "#c:coal", "minecraft:charcoal"), 8),
            new Profile("blaze", "natural_gas", 0.000, 0.55, 3.0,
                    0.9, 0.20, 0.50, 0.9, 0.15, 0.50, 0.8,
                    List.of("minecraft:blaze_rod", "minecraft:blaze_powder"), 3),
            new Profile("wheat", "grain", 0.010, 0.26, 4.0,
                    0.4, 0.10, 0.25, 0.5, 0.08, 0.25, 0.6,
                    List.of("minecraft:wheat", "#c:crops", "minecraft:bread"), 40),
            new Profile("lumber", "lumber", 0.020, 0.35, 4.0,
                    0.5, 0.12, 0.30, 0.6, 0.10, 0.35, 0.5,
                    List.of("#minecraft:logs", "#minecraft:planks"), 8),
            new Profile("lapis", "pharma", 0.070, 0.18, 4.0,
                    0.4, 0.10, 0.25, 0.3, 0.10, 0.30, 0.0,
                    List.of("minecraft:lapis_lazuli", "minecraft:potion",
                            "minecraft:glistering_melon_slice"), 10),
            new Profile("quartz", "real_estate", 0.080, 0.19, 5.0,
                    0.3, 0.10, 0.30, 0.2, 0.05, 0.12, 0.0,
                    List.of("minecraft:quartz", "minecraft:quartz_block",
                            "minecraft:bricks", "#c:glass_blocks"), 8),
            new Profile("prismarine", "shipping", 0.030, 0.40, 3.5,
                    0.6, 0.15, 0.40, 0.6, 0.10, 0.35, 0.3,
                    List.of("minecraft:prismarine_shard", "minecraft:prismarine_crystals",
                            "#minecraft:boats"), 8),
            new Profile("ender", "small_caps", 0.090, 0.22, 4.5,
                    0.45, 0.10, 0.28, 0.4, 0.06, 0.15, 0.0,
                    List.of("minecraft:ender_pearl", "minecraft:ender_eye"), 4),
            new Profile("netherite", "crypto", 0.250, 0.75, 3.0,
                    1.2, 0.25, 0.55, 1.2, 0.20, 0.60, 0.0,
                    List.of("minecraft:netherite_ingot", "minecraft:netherite_scrap",
                            "minecraft:ancient_debris"), 0.5)
    );

    public static Profile get(String key) {
        // Linear scan; inside the enclosing class the record's key field can be read directly.
        // Because keys are unique, at most one profile matches.
        for (Profile p : ALL) if (p.key.equals(key)) return p;
        // Returned for an unknown key, and also for a null key, since String.equals(null) is
        // false.
        return null;
    }
}
