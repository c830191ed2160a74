package net.torletra.valuation;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;

/**
 * The price catalogue itself: a price for every item in the registry, with the
 * source and the reasons behind each price.
 */
public final class ItemValuation {

    /** Where an item's price came from. */
    public enum Source {
        FIXED,
        MINED,
        FARM,
        LOOT,
        RECIPE,
        TAG,
        FOOD,
        ESTIMATE
    }

    private static final Object2DoubleOpenHashMap<Item> VALUES = new Object2DoubleOpenHashMap<>();
    private static final Object2DoubleOpenHashMap<Item> FOUND = new Object2DoubleOpenHashMap<>();
    private static final Map<Item, Source> SOURCE = new HashMap<>();
    private static final Map<Item, ResourceLocation> RECIPE_USED = new HashMap<>();
    private static final Map<Item, String> WHY = new HashMap<>();
    private static final Set<Item> EXCLUDED = new HashSet<>();
    private static Map<Item, List<RecipeShape>> recipesByOutput = Map.of();

    /** Server used to read progression. */
    private static MinecraftServer SERVER_FOR_CHECKS;

    /** Each item's class and stats, as sorted by classify(). */
    private static final Map<Item, ItemClass> CLASSES;
    private static final Map<Item, ItemClass.Stats> STATS;
    private static final Map<Item, String> VALUE_WHY;
    private static final Object2DoubleOpenHashMap<Item> COST;
    private static final Map<Item, Score> SCORES;

    /** Items kept off the criteria curve. */
    private static final Set<Item> SPECIAL;

    /** Energy and time of a machine recipe, by recipe id, where known. */
    private static final Map<ResourceLocation, double[]> MACHINE_FACTS;

