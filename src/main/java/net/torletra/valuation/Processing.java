package net.torletra.valuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;

// Ore processing chains, found from the common "c:" tags (ores, raw
// materials, ingots, gems, nuggets) and the pack's own recipes: for each
// material, the best amount of ingot or gem one raw unit can be turned into
// through up to four recipe steps.

final class Processing {
    private Processing() {}

    /**
     * One material's best processing. {@code inputs} maps each raw item or
     * ore block to how many raw units it counts as; {@code yield} is the
     * product amount per raw unit.
     */
    record Chain(Map<Item, Double> inputs, double yield, String material, String how) {}

    private static final Map<Item, Chain> CHAINS = new LinkedHashMap<>();

    static Map<Item, Chain> chains() {
        return Collections.unmodifiableMap(CHAINS);
    }

    static Set<Item> products() {
        return CHAINS.keySet();
    }

    static Set<Item> inputsOf(Item product) {
        Chain c = CHAINS.get(product);
        return c == null ? Set.of() : c.inputs().keySet();
    }

    static boolean has(Item item) {
        // A weight of zero or below turns processing off even when a chain exists.
        return CHAINS.containsKey(item) && TorleTraConfig.PROCESSING_WEIGHT.get() > 0.0;
    }

    /**
     * Price a processed product should have: the cheapest raw unit divided by
     * the yield raised to the configured weight; -1 when there is no chain,
     * the weight is off or no input has a value.
     */
    static double target(Item item) {
        Chain c = CHAINS.get(item);
        double w = TorleTraConfig.PROCESSING_WEIGHT.get();
        if (c == null || w <= 0.0) return -1.0;
        double raw = Double.MAX_VALUE;
        for (Map.Entry<Item, Double> in : c.inputs().entrySet()) {
            double v = ItemValuation.value(in.getKey());
            if (v > 0.0) raw = Math.min(raw, v / in.getValue());
        }
        // If the cheapest raw unit is worth 10 and the yield is 2, weight 1 gives 5 and weight 0.5
        // gives about 7.07. Inputs without a positive value are skipped.
        return raw == Double.MAX_VALUE ? -1.0 : raw / Math.pow(c.yield(), w);
    }

    static String note(Item item) {
        Chain c = CHAINS.get(item);
        return c == null ? ""
                : String.format(Locale.ROOT, " (best ore processing in the pack: %.2f per raw %s, %s)",
                c.yield(), c.material(), c.how());
    }

    private static boolean isOreBlock(Item item) {
        return item instanceof BlockItem bi && Worldgen.isOre(bi.getBlock());
    }

