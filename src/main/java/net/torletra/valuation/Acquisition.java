/*
 * Estimates every way an item can be obtained on a running server, and how hard and costly each
 * way is. scan encodes each loot table to JSON with the game's own codec. walk then pushes a
 * probability down through conditions, pools and entries and sums an expected count per item.
 * route turns each table's items into Routes, using the table's block, its mob or its path. Loot
 * modifiers found by reflection add further OTHER routes. The static ORE_DROPS and NEEDS sets are
 * rebuilt on each scan, so hasOreDrops and needs reflect the last scan, while the remaining
 * helpers score tool tier, hardness, dimension, mob stats, structure paths and c: material
 * families.
 */
package net.torletra.valuation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.block.ChorusPlantBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.KelpBlock;
import net.minecraft.world.level.block.KelpPlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.PitcherCropBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;

/**
 * Builds the "supply" half of the graph: for every loot table in the game,
 * encodes it with the game's own loot-table codec, walks the result and
 * collects every item it can produce with an estimated yield.
 */
final class Acquisition {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Acquisition() {
    }

    /**
     * Declaration order matters: repeatable() compares ordinals, so MINED through BARTER are
     * repeatable and CHEST onward are not; inserting a constant shifts that boundary.
     */
    enum Kind {
        MINED, FARM, MOB, FISHING, BARTER, CHEST, ARCHAEOLOGY, STRUCTURE, OTHER;

        /** Whether the route can be repeated as many times as you like. */
        boolean repeatable() {
            // For example FISHING (ordinal 3) is at most BARTER (4), so it is repeatable; CHEST
            // (5) is not.
            return ordinal() <= BARTER.ordinal();
        }
    }

    /** Blocks whose loot table uses the ore_drops bonus formula. */
    private static final Set<Block> ORE_DROPS = new HashSet<>();

    /**
     * Reads the set that scan clears and refills, so this returns false for every block until a
     * scan has run.
     */
    static boolean hasOreDrops(Block b) {
        return ORE_DROPS.contains(b);
    }

    /** A way to obtain an item, with its parts kept separate. */
    record Route(Kind kind, String source, double difficulty, double yield,
                 Item sourceItem, double sourceCost) {
        /**
         * Lowercased kind, then a colon, then the source, e.g. a MINED route from a namespaced
         * block id gives "mined:" followed by that id.
         */
        String describe() {
            return kind.name().toLowerCase(java.util.Locale.ROOT) + ":" + source;
        }

        /** Items per attempt. */
        public double yieldValue() {
            return yield;
        }
    }

    /** Item → every known way to obtain it, across every table in the game. */
    static Map<Item, List<Route>> scan(MinecraftServer server) {
        // Filled across all tables; each item's list gets one route per table that produces it,
        // plus one per loot modifier that names it.
        Map<Item, List<Route>> routes = new HashMap<>();

        // Map each block's loot table back to its block.
        Map<ResourceKey<LootTable>, Block> blockTables = new HashMap<>();
        // Reverse index from loot-table key to block. If two blocks share a key, the later one in
        // registry order wins. Any block whose lookup throws is skipped.
        for (Block b : BuiltInRegistries.BLOCK) {
            try {
                if (b != Blocks.AIR) blockTables.put(b.getLootTable(), b);
            } catch (Throwable ignored) {
            }
        }
        // Entity types expose their loot table directly.
        Map<ResourceKey<LootTable>, EntityType<?>> mobTables = new HashMap<>();
        // Same reverse index for entity default loot tables; again, the last type with a given key
        // wins.
        for (EntityType<?> t : BuiltInRegistries.ENTITY_TYPE) {
            try {
                mobTables.put(t.getDefaultLootTable(), t);
            } catch (Throwable ignored) {
            }
        }

        // Encoding with the server's registry-aware ops lets the codec write registry-backed
        // values such as items and enchantments as ids.
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        ReloadableServerRegistries.Holder tables = server.reloadableRegistries();
        // Clearing the static results here keeps a second scan from mixing in entries from the
        // previous one.
        ORE_DROPS.clear();
        NEEDS.clear();
        int read = 0;
        int failed = 0;

        for (ResourceLocation id : tables.getKeys(Registries.LOOT_TABLE)) {
            try {
                ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, id);
                LootTable table = tables.getLootTable(key);
                // Empty tables count neither as read nor as skipped.
                if (table == null || table == LootTable.EMPTY) continue;

                // encodeStart yields a DataResult; an encoding error leaves result() empty, which
                // becomes null here and is counted as skipped.
                JsonElement json = LootTable.DIRECT_CODEC.encodeStart(ops, table).result().orElse(null);
                if (json == null) {
                    failed++;
                    continue;
                }
                Map<Item, Double> yields = new HashMap<>();
                // walkFlags is replaced per table so that noteFlags intersects flags only within
                // this table; the merge below then intersects across tables.
                walkFlags = new HashMap<>();
                walk(json, 1.0, yields);
                // An item keeps only the conditions that every table producing it agrees on.
                walkFlags.forEach((item, f) -> NEEDS.merge(item, f, (a, b) -> {
                    Set<String> both = new HashSet<>(a);
                    both.retainAll(b);
                    return both;
                }));
                // Flags are merged before this check, so a table that yields no items still has
                // its flags merged but is not counted as read.
                if (yields.isEmpty()) continue;
                read++;

                Block block = blockTables.get(key);
                // Detection is a plain substring test on the encoded JSON, so any occurrence of
                // that text in the table marks the block.
                if (block != null && json.toString().contains("ore_drops")) {
                    ORE_DROPS.add(block);
                }
                // A matched block takes precedence; the mob index is consulted only for tables
                // that belong to no block.
                EntityType<?> mob = block == null ? mobTables.get(key) : null;
                if (block == null && mob == null && id.getPath().startsWith("entities/")) {
                    // Sub-tables named entities/<mob>/... belong to <mob>.
                    String[] parts = id.getPath().split("/");
                    // For example "entities/sheep/white" splits into three parts and maps to the
                    // sheep type in the same namespace; two-part paths are left to the mobTables
                    // lookup.
                    if (parts.length > 2) {
                        ResourceLocation mobId = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), parts[1]);
                        if (BuiltInRegistries.ENTITY_TYPE.containsKey(mobId)) {
                            mob = BuiltInRegistries.ENTITY_TYPE.get(mobId);
                        }
                    }
                }

