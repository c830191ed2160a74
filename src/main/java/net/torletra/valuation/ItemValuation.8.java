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
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SpawnerBlock;
import net.minecraft.world.level.block.TrialSpawnerBlock;
import net.minecraft.world.level.block.VaultBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.registry.ModTags;
import net.torletra.util.Money;

/**
 * The price engine for the shop. Prices every item on the server from its
 * recipes and loot.
 */
public final class ItemValuation {

    /** Where an item's price came from. */
    public enum Source {
        FIXED,    // set by hand
        MINED,
        FARM,
        LOOT,
        RECIPE,   // normal crafting chains
        TAG,
        FOOD,     // priced by nutrition/effects formula
        ESTIMATE  // rough fallback by rarity
    }

    /** A price plus where it came from. */
    public record PriceInfo(double value, Source source, ResourceLocation recipe, String how) {}

    /** Id segments that mark an item as special. */
    private static final String[] EXCLUDED_NAME_PARTS =
            {"creative", "debug", "admin", "command_block"};

    // ---- the price table ----
    private static final Object2DoubleOpenHashMap<Item> VALUES = new Object2DoubleOpenHashMap<>();
    private static final Object2DoubleOpenHashMap<Item> FOUND = new Object2DoubleOpenHashMap<>();
    private static final Map<Item, Source> SOURCE = new HashMap<>();
    private static final Set<Item> EXCLUDED = new HashSet<>();
    private static final Object2DoubleOpenHashMap<Item> DIFFICULTY = new Object2DoubleOpenHashMap<>();
    /** Where the number came from: "ore", "mined:minecraft:stone", "mob:...", "chest:...", "". */
    private static final Map<Item, String> HOW = new HashMap<>();
    /** Loot routes kept from the difficulty scan. */
    private static Map<Item, List<Acquisition.Route>> routes = Map.of();
    /** Everything recipe-shaped found this scan. */
    private static Map<Item, List<RecipeShape>> recipesByOutput = Map.of();
    /** Items whose sell price was capped. Value: why it was capped. */
    private static final Map<Item, String> SELL_CAPPED;
    private static final Object2DoubleOpenHashMap<Item> COST; // recipe cost
    private static final Set<Item> SPECIAL; // spawn eggs and the like
    private static final Map<Item, Remainder> REMAINDERS;
    private static final Remainder NO_REMAINDER;
    private static final Map<ResourceLocation, List<RecipeIntrospector.FluidUse>> FLUIDS;
    private static final Map<ResourceLocation, double[]> MACHINE_FACTS;

