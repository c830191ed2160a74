package net.torletra.valuation;

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.torletra.TorleTra;

/**
 * The time an item costs you to get, and the dollar rate that turns those seconds into a price.
 */
final class TimeCost {

    private TimeCost() {
    }

    /** Seconds of searching spread over how many of an ore a chunk holds. */
    private static final double ORE_SEARCH_SECONDS = 8640.0;

    /** Mining speed per tool tier, indexed by Acquisition.toolTier. */
    private static final double[] TOOL_SPEED = {
            4.0, 4.0, 6.0, 8.0, 9.0, 10.0
    };
    private static final double PLAYER_DPS = 7.0;           // damage per second
    private static final double TRAVEL_BLOCKS_PER_SECOND = 7.0;

    private static final Object2DoubleOpenHashMap<Item> SECONDS = new Object2DoubleOpenHashMap<>();
    private static double dollarsPerSecond = -1.0;

    static {
        // Unknown items read as -1, and every caller tests for a value above zero.
        SECONDS.defaultReturnValue(-1.0);
    }

    static double seconds(Item item) {
        return SECONDS.getDouble(item);
    }

    static void reset() {
        SECONDS.clear();
        dollarsPerSecond = -1.0;
    }

    /** This pass's dollar rate, or -1 when none has been calibrated. */
    static double rate() {
        return dollarsPerSecond;
    }

    /** Price implied by time cost via the pass's own calibrated rate. */
    static double price(Item item) {
        double s = SECONDS.getDouble(item);
        // The price is -1 when either the item's time or the rate is unknown.
        return s > 0 && dollarsPerSecond > 0 ? s * dollarsPerSecond : -1;
    }

    /**
     * Settle time costs over the recipe graph: direct routes first, then recipes, then one-off
     * routes for whatever is still unknown, then recipes again.
     *
     * @pre  ItemValuation.compute() has finished (recipe graph exists)
     */
    static void compute() {
        // Both caches are wiped first, so calibrate() has to run again after every compute()
        // before price() returns anything.
        SECONDS.clear();
        dollarsPerSecond = -1.0;
        Map<Item, List<ItemValuation.RecipeShape>> recipes = ItemValuation.allRecipes();
        // This is a copy, so adding route-priced items does not touch the recipe map.
        Set<Item> items = new HashSet<>(recipes.keySet());
        // One-off routes are kept aside and only fill items nothing else prices.
        Map<Item, Double> once = new HashMap<>();

        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            double repeat = Double.MAX_VALUE, oneOff = Double.MAX_VALUE;
            // A block item with a found price is priced by mining it.
            if (item instanceof BlockItem bi && ItemValuation.foundPrice(item) > 0) {
                // Routes below can still undercut this mining time.
                double mined = mineSeconds(bi.getBlock());
                if (mined > 0) repeat = mined;
            }
            for (Acquisition.Route r : ItemValuation.routesFor(item)) {
                double s = routeSeconds(r);
                // Routes that give no positive time, such as unmineable blocks and barters, are
                // skipped.
                if (s <= 0) continue;
                if (r.kind().repeatable()) repeat = Math.min(repeat, s);
                else oneOff = Math.min(oneOff, s);
            }
            if (repeat < Double.MAX_VALUE) {
                SECONDS.put(item, repeat);
                items.add(item);
            }
            if (oneOff < Double.MAX_VALUE) once.put(item, oneOff);
        }