    enum Kind {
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
            // Smelting, blasting and smoking are all treated as one cooking kind.
            if (type == RecipeType.SMELTING || type == RecipeType.BLASTING || type == RecipeType.SMOKING) return COOKING;
            if (type == RecipeType.CAMPFIRE_COOKING) return CAMPFIRE;
            if (type == RecipeType.STONECUTTING) return CUTTING;
            if (type == RecipeType.SMITHING) return SMITHING;
            // Every other type, including mod types, counts as a machine. CONVERSION and TRADE are
            // never returned from here.
            return MACHINE;
        }
    }

    private static double groundedMedian(TagKey<Item> tag) {
        Optional<HolderSet.Named<Item>> set = BuiltInRegistries.ITEM.getTag(tag);
        // -1 means "no median", both for an unknown tag and for one too thin to trust.
        if (set.isEmpty()) return -1;
        List<Double> vals = new ArrayList<>();
        int members = 0;
        for (Holder<Item> h : set.get()) {
            members++;
            // Items with no recorded source get null here and are skipped like derived ones.
            Source s = SOURCE.get(h.value());
            // Only grounded prices feed the median, never derived ones.
            if (s != Source.FIXED && s != Source.MINED && s != Source.FARM
                    && s != Source.LOOT && s != Source.RECIPE) continue;
            vals.add(VALUES.getDouble(h.value()));
        }
        // At least three grounded prices, and at least a third of the tag grounded. A 10-member
        // tag needs 4: 3 × 3 = 9 is under 10 and fails, while 4 × 3 = 12 passes.
        if (vals.size() < 3 || vals.size() * 3 < members) return -1; // too thin to trust
        vals.sort(null);
        // Upper middle for an even count: with 4 values, index 2 is taken.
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
            // The learned price needs support of at least 2 and a positive prediction; otherwise
            // the class fallback is used. Balancing in applyCriteria asks for 3.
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
                // If the fallback also throws, the item is logged and gets no price here.
                net.torletra.TorleTra.LOGGER.warn(
                        "Quest Bridge: skipped pricing {}: {}", BuiltInRegistries.ITEM.getKey(item), t2.toString());
            }
        }
    }

    public static ItemClass classOf(Item item) {
        // Items classify() never saw read as MISC.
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
                // Trades are not recipes that consume an item.
                if (r.kind == Kind.TRADE) continue;
                // A set, so an item that fills several slots of one recipe counts once for it.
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
        // If progression cannot be read, this is only logged at debug level and features are still
        // built.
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
            // AIR gets neither stats nor a class.
            if (item == Items.AIR) continue;
            ItemClass.Stats st = ItemClass.stats(item);
            STATS.put(item, st);
            CLASSES.put(item, ItemClass.of(item, st));
        }
    }

    private static void learnFromGrounded() {
        Map<Item, Double> grounded = new HashMap<>();
        SOURCE.forEach((item, src) -> {
            // Special and excluded items never teach the price model.
            if ((src == Source.FIXED || src == Source.MINED || src == Source.FARM
                    || src == Source.LOOT || src == Source.RECIPE)
                    && !SPECIAL.contains(item) && !EXCLUDED.contains(item))
                grounded.put(item, VALUES.getDouble(item));
        });
        Significance.learn(CLASSES, STATS, grounded);
        if (TorleTraConfig.LEARNED_CRITERIA.get()) {
            try {
                // Extra features are installed before either learn call in this method.
                ModCriteria.setExtra(criteriaFeatures());
                Set<Item> taught = new HashSet<>();
                // Only FIXED prices count as taught.
                SOURCE.forEach((item, src) -> { if (src == Source.FIXED) taught.add(item); });
                if (TorleTraConfig.ACCURACY_TEST.get()) {
                    // Accuracy run: learn without the hidden items, record predictions for them,
                    // then relearn on everything below. The final model therefore always sees all
                    // grounded prices.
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

    private static int applyCriteria(Set<Item> fixed) {
        // g is kept above 1 so log(g) is never zero or negative in the point conversions below.
        double g = Math.max(1.0001, TorleTraConfig.POINT_VALUE.get());
        double maxUp = TorleTraConfig.MAX_BONUS_POINTS.get();
        double maxDown = TorleTraConfig.MAX_PENALTY_POINTS.get();
        Map<String, Double> overrides = criterionOverrides();

        Map<Item, Integer> depthMemo = new HashMap<>();
        List<Item> order = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || fixed.contains(item) || EXCLUDED.contains(item)) continue;
            if (SPECIAL.contains(item)) continue;
            // A zero price cannot be moved by a multiplier, and log(stat / cost) needs a positive
            // cost.
            if (VALUES.getDouble(item) <= 0) continue; // nothing to move
            // Called for its side effect of filling depthMemo; items it never reaches sort as
            // depth 0.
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
                // Example with g = 2 and cost 10: a stat price of 20 is cut to 15, and the stats
                // hit shows log(1.5)/log(2) ≈ 0.58 points.
                if (stat > cost * 1.5) stat = cost * 1.5; // at most half again the cost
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
                    // A gap under a factor of 4 either way gives no balance hit.
                    double lr = pred > 0 ? Math.log(pred / cost) : 0; // no prediction → no signal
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
                    // An override replaces only the points, keeping id, level, concept and covered
                    // flag.
                    if (o != null) hits.set(i, h = new Criteria.Hit(h.id(), h.level(), o, h.concept(), h.covered()));
                    // When stat > cost, the stats hit at index 0 is already built into base, so it
                    // is listed but not added again. When stat <= cost no stats hit was inserted,
                    // and index 0 is an ordinary hit that counts.
                    if (!h.covered() && (i > 0 || stat <= cost)) bonus += h.points();
                }

                // A processing step carries no bonus of its own.
                if (bonus > 0 && intermediate(item, c, used, uses.getOrDefault(item, 0))) {
                    hits.add(new Criteria.Hit("processing step",
                            "no bonus in between", -bonus, "intermediate", false));
                    bonus = 0;
                }

                double clamped = Math.max(-maxDown, Math.min(maxUp, bonus));
                // Example: base 10, g = 2, clamped 1.5 gives about 28.3.
                double price = base * Math.pow(g, clamped);
                double floor = recipeFloor(item, used);
                String floorNote = "";
                // The recipe floor wins over any penalty, so a crafted item never ends below its
                // ingredients.
                if (floor > price) {
                    price = floor;
                    floorNote = " (raised to its ingredients' price)";
                }

                // Points above a 0.1 base. With g = 2, a base of 0.8 is 3 points. The 1e-6 keeps
                // the log finite.
                double basePoints = Math.log(Math.max(1e-6, base) / 0.1) / Math.log(g);
                SCORES.put(item, new Score(basePoints, bonus, clamped, hits));
                COST.put(item, cost);
                VALUE_WHY.put(item, String.format(Locale.ROOT,
                        "%d criteria, %+.1f points%s%s", hits.size(), bonus,
                        clamped == bonus ? "" : String.format(Locale.ROOT, " (limited to %+.1f)", clamped),
                        floorNote));

                // Changes within 0.05% of cost are left alone. A real change keeps the item's
                // source, recipe and reason, and only the price moves.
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
        // Every slot's first option must be the same item, so two slots of one ore still count as
        // a single input. A slot with no options disqualifies the recipe.
        for (Item[] options : used.slots) {
            Item first = options.length > 0 ? options[0] : null;
            if (first == null || (only != null && first != only)) return false;
            only = first;
        }
        Holder<Item> h = BuiltInRegistries.ITEM.wrapAsHolder(item);
        for (TagKey<Item> t : h.tags().toList()) {
            String path = t.location().getPath();
            // Prefix match, so sub-tags of c:ingots and c:gems count as well.
            if (t.location().getNamespace().equals("c") && (path.startsWith("ingots") || path.startsWith("gems")))
                return false;
        }
        return true;
    }

    public record Score(double basePoints, double bonusPoints, double appliedBonus, List<Criteria.Hit> hits) {}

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
            // Limit 2 keeps any further '=' in the value. An entry with no '=' throws on kv[1] and
            // is logged and skipped. Names and values are trimmed.
            String[] kv = e.split("=", 2);
            try {
                out.put(kv[0].trim(), Double.parseDouble(kv[1].trim()));
            } catch (Exception ex) {
                TorleTra.LOGGER.warn("Quest Bridge: ignoring criterionPoints entry '{}' (use name=points)", e);
            }
        }
        return out;
    }

    private static Criteria.Ctx context(Item item, ItemClass c, ItemClass.Stats st, RecipeShape used, int depth,
            int uses, int usesValued) {
        ItemStack stack = new ItemStack(item);
        Holder<Item> h = BuiltInRegistries.ITEM.wrapAsHolder(item);
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
        Block block = item instanceof BlockItem bi ? bi.getBlock() : null;
        BlockState state = block == null ? null : block.defaultBlockState();

        Set<String> tags = new HashSet<>();
        h.tags().forEach(t -> tags.add(t.location().toString()));
        // Item and block tags share one set as full id strings.
        if (block != null) block.builtInRegistryHolder().tags().forEach(t -> tags.add(t.location().toString()));

        List<Acquisition.Route> rs = routesOf(item);
        Set<String> dims = new HashSet<>();
        // Dimensions come from the block's own worldgen and from blocks that mined routes break.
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
            // Repeatable routes never add spacing; the result stays 0 with no structure source.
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
                Matcher m = Pattern.compile("level (\\d+)").matcher(r.label);
                if (m.find()) {
                    double lvl = Double.parseDouble(m.group(1));
                    // 0 means "no level seen yet", so the lowest parsed level wins. Only the first
                    // "level N" in a label is read.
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

        // With no pricing recipe, distinct inputs are 0 and the output count is 1. Non-block items
        // get hardness -1.
        return new Criteria.Ctx(item, stack, h, key.getPath(), key.getNamespace(), c, st, block, state, rs,
                FOUND.containsKey(item), used != null, depth, used == null ? 0 : distinctInputs(used),
                used == null ? 1.0 : used.count, SOURCE.get(item), bossDrop(item), uses, usesValued, tags, dims,
                state == null ? -1.0F : Criteria.hardness(state), facts, Acquisition.needs(item));
    }

    /** Not common rarity, or does not stack. */
    private static boolean notableMisc(Item item) {
        try {
            ItemStack st = new ItemStack(item);
            // An item whose stack cannot be built counts as not notable.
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
            // A recorded recipe id takes precedence; without one, the first recipe whose label
            // starts the reason is taken.
            if (id != null ? r.id.equals(id) : (r.label != null && how.startsWith(r.label))) return r;
        }
        return null;
    }

    /** Ingredients of the pricing recipe if hand-made, else of the cheapest complete hand-made one; null if none. */
    public static Map<Item, Integer> ingredientsFor(Item item) {
        RecipeShape pick = usedRecipe(item);
        // The pricing recipe may be partial here, unlike in partsBuyCents.
        if (pick == null || !handMade(pick)) {
            pick = null;
            for (RecipeShape r : recipesByOutput.getOrDefault(item, List.of())) {
                if (handMade(r) && !r.partial && (pick == null || r.cost() < pick.cost())) pick = r;
            }
        }
        if (pick == null) return null;
        Map<Item, Integer> out = new LinkedHashMap<>();
        for (Item i : cheapestInputs(pick)) {
            // The item itself is never listed as its own ingredient. Each slot adds 1 to its
            // item's count.
            if (i != item) out.merge(i, 1, Integer::sum);
        }
        // Null also when the recipe's only input was the item itself.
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
        // Guards the division by the output count below.
        if (pick == null || pick.count <= 0) return -1L;
        long total = 0L;
        for (Item i : cheapestInputs(pick)) {
            // A recipe that consumes its own output has no buyable part list.
            if (i == item) return -1L;
            long b = buyPrice(i);
            // One part with no buy price makes the whole list unbuyable.
            if (b <= 0L) return -1L;
            total += b;
        }
        if (total <= 0L) return -1L;
        return (long) Math.ceil(total / pick.count);
    }

}