    record Paths(List<Double> values, List<String> names, double consensus) {}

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
        // Splits at the first colon only. "mined:minecraft:stone" gives kind "mined" and source
        // "minecraft:stone".
        int c = how.indexOf(':');
        String kind = c < 0 ? how : how.substring(0, c);
        String src = c < 0 ? "" : how.substring(c + 1);
        String name = src;
        try {
            ResourceLocation id = ResourceLocation.tryParse(src);
            // Entity types are tried before blocks. An id in neither registry is shown as its path
            // with underscores and slashes turned into spaces. A failed lookup leaves the raw
            // source.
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

    public static Explorer explorer(Item item) {
        List<String> lines = new ArrayList<>();
        PriceInfo info = describe(item);
        lines.add("source: " + info.source().name().toLowerCase(Locale.ROOT)
                + (info.how().isEmpty() ? "" : " — " + info.how()));
        lines.add("class: " + classOf(item).id());
        String where = whereFound(item);
        if (!where.isEmpty()) lines.add("easiest to get: " + where);
        String v = valueReasons(item);
        // The recorded recipe cost, rounded up to cents, is shown next to the reasons.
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
        // Grid parts are only filled when the price really came from the recipe.
        if (used != null && info.source() == Source.RECIPE) {
            // Repeated inputs are counted, so eight gold ingots show as one entry of 8. The item
            // itself is left out.
            for (Item i : cheapestInputs(used)) if (i != item) parts.merge(i, 1, Integer::sum);
            // The output count is rounded and shown as at least 1.
            makes = (int) Math.max(1, Math.round(used.count));
            kind = used.kind.name().toLowerCase(Locale.ROOT);
        }
        // every other recipe that CONSUMES this item, sorted by id, at most 45
        List<Item> usedIn = new ArrayList<>();
        // Looks only at the recipe each output actually uses, not every recipe it has, and skips
        // the item's own.
        for (var e : recipesByOutput.entrySet()) {
            RecipeShape r = usedRecipe(e.getKey());
            if (r == null || e.getKey() == item) continue;
            for (Item i : cheapestInputs(r)) if (i == item) { usedIn.add(e.getKey()); break; }
        }
        // Items with neither a buy nor a sell price are dropped before sorting.
        usedIn.removeIf(candidate -> buyPrice(candidate) <= 0 && sellPrice(candidate) <= 0);
        // Sorting by the id string keeps the list in the same order on every call.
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
                // Only positive costs count, so an unpriced option is never chosen. A slot with no
                // priced option adds nothing, so the list can be shorter than the slots.
                if (v > 0 && (best < 0 || v < best)) { best = v; cheapest = o; }
            }
            if (cheapest != null) out.add(cheapest);
        }
        return out;
    }

    /** Distinct ingredient KINDS in a shape — 8 gold ingots count once, not eight times. */
    private static int distinctInputs(RecipeShape r) {
        // Two slots that resolve to the same item count once.
        return (int) cheapestInputs(r).stream().distinct().count();
    }

    /** Chain depth to raw stuff, counting only recipe steps — ores and loot are floors, not hops. */
    private static int depth(Item item, Map<Item, Integer> memo, Set<Item> visiting) {
        Integer known = memo.get(item);
        if (known != null) return known;
        // A repeat visit means a cycle, and chains deeper than 40 are cut off. Both return 0
        // without memoizing, so the item is measured again when it is reached another way.
        if (!visiting.add(item) || visiting.size() > 40) return 0; // cycle guard
        // Only items priced from a recipe count as a step. Everything else has depth 0.
        RecipeShape r = SOURCE.get(item) == Source.RECIPE ? usedRecipe(item) : null;
        int d = 0;
        if (r != null) {
            int deepest = 0;
            // Inputs are deduplicated, so a recipe with eight of one ingredient walks it once.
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
        // The nether star counts even when no boss route is recorded for it.
        return item == Items.NETHER_STAR;
    }

    /**
     * Reads the loot tables and the material-to-ore links and keeps, per item, the
     * easiest route as a difficulty number and a description.
     */
    private static void computeDifficulty(MinecraftServer server) {
        try {
            // If the scan fails, routes stays empty and pricing goes on without loot routes.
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
            // On a tie the ore link wins and is described as "ore".
            if (ore != null && ore <= best) { best = ore; how = "ore"; }
            // Items with neither a route nor an ore link get no difficulty entry.
            if (best == Double.MAX_VALUE) continue;
            // clamp difficulty to 1..25
            DIFFICULTY.put(item, Math.min(25.0, Math.max(1.0, best)));
            HOW.put(item, how);
        }
    }

    /** Minimum buy price for a drop, by its rarity, from the config. */
    private static double lootFloor(Item item) {
        try {
            // Rarity becomes an index 0..3 into the configured LOOT_RARITY_FLOORS list.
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
            // Example: nutrition 4 and saturation 2.4 give FARM_VALUE x 3.2. Any effect triples
            // that, and always-edible doubles it again.
            double value = TorleTraConfig.FARM_VALUE.get()
                    * (food.nutrition() + food.saturation()) / 2.0
                    * (food.effects().isEmpty() ? 1.0 : 3.0)
                    * (food.canAlwaysEat() ? 2.0 : 1.0);
            // Held at 0.01 or more, since zero or less reads as unpriced everywhere else.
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
            // When the feature check throws, the item stays for sale.
            return false;
        }
        return false;
    }

    /** Spawn eggs, items named like creative or debug tools, and unbreakable blocks. */
    private static boolean isSpecial(Item item) {
        if (item instanceof SpawnEggItem) return true;
        String path = BuiltInRegistries.ITEM.getKey(item).getPath();
        // A substring match on the id path, so any path containing one of these parts counts.
        for (String part : EXCLUDED_NAME_PARTS) if (path.contains(part)) return true;
        return unbreakable(item);
    }

    /** An unbreakable placeable block (barrier, bedrock, end portal frame...). */
    private static boolean unbreakable(Item item) {
        if (!(item instanceof BlockItem bi)) return false;
        try {
            BlockState state = bi.getBlock().defaultBlockState();
            // A negative destroy speed means the block can't be broken. Replaceable blocks are
            // left out even then.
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
        // Sums, per mob id, each priced drop's value times its yield. Unpriced drops add nothing.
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
            // Items with no price, or with an estimated, tag or food price, count as guesses that
            // a special price may override.
            boolean guessed = now <= 0 || src == Source.ESTIMATE || src == Source.TAG || src == Source.FOOD;
            // A failing item only loses its special price; the loop goes on.
            try {
                if (item instanceof SpawnEggItem egg) {
                    EntityType<?> type = egg.getType(new ItemStack(item));
                    String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
                    double perKill = Acquisition.killCost(type)
                            + dropsPerKill.getOrDefault(id, 0.0);
                    // Example: a kill cost of 2.00, drops worth 1.50 and SPAWN_EGG_KILLS of 10
                    // price the egg at 35.00.
                    double p = perKill * kills;
                    // A special price only replaces a lower one, here and in the branches below.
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
        // Example: a RARE unstackable item with 250 durability costs 150 x 3 + 250 / 50 = 455.
        if (max == 1) base *= 3.0;        // unstackable items are worth more than their tier
        else if (max <= 16) base *= 1.5;
        if (stack.getMaxDamage() > 0) base += stack.getMaxDamage() / 50.0;  // durability adds a little
        return base;
    }

    /** What kind of step a recipe is. */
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
            // The three furnace types share one kind. Campfire cooking stays separate.
            if (type == RecipeType.SMELTING || type == RecipeType.BLASTING || type == RecipeType.SMOKING) return COOKING;
            if (type == RecipeType.CAMPFIRE_COOKING) return CAMPFIRE;
            if (type == RecipeType.STONECUTTING) return CUTTING;
            if (type == RecipeType.SMITHING) return SMITHING;
            return MACHINE; // any other recipe type
        }
    }

    /** What an ingredient leaves behind in the grid; selfWear when it comes back as itself, worn. */
    private record Remainder(Item item, boolean selfWear, int maxDamage) {}

    private static Remainder remainderOf(Item item) {
        // Results, including NO_REMAINDER and failed probes, are cached per item, so the stack
        // probe runs once per item.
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
        // Zero or less in VALUES means unpriced, so -1 tells callers to skip this option.
        if (v <= 0) return -1;
        Remainder rem = remainderOf(option);
        if (rem == NO_REMAINDER) return v;
        // A self-wearing ingredient is charged one use out of its durability. remainderOf keeps
        // maxDamage at 1 or more, so this never divides by zero. Example: a 20.00 item with 250
        // durability costs 0.08 per craft.
        if (rem.selfWear) return v / rem.maxDamage; // one use out of its durability
        double back = Math.max(0.0, VALUES.getDouble(rem.item));
        // A remainder that comes back is credited against the ingredient, but the ingredient never
        // drops below 5% of its own value. Example: a 10.00 item that leaves a 9.80 item costs
        // max(0.50, 0.20) = 0.50.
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
                    // An item listed among its own options is ignored unless it is the slot's only
                    // option, so its price does not feed on itself.
                    if (option == output && options.length > 1) continue;
                    double v = effectiveCost(option);
                    // Options at or above this bound are skipped the same way as unpriced ones.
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
                    // A guessed price (TAG or ESTIMATE) only replaces a sure one when it is
                    // cheaper.
                    if (cheapestGuess > 0 && (best < 0 || cheapestGuess < best)) {
                        // a guessed price far below the slot's median is held to a third of it
                        all.sort(null);
                        double mid = all.get(all.size() / 2);
                        // The outlier test needs at least four priced options. Example: options 1,
                        // 6, 8 and 9 give a median of all.get(2) = 8, and the guess 1 is below 8 /
                        // 3 ≈ 2.67. The slot then costs 2.67 when nothing sure is priced, or
                        // min(sure, 2.67) otherwise.
                        boolean outlier = all.size() >= 4 && cheapestGuess < mid / 3.0;
                        if (!outlier) best = cheapestGuess;
                        else if (best < 0) best = mid / 3.0;
                        else best = Math.min(best, Math.max(cheapestGuess, mid / 3.0));
                    }
                }
                // One unpriceable slot makes the whole recipe unpriceable.
                if (best < 0) return -1;
                total += best;
            }
            if (kind == Kind.MACHINE) {
                List<RecipeIntrospector.FluidUse> fluids = FLUIDS.get(id);
                if (fluids != null) {
                    double empty = Math.max(0.0, VALUES.getDouble(Items.BUCKET));
                    for (RecipeIntrospector.FluidUse f : fluids) {
                        double b = VALUES.getDouble(f.bucket());
                        // A fluid with no bucket price makes the recipe unpriceable. A priced
                        // fluid is charged per bucket, less the empty bucket.
                        if (b <= 0) return -1;
                        total += f.buckets() * Math.max(0.0, b - empty);
                    }
                }
                total += machineCost(id, total);
            }
            // A count of zero or less divides by 0.0001 instead of failing. The total covers every
            // slot before it is split across the outputs.
            return total / Math.max(0.0001, count);
        }
    }

    /** Energy and time a machine recipe costs, never more than its ingredients. */
    private static double machineCost(ResourceLocation id, double ingredients) {
        // Returns 0 when machine costs are off or no energy and ticks are known for this recipe.
        if (!TorleTraConfig.MACHINE_COSTS.get()) return 0.0;
        double[] et = MACHINE_FACTS.get(id); // energy, ticks
        if (et == null) return 0.0;
        double energy = et[0];
        // Ticks are capped at 72000 before both the energy scaling and the time charge use them.
        double ticks = Math.min(72000.0, et[1]);
        // Example: 20 energy over 200 ticks becomes 4000 in total. A figure of 500 or more is kept
        // as a total.
        if (energy > 0 && energy < 500 && ticks > 0) energy *= ticks; // a small figure is taken as energy per tick
        double coal = VALUES.getDouble(Items.COAL);
        // Fallback coal price, used when coal itself is unpriced.
        if (coal <= 0) coal = 0.15;
        double c = energy * coal / TorleTraConfig.ENERGY_PER_COAL.get()
                + ticks / 20.0 * TorleTraConfig.MACHINE_SECOND_COST.get();
        // The result lies between 0 and the ingredient cost, with that cost taken as at least
        // 0.01.
        return Math.max(0.0, Math.min(Math.max(ingredients, 0.01), c));
    }

    record SizedSlot(Ingredient ingredient, int count) {}
}