        settle(items, recipes);
        // The one-off costs join now, after everything else, so they can only fill what is still unknown.
        once.forEach((oneOffItem, oneOffSeconds) -> {
            // Only items still without a positive time take their one-off cost; anything a
            // repeatable route or recipe priced keeps that time.
            if (SECONDS.getDouble(oneOffItem) <= 0) {
                SECONDS.put(oneOffItem, oneOffSeconds);
                items.add(oneOffItem);
            }
        });
        // Settle again so recipes that use the newly priced items get priced too.
        settle(items, recipes);
        TorleTra.LOGGER.info("Quest Bridge: time to get worked out for {} items",
                SECONDS.size());
    }

    /**
     * Take the cheapest of every route, repeatedly, until nothing gets cheaper or 40 passes have run.
     * A value only ever moves down.
     */
    private static void settle(Set<Item> items, Map<Item, List<ItemValuation.RecipeShape>> recipes) {
        for (int pass = 0; pass < 40; pass++) {
            boolean changed = false;
            for (Item item : items) {
                double now = SECONDS.getDouble(item);
                // Starting from the current value is what keeps a value from ever rising.
                double best = now > 0 ? now : Double.MAX_VALUE;
                for (Acquisition.Route r : ItemValuation.routesFor(item)) {
                    if (r.kind() != Acquisition.Kind.BARTER) continue;
                    double g = SECONDS.getDouble(r.sourceItem());
                    // A barter costs the source item's time plus 3 seconds, divided by the yield;
                    // for example, a 30 s source at yield 0.5 gives (30 + 3) / 0.5 = 66 s. The
                    // yield floor of 1e-4 keeps a zero yield from dividing by zero.
                    if (g > 0) best = Math.min(best, (g + 3) / Math.max(1e-4, r.yield()));
                }
                List<ItemValuation.RecipeShape> rs = recipes.get(item);
                if (rs != null) {
                    // Partial recipes and trades are ignored while a complete non-trade recipe exists:
                    // the costs they are missing would otherwise make them look cheaper.
                    boolean anyComplete = rs.stream().anyMatch(candidate -> !candidate.partial()
                            && candidate.kind() != ItemValuation.Kind.TRADE);
                    for (ItemValuation.RecipeShape r : rs) {
                        if (anyComplete && (r.partial() || r.kind() == ItemValuation.Kind.TRADE)) continue;
                        double s = recipeSeconds(r);
                        if (s > 0) best = Math.min(best, s);
                    }
                }
                // A value is replaced only when it is at least 0.1% cheaper, so rounding noise
                // cannot keep the passes running until the cap.
                if (best < Double.MAX_VALUE && (now <= 0 || best < now * 0.999)) {
                    SECONDS.put(item, best);
                    changed = true;
                }
            }
            if (!changed) break;
        }
    }

    /**
     * Set the dollar rate from a set of items <em>and only those items</em>, or from all solid items
     * when the set is null: the geometric median of value per second. Fewer than twenty usable
     * items leave the rate unset.
     */
    static void calibrate(Set<Item> from) {
        List<Double> ratios = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            // A given set replaces the solid-item filter entirely; a non-solid item in the set
            // still counts.
            if (from != null ? !from.contains(item) : !ItemValuation.isSolid(item)) continue;
            double s = SECONDS.getDouble(item), v = ItemValuation.value(item);
            // Items with no time or no value are left out, so the log is never taken of zero or a
            // negative.
            if (s > 0 && v > 0) ratios.add(Math.log(v / s));
        }
        // Twenty is the minimum sample; below it the rate goes back to -1 instead of keeping an
        // older value.
        if (ratios.size() < 20) {
            dollarsPerSecond = -1;
            return;
        }
        ratios.sort(null);
        // The median of the logs equals the log of the median ratio, so exp gives that ratio back.
        // With an even count the upper middle is used; for 20 ratios that is index 10.
        dollarsPerSecond = Math.exp(ratios.get(ratios.size() / 2));
    }

    // --- mining ---

    private static double hardness(Block b) {
        try {
            // Read from the default state in an empty world; negative means unbreakable.
            float h = b.defaultBlockState().getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            // An unbreakable block returns -1, which makes mineSeconds return -1, and a mined
            // route then reads as unusable.
            return h < 0 ? -1 : h;
        } catch (Throwable t) {
            // A block whose hardness cannot be read is given 1.5.
            return 1.5;
        }
    }

    static double mineSeconds(Block b) {
        double h = hardness(b);
        if (h < 0) return -1;
        // The tier is clamped to 0..5 to stay inside TOOL_SPEED's six entries.
        int tier = Math.min(5, Math.max(0, Acquisition.toolTier(b)));
        // For example, hardness 3 at tier 2 (speed 6) gives 3 * 1.5 / 6 + 0.5 = 1.25 s, and 2.25 s
        // with the non-ore second added, before dimension scaling.
        double s = h * 1.5 / TOOL_SPEED[tier] + 0.5;
        if (Worldgen.isOre(b)) {
            // Ores add search time, less the more of them a chunk holds.
            double perChunk = Worldgen.perChunk(b);
            // With an unknown count an ore is treated as 4 per chunk, adding 8640 / 4 = 2160 s; 8
            // per chunk adds 1080 s.
            s += ORE_SEARCH_SECONDS / (perChunk > 0 ? perChunk : 4.0);
        } else {
            s += 1.0;
        }
        // Scaled by the easiest dimension the block generates in, or a guess when unknown.
        Set<String> dims = Worldgen.dimensionsOf(b);
        double dim = dims.isEmpty() ? Acquisition.dimensionGuess(b) : Worldgen.bestDimension(dims);
        return s * dim;
    }

    // --- acquisition routes ---

    private static double routeSeconds(Acquisition.Route r) {
        double y = Math.max(1e-4, r.yield());
        return switch (r.kind()) {
            case MINED -> {
                double m = r.sourceItem() instanceof BlockItem bi ? mineSeconds(bi.getBlock()) : -1;
                yield m > 0 ? m / y : -1;
            }
            case FARM -> 3.0 / y;
            case MOB -> killSeconds(r.source()) / y;
            case FISHING -> 25.0 / y;
            case BARTER -> -1;   // priced in settle from the bartered item
            case CHEST -> findSeconds(r.source(), 45.0) / y;
            case ARCHAEOLOGY -> findSeconds(r.source(), 75.0) / y;
            case STRUCTURE, OTHER -> findSeconds(r.source(), 45.0) / y;
        };
    }

    private static double killSeconds(String mobId) {
        try {
            ResourceLocation id = ResourceLocation.tryParse(mobId);
            // An id that cannot be parsed or is not registered costs a flat 60 s, the same as any
            // exception.
            if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return 60;
            EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.get(id);
            double hp = Acquisition.mobHealth(t);
            boolean boss = Acquisition.isBoss(t, hp);
            // Search time scales with spawn rarity; bosses take a fixed search.
            double spawn = Worldgen.mobSpawnRarity(t);
            // For example, a non-boss with 20 health and no known spawn rarity outside structures
            // gets a 150 s search plus 20 / 7 ≈ 2.9 s of fighting, then the dimension scaling.
            double search = boss ? 900 : 15 * (spawn > 0 ? spawn : (Worldgen.spawnsInStructures(t) ? 6 : 10));
            // Bosses take three times as long to fight; the mob's dimension scales the total.
            return (hp / PLAYER_DPS * (boss ? 3 : 1) + search) * Acquisition.mobDimension(t);
        } catch (Throwable e) {
            return 60;
        }
    }

    /** Time to travel the structure's spacing plus time spent looking, scaled by structure difficulty. */
    private static double findSeconds(String where, double look) {
        int spacing = Worldgen.spacingFor(where);
        // Unknown spacing counts as 32 chunks: 32 * 16 / 7 ≈ 73 s of travel, or 118 s with a 45 s
        // look, before difficulty scaling.
        double chunksToCover = spacing > 0 ? spacing : 32.0;
        return (chunksToCover * 16.0 / TRAVEL_BLOCKS_PER_SECOND + look) * Acquisition.structureDifficulty(where);
    }

    private static double recipeSeconds(ItemValuation.RecipeShape r) {
        double total = 0;
        for (Item[] options : r.slots()) {
            double best = -1;
            for (Item o : options) {
                double s = SECONDS.getDouble(o);
                // min nonzero - an item you cannot source (time -1) is not a viable way
                if (s > 0 && (best < 0 || s < best)) best = s;
            }
            // One slot with no sourceable option makes the whole recipe unusable.
            if (best < 0) return -1;
            total += best;
        }
        // Handling overhead per recipe kind, in seconds.
        double overhead = switch (r.kind()) {
            case CRAFTING, CONVERSION -> 2;
            case COOKING -> 10;
            case CAMPFIRE -> 30;
            case CUTTING -> 1;
            case SMITHING -> 3;
            case TRADE -> 5;
            case MACHINE -> {
                double[] et = ItemValuation.machineFacts(r.id());
                // a quarter of the processing time in seconds, capped at 600
                yield et != null && et[1] > 0 ? Math.min(600, et[1] / 20.0) * 0.25 : 3;
            }
        };
        total += overhead;
        // The total is spread over the output count; 4 outputs from 10 s cost 2.5 s each.
        return total / Math.max(1e-4, r.count());
    }
}