    static void scan() {
        CHAINS.clear();

        // Recipes indexed by every item present in all of their slots.
        Map<Item, List<ItemValuation.RecipeShape>> byInput = new LinkedHashMap<>();
        List<Map.Entry<Item, List<ItemValuation.RecipeShape>>> outputs =
                new ArrayList<>(ItemValuation.allRecipes().entrySet());
        // Sorting by registry id makes the index order, and so which route wins a tie, independent
        // of the order allRecipes() returns.
        outputs.sort(Comparator.comparing(en -> BuiltInRegistries.ITEM.getKey(en.getKey()).toString()));
        for (List<ItemValuation.RecipeShape> list : outputs.stream().map(Map.Entry::getValue).toList()) {
            for (ItemValuation.RecipeShape r : list) {
                if (r.kind() == ItemValuation.Kind.TRADE || r.slots().length == 0 || r.slots().length > 64) continue;
                // Only items that fit every slot count as the recipe's input, so recipes that mix
                // different ingredients are never followed.
                Set<Item> common = new LinkedHashSet<>(List.of(r.slots()[0]));
                for (Item[] slot : r.slots()) common.retainAll(List.of(slot));
                for (Item in : common) {
                    // A recipe is not indexed under its own output, so an item cannot feed itself.
                    if (in != r.output()) byInput.computeIfAbsent(in, k -> new ArrayList<>()).add(r);
                }
            }
        }

        // Materials by name from c:ores/x, c:raw_materials/x, c:ingots/x, c:gems/x, c:nuggets/x.
        Map<String, Set<Item>> raw = new LinkedHashMap<>();
        Map<String, Set<Item>> products = new LinkedHashMap<>();
        Map<String, Set<Item>> nuggets = new LinkedHashMap<>();
        for (TagKey<Item> tag : BuiltInRegistries.ITEM.getTagNames()
                .sorted(Comparator.comparing(t -> t.location().toString())).toList()) {
            ResourceLocation id = tag.location();
            if (!id.getNamespace().equals("c")) continue;
            String[] p = id.getPath().split("/");
            // Only paths of exactly two parts, such as c:ores/iron, are used. The second part is
            // the material name that joins ores, raw items and products.
            if (p.length != 2) continue;
            Map<String, Set<Item>> into = switch (p[0]) {
                case "ores", "raw_materials" -> raw;
                case "ingots", "gems" -> products;
                case "nuggets" -> nuggets;
                default -> null;
            };
            if (into == null) continue;
            BuiltInRegistries.ITEM.getTag(tag).ifPresent(set -> {
                List<Item> members = new ArrayList<>();
                for (Holder<Item> h : set) members.add(h.value());
                members.sort(Comparator.comparing(i -> BuiltInRegistries.ITEM.getKey(i).toString()));
                for (Item m : members) into.computeIfAbsent(p[1], k -> new LinkedHashSet<>()).add(m);
            });
        }

        for (Map.Entry<String, Set<Item>> e : raw.entrySet()) {
            Set<Item> outs = products.get(e.getKey());
            // A material with no ingot or gem tag of the same name has nothing to price.
            if (outs == null || outs.isEmpty()) continue;

            // Raw units per input: raw items count as one, ore blocks as their best mined drop.
            Map<Item, Double> units = new LinkedHashMap<>();
            Set<Item> rawItems = new LinkedHashSet<>();
            for (Item in : e.getValue()) {
                if (!isOreBlock(in)) rawItems.add(in);
            }
            for (Item in : e.getValue()) {
                if (!isOreBlock(in)) {
                    units.put(in, 1.0);
                    continue;
                }
                // An ore block counts as its best mined yield of this material's raw items or
                // products. A block with no such drop is left out.
                double drop = 0.0;
                Set<Item> dropped = new LinkedHashSet<>(rawItems);
                dropped.addAll(outs);
                for (Item d : dropped) {
                    for (Acquisition.Route r : ItemValuation.routesFor(d)) {
                        if (r.kind() == Acquisition.Kind.MINED && r.sourceItem() == in) {
                            drop = Math.max(drop, r.yield());
                        }
                    }
                }
                // Nuggets count as a ninth of a unit.
                for (Item n : nuggets.getOrDefault(e.getKey(), Set.of())) {
                    for (Acquisition.Route r : ItemValuation.routesFor(n)) {
                        if (r.kind() == Acquisition.Kind.MINED && r.sourceItem() == in) {
                            // A block that drops 9 nuggets counts as one raw unit.
                            drop = Math.max(drop, r.yield() / 9.0);
                        }
                    }
                }
                if (drop > 0.0) units.put(in, drop);
            }
            if (units.isEmpty()) continue;

            // Follow recipes from the inputs for up to four steps, keeping the best amount per raw unit.
            Map<Item, Double> amount = new LinkedHashMap<>();
            Map<Item, String> how = new LinkedHashMap<>();
            // Amounts are counted per raw unit: an ore block worth 2 raw units starts at 0.5
            // blocks.
            units.forEach((in, u) -> amount.put(in, 1.0 / u));
            Set<Item> frontier = new LinkedHashSet<>(units.keySet());
            // Only items whose amount improved are expanded in the next step.
            for (int step = 0; step < 4 && !frontier.isEmpty(); step++) {
                Set<Item> next = new LinkedHashSet<>();
                for (Item f : frontier) {
                    double have = amount.getOrDefault(f, 0.0);
                    for (ItemValuation.RecipeShape r : byInput.getOrDefault(f, List.of())) {
                        // Output per item consumed, since the input fills every slot: a recipe
                        // that uses the item in 2 slots and makes 4 gives 2 per item.
                        double per = r.count() / r.slots().length;
                        if (per <= 0.0 || per > 10.0) continue;
                        double got = have * per;
                        // A new amount must beat the old one by more than 0.1%, so ties and
                        // rounding noise neither rewrite the route text nor put an output back on
                        // the frontier.
                        if (got > amount.getOrDefault(r.output(), 0.0) * 1.001) {
                            amount.put(r.output(), got);
                            how.put(r.output(), (how.containsKey(f) ? how.get(f) + " \u2192 " : "") + r.id());
                            next.add(r.output());
                        }
                    }
                }
                frontier = next;
            }

            double y = 0.0;
            Item bestOut = null;
            for (Item o : outs) {
                double a = amount.getOrDefault(o, 0.0);
                if (a > y) {
                    y = a;
                    bestOut = o;
                }
            }
            // Only processing that beats plain smelting counts, capped at 8 per raw unit.
            if (y > 1.05 && bestOut != null) {
                y = Math.min(8.0, y);
                Chain c = new Chain(Map.copyOf(units), y, e.getKey(), how.getOrDefault(bestOut, "?"));
                // Every product of the material shares the same chain.
                for (Item o : outs) CHAINS.put(o, c);
            }
        }

        // Keyed by material so each one is logged once, since all its products hold the same
        // chain.
        Map<String, Double> shown = new LinkedHashMap<>();
        CHAINS.values().forEach(c -> shown.put(c.material(), c.yield()));
        if (!shown.isEmpty()) {
            TorleTra.LOGGER.info("Quest Bridge: ore processing yields in this pack: {}", shown);
        }
    }
}