                for (Map.Entry<Item, Double> e : yields.entrySet()) {
                    Route r = route(server, id, block, mob, e.getKey(), e.getValue());
                    if (r != null) {
                        // Routes accumulate per item in the order the registry yields table keys.
                        routes.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(r);
                    }
                }
            } catch (Throwable t) {
                // Both encode failures and thrown exceptions feed the "skipped" count in the log
                // line below.
                failed++; // one broken table must never abort the whole valuation
            }
        }
        int modifiers = 0;
        try {
            // lootModifiers returns an empty list whenever reflection finds nothing, so this loop
            // then does nothing.
            for (Object candidate : lootModifiers()) {
                if (!(candidate instanceof IGlobalLootModifier mod)) continue;
                try {
                    // The modifier's dispatch codec writes its "type" and "conditions" alongside
                    // its own fields, which the next lines read back.
                    JsonElement j = IGlobalLootModifier.DIRECT_CODEC.encodeStart(ops, mod).result().orElse(null);
                    if (j == null || !j.isJsonObject()) continue;
                    // A modifier without a type field is labelled "?" in the route source.
                    String type = j.getAsJsonObject().has("type") ? j.getAsJsonObject().get("type").getAsString() : "?";
                    if (type.startsWith("torletra:")) continue; // OUR OWN modifiers — no self-feedback
                    // Only random conditions lower this value. It becomes the route's yield,
                    // floored at 0.01, so a 0.005 chance still counts as 0.01 items per attempt.
                    double chance = conditionChance(j.getAsJsonObject().get("conditions"));
                    Set<Item> added = new HashSet<>();
                    // Item ids are gathered from any item-like key in the modifier JSON; each
                    // found item gets the same fixed difficulty of 1.8 and a chest-value cost.
                    collectItemIds(j, added);
                    for (Item it : added) {
                        routes.computeIfAbsent(it, k -> new ArrayList<>()).add(new Route(
                                Kind.OTHER, "loot modifier " + type, 1.8, Math.max(0.01, chance), Items.AIR,
                                TorleTraConfig.CHEST_VALUE.get()));
                    }
                    // Counts every modifier that encoded to an object with a non-own type, even
                    // one that named no items.
                    modifiers++;
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            // Reflection or iteration failures are logged only at debug level, and scan still
            // returns the table routes.
            TorleTra.LOGGER.debug("Quest Bridge: could not read loot modifiers: {}", t.toString());
        }
        if (modifiers > 0) TorleTra.LOGGER.info("Quest Bridge: read {} loot modifiers from other mods", modifiers);
        TorleTra.LOGGER.info("Quest Bridge: read {} loot tables ({} skipped) — {} items have a known way to get them",
                read, failed, routes.size());
        return routes;
    }

    /** The live loot modifiers, found by reflection without depending on NeoForge's internal layout. */
    private static java.util.Collection<?> lootModifiers() {
        // Searches three classes in turn: first for a static no-argument method returning a type
        // simply named LootModifierManager, then for a static field of that type. The search stops
        // at the first hit, and private members are opened with setAccessible.
        Object manager = null;
        for (String cls : new String[]{"net.neoforged.neoforge.common.CommonHooks",
                "net.neoforged.neoforge.common.NeoForgeEventHandler",
                "net.neoforged.neoforge.common.NeoForge"}) {
            try {
                Class<?> c = Class.forName(cls);
                for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                    // Checked before each member so that only the first matching method is
                    // invoked.
                    if (manager != null) break;
                    if (java.lang.reflect.Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0
                            && m.getReturnType().getSimpleName().equals("LootModifierManager")) {
                        m.setAccessible(true);
                        manager = m.invoke(null);
                    }
                }
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (manager != null) break;
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers())
                            && f.getType().getSimpleName().equals("LootModifierManager")) {
                        f.setAccessible(true);
                        manager = f.get(null);
                    }
                }
            } catch (Throwable ignored) {
            }
            if (manager != null) break;
        }
        if (manager == null) return java.util.List.of();
        try {
            // getMethod finds only public methods; a missing method, or a result that is not a
            // Collection, gives an empty list.
            Object all = manager.getClass().getMethod("getAllLootMods").invoke(manager);
            return all instanceof java.util.Collection<?> col ? col : java.util.List.of();
        } catch (Throwable t) {
            return java.util.List.of();
        }
    }

    /**
     * Precedence is block, then mob, then path: shearing, chests or spawners, fishing,
     * archaeology, bartering, sniffer, and finally OTHER. Only the first matching case decides the
     * kind, difficulty and cost.
     */
    private static Route route(MinecraftServer server, ResourceLocation id, Block block, EntityType<?> mob,
                               Item item, double yield) {
        // Flooring the yield keeps the rarity power below finite: a zero yield is treated as
        // 0.0001.
        double y = Math.max(0.0001, yield);
        // Rare drops count as harder, capped at 3×.
        double rare = Math.min(3.0, Math.max(1.0, Math.pow(1.0 / Math.min(1.0, y), 0.25)));
        if (block != null) {
            String src = BuiltInRegistries.BLOCK.getKey(block).toString();
            // Farmed blocks get only the rarity as difficulty, with no tool factor, and their cost
            // scales with the best dimension the block generates in.
            if (isFarmed(block)) {
                double dim = Worldgen.bestDimension(Worldgen.dimensionsOf(block));
                return new Route(Kind.FARM, src, rare, y, block.asItem(), TorleTraConfig.FARM_VALUE.get() * dim);
            }
            // Mined routes use the block's own item as sourceItem and tool, location and hardness
            // difficulty times rarity.
            return new Route(Kind.MINED, src, blockDifficulty(block) * rare, y, block.asItem(), -1.0);
        }
        if (mob != null) {
            double[] hp = mobStats(mob);
            boolean boss = isBoss(mob, hp[0]);
            boolean hostile = mob.getCategory() == MobCategory.MONSTER || boss;
            // For example a hostile 20-health mob in the overworld gives (1 + 0.2) × 1 × 1.0 × 1 =
            // 1.2. A passive 10-health mob gives 1.1 × 0.8 = 0.88, which the max below raises to
            // 1.0.
            double mobDiff = (1.0 + hp[0] / 100.0) * (boss ? 3 : 1) * (hostile ? 1.0 : 0.8) * mobDimension(mob);
            return new Route(Kind.MOB, BuiltInRegistries.ENTITY_TYPE.getKey(mob).toString(),
                    Math.max(1.0, mobDiff) * rare, y, Items.AIR, killCost(mob));
        }

        String path = id.getPath();
        // Shearing tables are farmed like crops: the difficulty is only the rarity.
        if (path.startsWith("shearing/")) {
            return new Route(Kind.FARM, id.toString(), rare, y, Items.AIR, TorleTraConfig.FARM_VALUE.get());
        }
        // For example "chests/end_city_treasure" scores 3.5 from structureDifficulty before any
        // namespace dimension and rarity factors.
        if (path.startsWith("chests/") || path.contains("/chests/") || path.startsWith("spawners/")) {
            double d = structureDifficulty(path);
            // Tables of a mod tied to another dimension are scaled by that dimension.
            double own = Worldgen.namespaceDimension(id.getNamespace());
            // Only a positive namespace factor scales d; any other value leaves the structure
            // score as is.
            if (own > 0) d *= own;
            return new Route(Kind.CHEST, id.toString(), d * rare, y, Items.AIR, TorleTraConfig.CHEST_VALUE.get() * d);
        }
        if (path.startsWith("gameplay/fishing")) {
            // Sub-tables are only a share of each catch: treasure 5%, junk 10%, fish 85%.
            boolean treasure = path.contains("treasure");
            // The cost is divided by the share, so a treasure sub-table costs FISH_VALUE × 20,
            // junk × 10 and fish about × 1.18, while the top-level fishing table keeps share 1.0.
            double share = treasure ? 0.05 : (path.contains("junk") ? 0.1
                    : (path.contains("fish/") || path.endsWith("/fish") ? 0.85 : 1.0));
            return new Route(Kind.FISHING, id.toString(),
                    (treasure ? 2.0 : 1.2) * rare, y, Items.AIR, TorleTraConfig.FISH_VALUE.get() / share);
        }
        if (path.startsWith("archaeology/")) {
            // Archaeology gets a fixed difficulty of 1.8 and 40% of the chest value per attempt.
            return new Route(Kind.ARCHAEOLOGY, id.toString(), 1.8 * rare, y, Items.AIR,
                    TorleTraConfig.CHEST_VALUE.get() * 0.4);
        }
        // Matches "bartering" anywhere in the path, in any namespace.
        if (path.contains("bartering")) {
            // Bartering is paid for in gold.
            return new Route(Kind.BARTER, id.toString(), 1.5 * rare, y, Items.GOLD_INGOT, -1.0);
        }
        // Any path containing "sniffer" is treated as farming, at 25 times the farm value.
        if (path.contains("sniffer")) {
            return new Route(Kind.FARM, id.toString(), 1.5 * rare, y, Items.AIR,
                    TorleTraConfig.FARM_VALUE.get() * 25.0);
        }
        return new Route(Kind.OTHER, id.toString(), 1.5 * rare, y, Items.AIR, TorleTraConfig.CHEST_VALUE.get());
    }

    /** Whether the entity with this id is a boss (tag, or simply overwhelming size). */
    static boolean isBossId(String id) {
        // Ids that are unparseable or unregistered, and any exception, all give false.
        try {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) return false;
            EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.get(rl);
            return isBoss(t, mobStats(t)[0]);
        } catch (Throwable t) {
            return false;
        }
    }

    /** The entity is flagged as a boss (tag, or simply overwhelming size). */
    static boolean isBoss(EntityType<?> mob, double hp) {
        // Either condition is enough: a 200-health type counts as a boss even without the tag.
        return mob.is(Tags.EntityTypes.BOSSES) || hp >= 200.0;
    }

    /** Price of one kill, scaled by health, boss status, hostility, dimension, spawn rarity and danger. */
    static double killCost(EntityType<?> mob) {
        // Unlike route's difficulty, which scales non-hostile mobs by 0.8, this cost halves them.
        double[] hp = mobStats(mob);
        boolean boss = isBoss(mob, hp[0]);
        boolean hostile = mob.getCategory() == MobCategory.MONSTER || boss;
        // Spawn rarity from the spawn tables; mobs missing from them fall back to
        // 1 for bosses, else the structure-mob or rare-mob factor.
        double spawn = Worldgen.mobSpawnRarity(mob);
        // A non-positive rarity is treated as no spawn data.
        if (spawn <= 0) spawn = boss ? 1.0
                : (Worldgen.spawnsInStructures(mob)
                ? TorleTraConfig.STRUCTURE_MOB_FACTOR.get() : TorleTraConfig.RARE_MOB_FACTOR.get());
        // Attack damage and armor raise the cost, capped at 3×.
        double danger = Math.min(3.0, 1.0 + 0.03 * hp[1] + 0.015 * hp[2]);
        // Health below 20 never lowers the cost, because max(1, hp/20) keeps it at 1; 60 health
        // triples it.
        return TorleTraConfig.KILL_VALUE.get() * Math.max(1.0, hp[0] / 20.0) * (boss ? TorleTraConfig.BOSS_KILL_MULTIPLIER.get() : 1.0)
                * (hostile ? 1.0 : 0.5) * mobDimension(mob) * spawn * danger;
    }

    /** Whether a block requires planting/growing to get more of, rather than re-mining. */
    static boolean isFarmed(Block b) {
        // Listed block classes count as farmed outright; any other block falls through to the
        // bonemeal check below.
        if (b instanceof CropBlock || b instanceof StemBlock || b instanceof AttachedStemBlock
                || b instanceof SweetBerryBushBlock || b instanceof NetherWartBlock || b instanceof CocoaBlock
                || b instanceof SugarCaneBlock || b instanceof CactusBlock || b instanceof BambooStalkBlock
                || b instanceof BambooSaplingBlock || b instanceof KelpBlock || b instanceof KelpPlantBlock
                || b instanceof CaveVines
                || b instanceof ChorusFlowerBlock || b instanceof ChorusPlantBlock
                || b instanceof LeavesBlock || b instanceof SaplingBlock || b instanceof VineBlock
                || b instanceof GrowingPlantBlock || b instanceof PitcherCropBlock) {
            return true;
        }
        try {
            // A bonemealable block with no integer property named "age" stays unfarmed, as does
            // one whose property lookup throws.
            if (b instanceof BonemealableBlock) {
                // Only bonemealable blocks with an integer age stage count as crops.
                var props = b.getStateDefinition().getProperties();
                for (var prop : props) {
                    if (prop.getName().equals("age") && prop instanceof IntegerProperty) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** Per item, the condition flags collected while walking the current table. */
    private static Map<Item, Set<String>> walkFlags = new HashMap<>();

    /**
     * Starts a table walk with no inherited condition flags.
     */
    private static void walk(JsonElement e, double chance, Map<Item, Double> out) {
        walk(e, chance, out, Set.of());
    }

    /** Walks encoded loot JSON, adding each item's expected count to {@code out}. */
    private static void walk(JsonElement e, double chance, Map<Item, Double> out, Set<String> flags) {
        // Arrays pass the same chance to each element. Objects first apply their own conditions,
        // then act as a pool, an item, a tag or a table reference, or else recurse into every
        // field. Any branch whose chance reaches zero is pruned.
        if (e == null || chance <= 0.0) return;
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) {
                walk(c, chance, out, flags);
            }
            return;
        }
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        // Conditions multiply down the tree: a pool at 0.5 holding an entry at 0.2 yields 0.1.
        chance *= conditionChance(o.get("conditions"));
        if (chance <= 0.0) return;
        Set<String> here = conditionFlags(o.get("conditions"));
        if (!here.isEmpty()) {
            // A fresh set is built so that flags added in one branch never leak into sibling
            // branches sharing the parent set.
            Set<String> merged = new HashSet<>(flags);
            merged.addAll(here);
            flags = merged;
        }
        // An object counts as a pool if it has entries plus rolls or bonus_rolls; bonus_rolls only
        // affects this test and is never added to the roll count.
        if (o.has("entries") && (o.has("rolls") || o.has("bonus_rolls"))) { // a pool
            // The expected roll count comes from the number provider; when rolls is absent it
            // defaults to 1.
            double rolls = number(o.get("rolls"), 1.0);
            JsonArray entries = o.getAsJsonArray("entries");
            double total = 0.0;
            for (JsonElement en : entries) {
                total += weight(en);
            }
            // A pool whose weights sum to zero or less contributes nothing.
            if (total <= 0.0) return;
            for (JsonElement en : entries) {
                // For example one roll over weights 3 and 1 gives shares 0.75 and 0.25. Two rolls
                // would give 1.5 for the first, which is capped at 1.0.
                double share = Math.min(1.0, rolls * weight(en) / total);
                walk(stripWeight(en), chance * share, out, flags);
            }
            return;
        }
        // A missing or non-primitive type becomes the empty string, which matches none of the
        // cases below, so the object falls through to generic recursion.
        String type = o.has("type") && o.get("type").isJsonPrimitive() ? o.get("type").getAsString() : "";
        if (type.endsWith(":item") && o.has("name")) {
            ResourceLocation id = ResourceLocation.tryParse(o.get("name").getAsString());
            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                Item item = BuiltInRegistries.ITEM.get(id);
                if (item != Items.AIR) {
                    // Expected count is chance × countOf; for example chance 0.25 with a uniform
                    // 1–3 set_count gives 0.25 × 2 = 0.5.
                    out.merge(item, chance * countOf(o.get("functions")), Double::sum);
                    noteFlags(item, flags);
                }
            }
            return;
        }
        if (type.endsWith(":tag") && o.has("name")) {
            ResourceLocation id = ResourceLocation.tryParse(o.get("name").getAsString());
            if (id != null) {
                Optional<HolderSet.Named<Item>> set = BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, id));
                if (set.isPresent()) {
                    // n is at least 1, so the division below never divides by zero.
                    int n = Math.max(1, set.get().size());
                    // An expanded tag picks one of its items per roll.
                    boolean expand = o.has("expand") && o.get("expand").getAsBoolean();
                    for (Holder<Item> h : set.get()) {
                        // With expand, each of n items gets chance/n, so a four-item tag at chance
                        // 1 gives 0.25 each. Without expand, every item in the tag gets the full
                        // chance.
                        out.merge(h.value(), chance * countOf(o.get("functions")) / (expand ? n : 1), Double::sum);
                        noteFlags(h.value(), flags);
                    }
                }
            }
            return;
        }
        // References to other tables are not followed; their items are counted when those tables
        // are scanned themselves.
        if (type.endsWith(":loot_table")) return;
        // Other objects, including a table's top level, are searched field by field. Conditions
        // were applied above, and functions are read only by countOf on item and tag entries.
        for (Map.Entry<String, JsonElement> m : o.entrySet()) {
            if (!m.getKey().equals("conditions") && !m.getKey().equals("functions")) {
                walk(m.getValue(), chance, out, flags);
            }
        }
    }

    /** Collects the item ids a modifier's JSON can produce, without caring about its format. */
    private static void collectItemIds(JsonElement e, Set<Item> out) {
        // Any primitive under "item", "name", "id" or a key ending in "item" is tried as an item
        // id. Values that are not registered items, and air, are ignored, and condition lists are
        // never searched.
        if (e == null) return;
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) {
                collectItemIds(c, out);
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                String k = m.getKey();
                if (k.equals("conditions")) continue;
                if (m.getValue().isJsonPrimitive()
                        && (k.equals("item") || k.equals("name") || k.equals("id") || k.endsWith("item"))) {
                    ResourceLocation id = ResourceLocation.tryParse(m.getValue().getAsString());
                    if (id != null && BuiltInRegistries.ITEM.containsKey(id)
                            && BuiltInRegistries.ITEM.get(id) != Items.AIR) {
                        out.add(BuiltInRegistries.ITEM.get(id));
                    }
                    // A matched key is not searched further, even when its value turned out not to
                    // be an item.
                    continue;
                }
                collectItemIds(m.getValue(), out);
            }
        }
    }

    /** Within one table, an item keeps only the flags shared by all its entries. */
    private static void noteFlags(Item item, Set<String> flags) {
        // The first entry stores a copy of the flags, so intersecting it in place later cannot
        // alter a caller's set. For example, a silk-touch branch and a plain branch for the same
        // item leave it with no flags.
        walkFlags.merge(item, new HashSet<>(flags), (a, b) -> {
            a.retainAll(b);
            return a;
        });
    }

    /** Requirements named by a condition list: silk, shears, player, special_kill, weather. */
    private static Set<String> conditionFlags(JsonElement conds) {
        // Flags come from substring tests on each condition's JSON. An inverted condition is
        // skipped entirely, so any silk or shears test wrapped in it adds nothing.
        if (conds == null || !conds.isJsonArray()) return Set.of();
        Set<String> out = new HashSet<>();
        for (JsonElement el : conds.getAsJsonArray()) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            String t = o.has("condition") ? o.get("condition").getAsString() : "";
            String body = o.toString();
            if (t.endsWith("inverted")) continue;
            if (t.endsWith("match_tool")) {
                if (body.contains("silk_touch")) out.add("silk");
                if (body.contains("shears")) out.add("shears");
                continue;
            }
            if (t.endsWith("killed_by_player")) {
                out.add("player");
                continue;
            }
            // An entity or damage-source test mentioning "creeper" or "charged" anywhere in its
            // JSON counts as a special kill.
            if ((t.endsWith("entity_properties") || t.endsWith("damage_source_properties"))
                    && (body.contains("creeper") || body.contains("charged"))) {
                out.add("special_kill");
            } else if (t.endsWith("weather_check")) {
                out.add("weather");
            }
        }
        return out;
    }

    /**
     * Filled only by scan, with each item's flag set intersected across all tables that produce
     * it.
     */
    private static final Map<Item, Set<String>> NEEDS = new HashMap<>();

    /** Conditions every known loot source of this item requires. */
    static Set<String> needs(Item item) {
        // Items that no scanned table produced get an empty set.
        return NEEDS.getOrDefault(item, Set.of());
    }

    /**
     * A missing weight counts as 1, a negative one as 0, and a non-numeric one as 1.
     */
    private static double weight(JsonElement en) {
        if (en.isJsonObject() && en.getAsJsonObject().has("weight")) {
            try {
                return Math.max(0.0, en.getAsJsonObject().get("weight").getAsDouble());
            } catch (Exception ignored) {
                return 1.0;
            }
        }
        return 1.0;
    }

    private static JsonElement stripWeight(JsonElement en) {
        return en;
    }

    /** Probability that all random conditions in the list pass. */
    private static double conditionChance(JsonElement conds) {
        // Only random kinds lower the result; every other condition is assumed to pass. For
        // example random_chance 0.1 and 0.5 in one list give 0.05.
        if (conds == null || !conds.isJsonArray()) return 1.0;
        double c = 1.0;
        for (JsonElement el : conds.getAsJsonArray()) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            String t = o.has("condition") ? o.get("condition").getAsString() : "";
            if (t.endsWith("random_chance")) {
                c *= clamp01(number(o.get("chance"), 1.0));
            } else if (t.endsWith("random_chance_with_enchanted_bonus")) {
                // The enchanted chance is used only when an assumed fortune or looting level
                // applies; otherwise the unenchanted chance is used, defaulting to 1.
                int level = enchantLevel(o.get("enchantment"));
                if (level > 0 && o.has("enchanted_chance")) {
                    c *= clamp01(levelValue(o.get("enchanted_chance"), level));
                } else {
                    c *= clamp01(number(o.get("unenchanted_chance"), 1.0));
                }
            } else if (t.endsWith("table_bonus") && o.has("chances") && o.get("chances").isJsonArray()
                    && !o.getAsJsonArray("chances").isEmpty()) {
                JsonArray chances = o.getAsJsonArray("chances");
                // The level is clamped to the last index, so level 5 against four chances reads
                // index 3, and level 0 reads index 0.
                int level = Math.min(chances.size() - 1, enchantLevel(o.get("enchantment")));
                c *= clamp01(chances.get(level).getAsDouble());
            }
        }
        return c;
    }

    /**
     * Functions apply in list order to a running count that starts at 1. set_count replaces it
     * unless "add" is true, and bonus functions add to or scale what came before.
     */
    private static double countOf(JsonElement functions) {
        if (functions == null || !functions.isJsonArray()) return 1.0;
        double n = 1.0;
        for (JsonElement el : functions.getAsJsonArray()) {
            if (!el.isJsonObject()) continue;
            JsonObject f = el.getAsJsonObject();
            String t = f.has("function") ? f.get("function").getAsString() : "";
            if (t.endsWith("set_count")) {
                double c = number(f.get("count"), 1.0);
                n = (f.has("add") && f.get("add").getAsBoolean()) ? n + c : c;
                n = Math.max(0.0, n);
            } else if (t.endsWith("apply_bonus")) {
                int level = enchantLevel(f.get("enchantment"));
                String formula = f.has("formula") ? f.get("formula").getAsString() : "";
                JsonObject p = f.has("parameters") && f.get("parameters").isJsonObject()
                        ? f.getAsJsonObject("parameters") : new JsonObject();
                if (formula.endsWith("ore_drops")) {
                    // This is the expected ore_drops multiplier: level 3 gives 1 + 12/10 = 2.2
                    // times, and level 0 leaves n unchanged.
                    n *= 1.0 + (level * (level + 1)) / (2.0 * (level + 2));
                } else if (formula.endsWith("uniform_bonus_count")) {
                    // The mean of a uniform bonus from 0 to multiplier × level; multiplier 1 at
                    // level 2 adds 1.
                    n += number(p.get("bonusMultiplier"), 1.0) * level / 2.0;
                } else if (formula.endsWith("binomial_with_bonus_count")) {
                    double extra = number(p.get("extra"), 0.0);
                    // Binomial mean: extra 3 at level 3 with p 0.5 adds 3.
                    n += (level + extra) * number(p.get("probability"), 0.5);
                }
            } else if (t.endsWith("enchanted_count_increase") || t.endsWith("looting_enchant")) {
                int level = enchantLevel(f.get("enchantment"));
                // A looting_enchant function without an enchantment field falls back to the
                // assumed looting level.
                if (level <= 0 && t.endsWith("looting_enchant")) {
                    level = TorleTraConfig.ASSUME_LOOTING.get();
                }
                double add = number(f.get("count"), 0.0) * level;
                double limit = f.has("limit") ? number(f.get("limit"), 0.0) : 0.0;
                // An absent or non-positive limit leaves the count uncapped.
                n = limit > 0 ? Math.min(limit, n + add) : n + add;
            }
        }
        return n;
    }

    /**
     * Matches by id suffix, so a fortune or looting id in any namespace uses the configured
     * assumed level.
     */
    private static int enchantLevel(JsonElement enchantment) {
        String e = enchantment != null && enchantment.isJsonPrimitive() ? enchantment.getAsString() : "";
        if (e.endsWith("fortune")) {
            return TorleTraConfig.ASSUME_FORTUNE.get();
        }
        if (e.endsWith("looting")) {
            return TorleTraConfig.ASSUME_LOOTING.get();
        }
        return 0; // silk_touch and unknowns treated as absent
    }

    /**
     * For example base 0.1 with 0.02 per level above the first gives 0.14 at level 3. A plain
     * number is used as is, and a missing value gives 1.
     */
    private static double levelValue(JsonElement e, int level) {
        if (e == null) return 1.0;
        if (e.isJsonPrimitive()) return e.getAsDouble();
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("base")) { // linear_equation
                return number(o.get("base"), 0.0)
                        + number(o.get("per_level_above_first"), 0.0) * Math.max(0, level - 1);
            }
            if (o.has("value")) return number(o.get("value"), 1.0);
        }
        return number(e, 1.0);
    }

    /** Expected value of a number provider. */
    private static double number(JsonElement e, double fallback) {
        // Handles constant, uniform (min/max) and binomial providers, recursing into nested ones.
        // "value" is checked before min/max, and any other shape or any exception gives the
        // fallback.
        try {
            if (e == null) return fallback;
            if (e.isJsonPrimitive()) return e.getAsDouble();
            if (!e.isJsonObject()) return fallback;
            JsonObject o = e.getAsJsonObject();
            String t = o.has("type") ? o.get("type").getAsString() : "";
            if (o.has("value")) return number(o.get("value"), fallback);
            if (o.has("min") && o.has("max")) {
                double lo = number(o.get("min"), 0.0);
                double hi = number(o.get("max"), 0.0);
                // Integers from a to b are averaged with negative values counted as zero: min −1,
                // max 3 gives (3·4/2)/5 = 1.2.
                if (lo < 0 && hi > 0) { // range straddling zero → average of the positive part
                    int a = (int) Math.floor(lo);
                    int b = (int) Math.floor(hi);
                    return (b * (b + 1) / 2.0) / (b - a + 1);
                }
                // For example min 1, max 3 gives 2.
                return (lo + hi) / 2.0;
            }
            if (t.endsWith("binomial") && o.has("n") && o.has("p")) {
                return number(o.get("n"), 0.0) * number(o.get("p"), 0.0);
            }
            return fallback;
        } catch (Exception ex) {
            return fallback;
        }
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    // === Tool-tier and block-hardness difficulty ===

    private static final TagKey<Block> NEEDS_STONE = btag("minecraft:needs_stone_tool");
    private static final TagKey<Block> NEEDS_IRON = btag("minecraft:needs_iron_tool");
    private static final TagKey<Block> NEEDS_DIAMOND = btag("minecraft:needs_diamond_tool");
    private static final TagKey<Block> NEEDS_NETHERITE = btag("c:needs_netherite_tool");
    private static final TagKey<Block> IN_NETHERRACK = btag("c:ores_in_ground/netherrack");
    private static final TagKey<Block> IN_DEEPSLATE = btag("c:ores_in_ground/deepslate");
    private static final TagKey<Block> NETHER_STONE = btag("minecraft:base_stone_nether");
    private static final TagKey<Block> NYLIUM = btag("minecraft:nylium");
    private static final TagKey<Block> CRIMSON = btag("minecraft:crimson_stems");
    private static final TagKey<Block> WARPED = btag("minecraft:warped_stems");
    private static final TagKey<Block> WART = btag("minecraft:wart_blocks");
    private static final TagKey<Block> SOUL = btag("minecraft:soul_fire_base_blocks");
    private static final TagKey<Block> END_STONES = btag("c:end_stones");
    /**
     * An incorrect_for_X tag marks blocks that tier X cannot mine, so toolTier reads it as needing
     * the next tier up.
     */
    private static final TagKey<Block> BAD_FOR_WOOD = btag("minecraft:incorrect_for_wooden_tool");
    private static final TagKey<Block> BAD_FOR_STONE = btag("minecraft:incorrect_for_stone_tool");
    private static final TagKey<Block> BAD_FOR_IRON = btag("minecraft:incorrect_for_iron_tool");
    private static final TagKey<Block> BAD_FOR_DIAMOND = btag("minecraft:incorrect_for_diamond_tool");
    private static final TagKey<Block> BAD_FOR_NETHERITE = btag("minecraft:incorrect_for_netherite_tool");

    private static TagKey<Block> btag(String id) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.parse(id));
    }

    /** Tool tier a block needs, 0 (any) .. 5 (beyond netherite). */
    static int toolTier(Block b) {
        // Tiers are tested from highest to lowest, so a block in several tags gets the highest
        // tier; for example, one in needs_diamond_tool scores 3.
        Holder.Reference<Block> h = b.builtInRegistryHolder();
        if (h.is(BAD_FOR_NETHERITE)) return 5;
        if (h.is(NEEDS_NETHERITE) || h.is(BAD_FOR_DIAMOND)) return 4;
        if (h.is(NEEDS_DIAMOND) || h.is(BAD_FOR_IRON)) return 3;
        if (h.is(NEEDS_IRON) || h.is(BAD_FOR_STONE)) return 2;
        if (h.is(NEEDS_STONE) || h.is(BAD_FOR_WOOD)) return 1;
        return 0;
    }

    /**
     * Indexed by toolTier's 0–5 result, so tier 2 (iron) gives 1.5.
     */
    private static final double[] TOOL_FACTORS = {1.0, 1.15, 1.5, 2.0, 3.0, 4.0};

    static double toolFactor(Block b) {
        return TOOL_FACTORS[toolTier(b)];
    }

    /** 1.0 .. 1.5 from the block's destroy speed; unbreakable blocks stay at 1.0. */
    static double hardnessFactor(Block b) {
        try {
            // Reads the default state's destroy speed against an empty world at the origin. For
            // example speed 3 gives 1.025, speed 50 hits the 1.5 cap, and speeds of 1.5 or less
            // stay at 1.0.
            float s = b.defaultBlockState().getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            if (s < 0.0F) return 1.0;
            return 1.0 + Math.max(0.0, Math.min(0.5, (s - 1.5) / 60.0));
        } catch (Throwable t) {
            return 1.0;
        }
    }

    /** Dimension factor guessed from a block's tags and name. */
    static double dimensionGuess(Block b) {
        // Uses the same tag and name tests as blockDifficulty, but returns the configured
        // dimension factors instead of fixed numbers.
        Holder.Reference<Block> h = b.builtInRegistryHolder();
        String path = BuiltInRegistries.BLOCK.getKey(b).getPath();
        if (h.is(IN_NETHERRACK) || h.is(NETHER_STONE) || h.is(NYLIUM) || h.is(CRIMSON) || h.is(WARPED)
                || h.is(WART) || h.is(SOUL) || path.startsWith("nether_") || path.equals("ancient_debris")
                || path.contains("glowstone")) {
            return TorleTraConfig.ROOFED_DIMENSION_FACTOR.get();
        }
        if (h.is(END_STONES) || path.startsWith("end_") || path.contains("purpur") || path.contains("chorus")) {
            return TorleTraConfig.VOID_DIMENSION_FACTOR.get();
        }
        return 1.0;
    }

    /** Mining difficulty: tool tier × location × hardness. */
    static double blockDifficulty(Block b) {
        // For example a deepslate ore needing an iron tool with speed 4.5 gives 1.5 × 1.15 × 1.0 =
        // 1.725. A speed-50 block needing diamond in the overworld gives 2.0 × 1.0 × (1 + 45/90) =
        // 3.0.
        Holder.Reference<Block> h = b.builtInRegistryHolder();
        double tool = toolFactor(b);
        String path = BuiltInRegistries.BLOCK.getKey(b).getPath();
        double dim = 1.0;
        if (h.is(IN_NETHERRACK) || h.is(NETHER_STONE) || h.is(NYLIUM) || h.is(CRIMSON) || h.is(WARPED)
                || h.is(WART) || h.is(SOUL) || path.startsWith("nether_") || path.equals("ancient_debris")
                || path.contains("glowstone")) {
            dim = 1.5;
        } else if (h.is(END_STONES) || path.startsWith("end_") || path.contains("purpur") || path.contains("chorus")) {
            dim = 2.5;
        } else if (h.is(IN_DEEPSLATE)) {
            dim = 1.15;
        }
        double hard = 1.0;
        try {
            float s = b.defaultBlockState().getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            if (s > 5.0F) {
                hard = 1.0 + Math.min(0.5, (s - 5.0F) / 90.0);
            }
        } catch (Throwable ignored) {
        }
        return tool * dim * hard;
    }

    // === Entity properties ===

    private static final Set<String> NETHER_MOBS = Set.of("blaze", "ghast", "wither_skeleton", "piglin", "piglin_brute",
            "hoglin", "zoglin", "strider", "magma_cube", "zombified_piglin");
    /**
     * Only the path of an id is compared with these names, so a type in any namespace with a
     * matching path matches.
     */
    private static final Set<String> END_MOBS = Set.of("shulker", "ender_dragon", "endermite");

    /** Dimension factor of a mob: from its spawns, then its mod's dimension, then known vanilla names. */
    static double mobDimension(EntityType<?> t) {
        // Tried in turn: spawn data, then the mod namespace's dimension, then the name lists. A
        // non-positive answer from either of the first two means no answer.
        double spawns = Worldgen.mobDimension(t);
        if (spawns > 0.0) return spawns;
        double own = Worldgen.namespaceDimension(BuiltInRegistries.ENTITY_TYPE.getKey(t).getNamespace());
        if (own > 0.0) return own;
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(t).getPath();
        if (END_MOBS.contains(path)) return TorleTraConfig.VOID_DIMENSION_FACTOR.get();
        if (NETHER_MOBS.contains(path)) return TorleTraConfig.ROOFED_DIMENSION_FACTOR.get();
        return 1.0;
    }

    static double mobHealth(EntityType<?> type) {
        return mobStats(type)[0];
    }

    /** {max health, attack damage, armor}, with defaults when the type has no attributes. */
    private static double[] mobStats(EntityType<?> type) {
        // Each missing attribute defaults separately (health 20, damage 0, armor 0). A type with
        // no supplier, or a lookup that throws, gives {20, 2, 0}.
        try {
            if (DefaultAttributes.hasSupplier(type)) {
                AttributeSupplier s = DefaultAttributes.getSupplier(type);
                double hp = s.hasAttribute(Attributes.MAX_HEALTH) ? s.getBaseValue(Attributes.MAX_HEALTH) : 20.0;
                double dmg = s.hasAttribute(Attributes.ATTACK_DAMAGE) ? s.getBaseValue(Attributes.ATTACK_DAMAGE) : 0.0;
                double armor = s.hasAttribute(Attributes.ARMOR) ? s.getBaseValue(Attributes.ARMOR) : 0.0;
                return new double[]{hp, dmg, armor};
            }
        } catch (Throwable ignored) {
        }
        return new double[]{20.0, 2.0, 0.0};
    }

    /** Structure difficulty guess from the loot table path. */
    static double structureDifficulty(String path) {
        // The first matching keyword wins, with vanilla names checked before generic ones, so
        // "chests/bastion_treasure" gives 2.5 and then × 1.2 = 3.0. A path matching nothing scores
        // 1.6.
        String p = path.toLowerCase(Locale.ROOT);
        double d;
        if (p.contains("end_city")) d = 3.5;
        else if (p.contains("ancient_city")) d = 3.0;
        else if (p.contains("bastion")) d = 2.5;
        else if (p.contains("woodland_mansion") || p.contains("mansion")) d = 2.5;
        else if (p.contains("stronghold")) d = 2.0;
        else if (p.contains("trial_chamber") || p.contains("trial")) d = 2.0;
        else if (p.contains("nether_bridge") || p.contains("fortress")) d = 2.0;
        else if (p.contains("buried_treasure")) d = 1.6;
        else if (p.contains("desert_pyramid") || p.contains("jungle_temple") || p.contains("pillager_outpost")) d = 1.5;
        else if (p.contains("shipwreck") || p.contains("underwater_ruin") || p.contains("simple_dungeon")
                || p.contains("igloo")) d = 1.3;
        else if (p.contains("mineshaft") || p.contains("ruined_portal")) d = 1.2;
        else if (p.contains("village") || p.contains("bonus_chest")) d = 1.0;
        // Generic keywords for modded structures.
        else if (p.contains("boss") || p.contains("vault") || p.contains("citadel") || p.contains("sanctum")) d = 2.5;
        else if (p.contains("dungeon") || p.contains("castle") || p.contains("tower") || p.contains("keep")) d = 1.8;
        else if (p.contains("temple") || p.contains("ruin") || p.contains("tomb") || p.contains("crypt")) d = 1.5;
        else if (p.contains("house") || p.contains("camp") || p.contains("cabin") || p.contains("outpost")) d = 1.2;
        else d = 1.6;
        // Nether paths get a further 1.2×: "chests/nether_bridge" scores 2.0 × 1.2 = 2.4.
        if (p.contains("nether") || p.contains("bastion")) {
            d *= 1.2;
        }
        return d;
    }

    /**
     * Tag path prefixes under the c namespace; "ores" is included so ore items also take their
     * material's difficulty.
     */
    private static final String[] MATERIAL_KINDS = {"ingots", "gems", "raw_materials", "nuggets", "dusts", "storage_blocks", "ores"};

    /**
     * Per-item difficulty for material families: each "c:ores/<material>" tag
     * gives its material the lowest mining difficulty of its ore blocks, and every
     * item in that material's c: tags (ingots, gems, raw, nuggets, dusts, blocks,
     * ores) takes that difficulty.
     */
    static Map<Item, Double> materialDifficulty() {
        // Two passes over every item tag: the first finds each material's easiest ore block, the
        // second spreads that value over the material's items. For example ore blocks at 1.5 and
        // 1.725 for one material give 1.5 to all of its ingots, nuggets and other items.
        Map<String, Double> byMaterial = new HashMap<>();
        // getTagNames gives a Stream; casting its iterator method to Iterable lets it drive a
        // for-each loop.
        for (TagKey<Item> tag : (Iterable<TagKey<Item>>) BuiltInRegistries.ITEM.getTagNames()::iterator) {
            ResourceLocation id = tag.location();
            if (!id.getNamespace().equals("c") || !id.getPath().startsWith("ores/")) continue;
            String material = id.getPath().substring("ores/".length());
            BuiltInRegistries.ITEM.getTag(tag).ifPresent(set -> {
                for (Holder<Item> h : set) {
                    // Only block items in an ore tag count, since blockDifficulty needs a block.
                    if (h.value() instanceof BlockItem bi) {
                        byMaterial.merge(material, blockDifficulty(bi.getBlock()), Math::min);
                    }
                }
            });
        }
        Map<Item, Double> out = new HashMap<>();
        if (byMaterial.isEmpty()) return out;

        // Give every item of a known material its material's difficulty.
        for (TagKey<Item> tag : (Iterable<TagKey<Item>>) BuiltInRegistries.ITEM.getTagNames()::iterator) {
            ResourceLocation id = tag.location();
            if (!id.getNamespace().equals("c")) continue;
            for (String kind : MATERIAL_KINDS) {
                if (!id.getPath().startsWith(kind + "/")) continue;
                // The text after "kind/" is the material, e.g. "ingots/iron" gives "iron". An item
                // in several families keeps the smallest difficulty.
                Double d = byMaterial.get(id.getPath().substring(kind.length() + 1));
                if (d == null) continue;
                BuiltInRegistries.ITEM.getTag(tag).ifPresent(set -> {
                    for (Holder<Item> h : set) out.merge(h.value(), d, Math::min);
                });
            }
        }
        return out;
    }
}
