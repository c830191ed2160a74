/*
 * Estimates how often each block and mob occurs in every loaded dimension by encoding the game's
 * generation data to JSON and reading it as numbers, then turns those estimates into prices.
 * scan() walks each level's biomes, noise settings and placed features, and feeds each encoded
 * feature through read() into shared static maps; it then reads structure spawn overrides,
 * structure set spacing and template palettes. The query methods (isNatural, abundant, blockPrice,
 * mobSpawnRarity and others) only read those maps, so scan() or load() must run first. save() and
 * load() carry the same maps through NBT in one fixed layout.
 */
package net.torletra.valuation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureSpawnOverride;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.common.Tags;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;

/**
 * Reads what generates in the world from the game's own generation data.
 *
 * For every dimension and every biome in it, we list the placed features
 * that can run there and read their rules as data: how many per chunk,
 * between which heights, and what they place.
 */
public final class Worldgen {
    /**
     * Holds only static state and static methods, so it is never instantiated.
     */
    private Worldgen() {}

    /** Vein statistics of one ore block in one dimension. */
    private static final class Stat {
        /** Estimated ore blocks placed per chunk. */
        double perChunk;
        /** Sum of perChunk contributions weighted by their average height. */
        double ySum;
    }

    /**
     * Per ore block, per dimension id, the vein totals that read() adds up; only features whose
     * configuration has a targets array and a size add to it.
     */
    private static final Map<Block, Map<String, Stat>> ORES = new HashMap<>();
    /**
     * Per block, the ids of the dimensions it appears in: each noise dimension's default block and
     * fluid, blocks named by its surface rule, and blocks any of its features places.
     */
    private static final Map<Block, Set<String>> NATURAL = new HashMap<>();
    /** How often features placing each block run per chunk, per dimension, summed over biomes. */
    private static final Map<Block, Map<String, Double>> FREQUENCY = new HashMap<>();
    /**
     * Only dimensions whose biome source listed at least one biome get an entry, so
     * dimensionFactor() and depthFactor() fall back to their defaults for the rest.
     */
    private static final Map<String, DimInfo> DIMS = new HashMap<>();
    /** Each mob's share of a dimension's spawns. */
    private static final Map<EntityType<?>, Map<String, Double>> MOB_SHARE = new HashMap<>();
    /** Mobs listed in the spawn overrides of any structure. */
    private static final Set<EntityType<?>> STRUCTURE_MOBS = new HashSet<>();
    /** Structure templates that contain each block, and how many of it each holds. */
    private static final Map<Block, List<Map.Entry<String, Integer>>> TEMPLATES = new HashMap<>();
    /** How many structure templates were read. */
    private static int templatesRead;

    /**
     * Compared by identity with the current server so templates are read once per server; the weak
     * reference lets that server be collected, after which get() returns null and a new server
     * causes a fresh read.
     */
    private static WeakReference<net.minecraft.server.MinecraftServer> templatesServer = new WeakReference<>(null);

    /**
     * Median of every ore's best per-chunk figure, used to price ores that have no vein data; 45
     * stands in until a scan finds any vein.
     */
    private static double typicalOre = 45;
    /**
     * Ore prices scale with (REFERENCE / perChunk)^exponent, so an ore at 256 blocks per chunk
     * gives a ratio of 100, and with an exponent of 0.5 a factor of 10.
     */
    private static final double REFERENCE = 25_600;

    /**
     * Blocks that some vanilla features place from their own code without
     * naming them in their encoded configuration.
     */
    private static final Map<String, String[]> IMPLICIT = Map.ofEntries(
            Map.entry("glowstone_blob", new String[] {"glowstone"}),
            Map.entry("dripstone_cluster", new String[] {"dripstone_block", "pointed_dripstone"}),
            Map.entry("large_dripstone", new String[] {"dripstone_block"}),
            Map.entry("pointed_dripstone", new String[] {"pointed_dripstone"}),
            Map.entry("sculk_patch", new String[] {"sculk", "sculk_vein", "sculk_catalyst", "sculk_shrieker", "sculk_sensor"}),
            Map.entry("bamboo", new String[] {"bamboo", "podzol"}),
            Map.entry("kelp", new String[] {"kelp", "kelp_plant"}),
            Map.entry("chorus_plant", new String[] {"chorus_plant", "chorus_flower"}),
            Map.entry("end_spike", new String[] {"obsidian", "iron_bars"}),
            Map.entry("seagrass", new String[] {"seagrass", "tall_seagrass"}),
            Map.entry("sea_pickle", new String[] {"sea_pickle"}),
            Map.entry("coral_tree", new String[] {"#coral_blocks", "#corals", "#wall_corals"}),
            Map.entry("coral_claw", new String[] {"#coral_blocks", "#corals", "#wall_corals"}),
            Map.entry("coral_mushroom", new String[] {"#coral_blocks", "#corals", "#wall_corals"}),
            Map.entry("vines", new String[] {"vine"}),
            Map.entry("twisting_vines", new String[] {"twisting_vines", "twisting_vines_plant"}),
            Map.entry("weeping_vines", new String[] {"weeping_vines", "weeping_vines_plant", "nether_wart_block"}),
            Map.entry("basalt_columns", new String[] {"basalt"}),
            Map.entry("basalt_pillar", new String[] {"basalt"}),
            Map.entry("ice_spike", new String[] {"packed_ice"}),
            Map.entry("iceberg", new String[] {"packed_ice", "snow_block", "blue_ice"}),
            Map.entry("blue_ice", new String[] {"blue_ice"}),
            Map.entry("desert_well", new String[] {"sandstone", "sandstone_slab"}),
            Map.entry("fossil", new String[] {"bone_block"}),
            Map.entry("monster_room", new String[] {"cobblestone", "mossy_cobblestone"}),
            Map.entry("end_island", new String[] {"end_stone"}),
            Map.entry("huge_brown_mushroom", new String[] {"brown_mushroom_block", "mushroom_stem"}),
            Map.entry("huge_red_mushroom", new String[] {"red_mushroom_block", "mushroom_stem"}));

    /**
     * TEMPLATES and templatesRead are not cleared here, because scanTemplates() keeps them when
     * the same server has already been read.
     */
    static void scan(MinecraftServer server) {
        ORES.clear();
        NATURAL.clear();
        FREQUENCY.clear();
        DIMS.clear();
        MOB_SHARE.clear();
        STRUCTURE_MOBS.clear();

        // Registry-backed ops let codecs encode features and rules that refer to registry entries.
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        // Caches each placed feature's encoding by identity across all dimensions; a null result
        // from encode() is not stored by computeIfAbsent, so a failing feature is tried again each
        // time it comes up.
        IdentityHashMap<PlacedFeature, Placed> parsed = new IdentityHashMap<>();
        // Counts feature and dimension pairs, so a feature shared by two dimensions is counted
        // twice.
        int features = 0;

        for (ServerLevel level : server.getAllLevels()) {
            String dim = level.dimension().location().toString();
            Set<Holder<Biome>> biomes;
            try {
                biomes = level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes();
            } catch (Throwable t) {
                // A level whose biome source cannot be read is skipped entirely and gets no DIMS
                // entry.
                continue;
            }
            // Skipping empty biome sets also keeps the later divisions by biomes.size() away from
            // zero.
            if (biomes.isEmpty()) continue;
            DIMS.put(dim, new DimInfo(level.getSeaLevel(), level.dimensionType().hasCeiling(), level.dimensionType().hasSkyLight()));

            // The stone and fluid the dimension is made of.
            try {
                // Only noise-based generators give a default block, fluid and surface rule; other
                // generators add nothing here.
                if (level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator nb) {
                    NoiseGeneratorSettings settings = nb.generatorSettings().value();
                    addNatural(settings.defaultBlock().getBlock(), dim);
                    addNatural(settings.defaultFluid().getBlock(), dim);
                    // Every block the surface rule names covers some ground
                    // of this dimension.
                    JsonElement surface = SurfaceRules.RuleSource.CODEC.encodeStart(ops, settings.surfaceRule()).result().orElse(null);
                    Set<Block> surf = new HashSet<>();
                    collectBlocks(surface, surf);
                    for (Block b : surf) addNatural(b, dim);
                }
            } catch (Throwable ignored) {}

            // How many biomes of this dimension hold each placed feature.
            IdentityHashMap<PlacedFeature, Integer> inBiomes = new IdentityHashMap<>();
            for (Holder<Biome> b : biomes) {
                // A feature listed in several generation steps of one biome is counted once for
                // that biome.
                Set<PlacedFeature> seen = Collections.newSetFromMap(new IdentityHashMap<>());
                for (HolderSet<PlacedFeature> step : b.value().getGenerationSettings().features()) {
                    for (Holder<PlacedFeature> f : step) seen.add(f.value());
                }
                for (PlacedFeature f : seen) inBiomes.merge(f, 1, Integer::sum);

                // Each mob's share of its category's spawns, by weight times
                // average group size, averaged over the dimension's biomes.
                try {
                    // Example: two monsters with weight 100 and groups of 4 to 4 and 1 to 1 give
                    // 400 and 100, so shares 0.8 and 0.2; in a dimension of 10 biomes each biome
                    // adds 0.08 and 0.02.
                    var mobs = b.value().getMobSettings();
                    for (MobCategory c : MobCategory.values()) {
                        List<MobSpawnSettings.SpawnerData> list = mobs.getMobs(c).unwrap();
                        double total = 0;
                        for (MobSpawnSettings.SpawnerData data : list)
                            total += data.getWeight().asInt() * (data.minCount + data.maxCount) / 2.0;
                        // A category with no entries or only zero weights is skipped, which also
                        // avoids dividing by zero.
                        if (total <= 0) continue;
                        for (MobSpawnSettings.SpawnerData data : list) {
                            double weight = data.getWeight().asInt() * (data.minCount + data.maxCount) / 2.0;
                            MOB_SHARE.computeIfAbsent(data.type, k -> new HashMap<>())
                                    .merge(dim, weight / total / biomes.size(), Double::sum);
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // The band [minY, top] treated as where blocks are really built: with a ceiling it is
            // the logical height, otherwise 64 above sea level but at least 80 above the bottom;
            // for minY -64 and sea level 63 top is max(127, 16) = 127.
            int minY = level.getMinBuildHeight();
            int top = level.dimensionType().hasCeiling() ? minY + level.dimensionType().logicalHeight()
                    : Math.max(level.getSeaLevel() + 64, minY + 80);
            // Full build height, used to resolve anchors measured from the top.
            int height = level.getHeight();
            for (var e : inBiomes.entrySet()) {
                // Each placed feature is encoded once and reused for every dimension that lists
                // it.
                Placed p = parsed.computeIfAbsent(e.getKey(), pf -> encode(pf, ops));
                if (p == null) continue;
                features++;
                // The share is the fraction of this dimension's biomes holding the feature, so 3
                // of 12 biomes gives 0.25.
                read(dim, p, e.getValue() / (double) biomes.size(), minY, top, height);
            }
        }
        // Spawn overrides and spacing are refreshed on every scan; templates are read only when
        // the server differs from the one last read.
        scanStructureSpawns(server);
        scanTemplates(server);
        // Takes each ore's best dimension, drops zeros and picks the upper middle value: for [2,
        // 5, 9, 20], all[2] = 9.
        double[] all = ORES.values().stream()
                .mapToDouble(m -> m.values().stream().mapToDouble(st -> st.perChunk).max().orElse(0)).filter(v -> v > 0).sorted().toArray();
        typicalOre = all.length == 0 ? 45 : all[all.length / 2];
        TorleTra.LOGGER.info("Quest Bridge: read {} world-generation features in {} dimensions: {} ore veins, {} natural blocks, {} mobs that spawn naturally, {} that spawn in structures, {} structure templates ({} blocks only found in them)",
                features, DIMS.size(), ORES.size(), NATURAL.size(), MOB_SHARE.size(), STRUCTURE_MOBS.size(), templatesRead, TEMPLATES.size());
    }

    /**
     * Null and air are ignored so they never become natural blocks.
     */
    private static void addNatural(Block b, String dim) {
        if (b != null && b != Blocks.AIR) NATURAL.computeIfAbsent(b, k -> new HashSet<>()).add(dim);
    }

    /**
     * The placed feature's encoding (with its placement modifiers), the encoding of its configured
     * feature, and every block found in the configured features it yields.
     */
    private record Placed(JsonObject placement, JsonObject configured, Set<Block> blocks) {}

    /**
     * Returns null when either encoding fails or is not a JSON object; scan() then skips the
     * feature.
     */
    private static Placed encode(PlacedFeature pf, DynamicOps<JsonElement> ops) {
        try {
            JsonElement placed = PlacedFeature.DIRECT_CODEC.encodeStart(ops, pf).result().orElse(null);
            JsonElement configured = ConfiguredFeature.DIRECT_CODEC.encodeStart(ops, pf.feature().value()).result().orElse(null);
            if (placed == null || configured == null || !placed.isJsonObject() || !configured.isJsonObject()) return null;
            Set<Block> blocks = new HashSet<>();
            // Each configured feature is wrapped in its own try, so one that fails to encode loses
            // only its own blocks.
            pf.getFeatures().forEach(cf -> {
                try {
                    JsonElement j = ConfiguredFeature.DIRECT_CODEC.encodeStart(ops, cf).result().orElse(null);
                    collectBlocks(j, blocks);
                    ResourceLocation type = BuiltInRegistries.FEATURE.getKey(cf.feature());
                    if (type != null) implicit(type, j, blocks);
                } catch (Throwable ignored) {}
            });
            return new Placed(placed.getAsJsonObject(), configured.getAsJsonObject(), blocks);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The feature-specific blocks an encoded configuration does not name. */
    private static void implicit(ResourceLocation type, JsonElement json, Set<Block> out) {
        // Only minecraft feature types are looked up, so a feature from another namespace with the
        // same path gets no implicit blocks.
        if (type.getNamespace().equals("minecraft")) {
            String[] names = IMPLICIT.get(type.getPath());
            if (names != null) for (String n : names) {
                // A tag that does not exist adds nothing.
                if (n.startsWith("#")) {
                    BuiltInRegistries.BLOCK.getTag(TagKey.create(Registries.BLOCK,
                            ResourceLocation.withDefaultNamespace(n.substring(1))))
                            .ifPresent(set -> set.forEach(h -> out.add(h.value())));
                } else {
                    // read() skips AIR, so an unresolved entry here has no effect on the counts.
                    out.add(BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(n)));
                }
            }
        }
        // Features with a beehive decorator place bee nests.
        if (json != null && json.toString().contains("beehive")) out.add(Blocks.BEE_NEST);
    }

    /** Reads one placed feature's placement rules and its result blocks. */
    private static void read(String dim, Placed p, double share, int minY, int top, int height) {
        // A feature without count or rarity modifiers is taken to run once per chunk across the
        // whole band.
        double count = 1;
        double frac = 1;   // share of this feature inside the dimension's built band
        double avgY = (minY + top) / 2.0;

        if (p.placement.has("placement") && p.placement.get("placement").isJsonArray()) {
            for (JsonElement m : p.placement.getAsJsonArray("placement")) {
                if (!m.isJsonObject()) continue;
                JsonObject o = m.getAsJsonObject();
                String t = o.has("type") ? o.get("type").getAsString() : "";
                // Several count modifiers multiply, so counts of 4 and 2 give 8; provider values
                // count at their mean via number(), and negatives become 0.
                if (t.endsWith(":count")) {
                    count *= Math.max(0, number(o.get("count"), 1));
                } else if (t.endsWith(":rarity_filter")) {
                    // A rarity chance of 7 means one run in 7 chunks; chances below 1 are treated
                    // as 1 so the count never grows here.
                    count /= Math.max(1, number(o.get("chance"), 1));
                } else if (t.endsWith(":height_range") && o.has("height") && o.get("height").isJsonObject()) {
                    double[] fy = heightShare(o.getAsJsonObject("height"), minY, top, height);
                    frac = fy[0];
                    avgY = fy[1];
                }
            }
        }

        // Every block this feature places is natural here, weighted by how
        // often the feature runs.
        double freq = Math.max(0, count) * share;
        for (Block b : p.blocks) {
            if (b == Blocks.AIR) continue;
            addNatural(b, dim);
            // Frequencies of every feature placing the block are summed per dimension.
            FREQUENCY.computeIfAbsent(b, k -> new HashMap<>()).merge(dim, freq, Double::sum);
        }

        JsonObject configured = p.configured;
        JsonObject config = configured.has("config") && configured.get("config").isJsonObject()
                ? configured.getAsJsonObject("config") : null;
        // Only configurations with a targets array and a size are treated as ore veins; everything
        // else contributes only to NATURAL and FREQUENCY.
        if (config == null || !config.has("targets") || !config.get("targets").isJsonArray() || !config.has("size")) return;

        String type = configured.has("type") ? configured.get("type").getAsString() : "";
        double size = number(config.get("size"), 0);
        double discard = number(config.get("discard_chance_on_air_exposure"), 0);
        // A scattered ore is counted at half its size.
        double sizeEff = type.endsWith("scattered_ore") ? size * 0.5 : veinBlocks(size);
        // Air exposure discard trims up to 30 percent: a discard chance of 0.5 gives a factor of
        // 0.85. Example: count 20, size 9 (6.79 blocks), 0.6 of its heights inside the band, no
        // discard and share 1 give 20 × 6.79 × 0.6 = 81.48.
        double perChunk = count * sizeEff * frac * (1 - 0.3 * Math.min(1, Math.max(0, discard))) * share;
        // Also stops zero or negative estimates, such as from a negative size, from entering ORES.
        if (perChunk <= 0) return;

        // Every target block receives the full perChunk figure; the vein is not split between its
        // targets.
        for (JsonElement tEl : config.getAsJsonArray("targets")) {
            if (!tEl.isJsonObject()) continue;
            JsonObject target = tEl.getAsJsonObject();
            JsonObject state = target.has("state") && target.get("state").isJsonObject()
                    ? target.getAsJsonObject("state") : null;
            // Targets without a readable state, or naming an unregistered block, are skipped.
            Block b = state == null ? null : block(state.get("Name"));
            if (b == null || b == Blocks.AIR) continue;
            Stat s = ORES.computeIfAbsent(b, k -> new HashMap<>()).computeIfAbsent(dim, k -> new Stat());
            s.perChunk += perChunk;
            // Weighting by perChunk lets blockPrice() recover the mean height as ySum / perChunk
            // across all features of the ore.
            s.ySum += perChunk * avgY;
        }
    }

    /** Expected blocks an ore vein places, by vein size. */
    private static final double[][] VEIN = {
            {0, 0},
            {2, 0.05}, {3, 0.46}, {4, 1.99}, {5, 3.13}, {6, 4.07}, {7, 4.95}, {8, 5.69}, {9, 6.79},
            {10, 8.40}, {12, 11.65}, {14, 15.23}, {16, 19.58}, {17, 22.12}, {20, 32.58},
            {25, 56.02}, {33, 111.8}, {40, 188.4}, {64, 683.7},
    };

    /** Expected blocks an ore vein places, interpolated between the table's
     *  points and scaled by size cubed past the last one. */
    static double veinBlocks(double size) {
        // At size 64 or more the last point is scaled by the cube of the ratio, so size 128 gives
        // 683.7 × 8 = 5469.6.
        double[] last = VEIN[VEIN.length - 1];
        if (size >= last[0]) return last[1] * Math.pow(size / last[0], 3);
        for (int i = 1; i < VEIN.length; i++) {
            // Size 11 lies between rows 10 and 12 and gives 8.40 + 3.25 × 0.5 = 10.025; sizes
            // below 2 interpolate from the zero row.
            if (size <= VEIN[i][0]) {
                double[] a = VEIN[i - 1], b = VEIN[i];
                return a[1] + (b[1] - a[1]) * (size - a[0]) / (b[0] - a[0]);
            }
        }
        // Reached only for NaN, since every other value below 64 is at most some table size.
        return 0;
    }

    /** Largest spacing in chunks of the random-spread sets that place each
     *  structure, keyed by the structure's path. */
    private static final Map<String, Integer> SPACING = new HashMap<>();

    private static void scanSpacing(MinecraftServer server) {
        SPACING.clear();
        try {
            var sets = server.registryAccess().registryOrThrow(Registries.STRUCTURE_SET);
            // Only random-spread placements have a spacing; other placements and structures
            // without a registry key are skipped.
            for (StructureSet set : sets) {
                if (!(set.placement() instanceof RandomSpreadStructurePlacement rs)) continue;
                for (StructureSet.StructureSelectionEntry entry : set.structures()) {
                    entry.structure().unwrapKey().ifPresent(k ->
                            SPACING.merge(k.location().getPath(), rs.spacing(), Math::max));
                }
            }
        } catch (Throwable t) {
            TorleTra.LOGGER.debug("Quest Bridge: could not read structure spacing: {}", t.toString());
        }
    }

    /** The widest spacing whose structure name, or its first word if that
     *  has at least five letters, appears in the path. */
    static int spacingFor(String path) {
        // Slashes become underscores so "chests/desert_pyramid" contains the key "desert_pyramid";
        // a key's first word of at least five letters, such as "village" from "village_plains",
        // also matches any path containing it. Returns 0 when nothing matches.
        String p = path.toLowerCase(Locale.ROOT).replace('/', '_');
        int best = 0;
        for (var e : SPACING.entrySet()) {
            String s = e.getKey();
            String head = s.contains("_") ? s.substring(0, s.indexOf('_')) : s;
            if (p.contains(s) || (head.length() >= 5 && p.contains(head))) {
                best = Math.max(best, e.getValue());
            }
        }
        return best;
    }

    private static void scanStructureSpawns(MinecraftServer server) {
        // Spacing is refreshed here so each scan() reads it together with spawns.
        scanSpacing(server);
        try {
            Registry<Structure> reg = server.registryAccess().registryOrThrow(Registries.STRUCTURE);
            for (Structure structure : reg) {
                // A structure whose overrides fail to read is skipped without losing the others.
                try {
                    for (StructureSpawnOverride override : structure.spawnOverrides().values()) {
                        for (MobSpawnSettings.SpawnerData data : override.spawns().unwrap()) {
                            STRUCTURE_MOBS.add(data.type);
                        }
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            TorleTra.LOGGER.debug("Quest Bridge: could not read structure spawns: {}", t.toString());
        }
    }

    /** Counts the blocks in the first palette of every structure template.
     *  Read once per server. */
    private static void scanTemplates(MinecraftServer server) {
        if (templatesServer.get() == server) return;    // this server's was already read
        // Marked before reading, so a failure partway through is not retried for the same server.
        templatesServer = new WeakReference<>(server);
        TEMPLATES.clear();
        templatesRead = 0;
        try {
            StructureTemplateManager manager = server.getStructureManager();
            // Without a palette list field no template can be read and TEMPLATES stays empty.
            final Field palettes = paletteField();
            if (palettes == null) return;
            // Sorted for a stable order, and capped at 30,000 templates.
            List<ResourceLocation> ids = new ArrayList<>(manager.listTemplates().toList());
            ids.sort(Comparator.comparing(ResourceLocation::toString));   // names, not identities: must be stable
            int seen = 0;
            for (ResourceLocation id : ids) {
                // The counter rises before the check, so exactly 30,000 templates are attempted
                // before stopping.
                if (++seen > 30_000) {
                    TorleTra.LOGGER.warn("Quest Bridge: read the first 30,000 structure templates of {}", ids.size());
                    break;
                }
                // Runs on every 128th template, when the low seven bits of the counter are zero.
                if ((seen & 127) == 0) ItemValuation.keepAlive();
                try {
                    StructureTemplate t = manager.get(id).orElse(null);
                    if (t == null) continue;
                    var list = (List<?>) palettes.get(t);
                    if (list == null || list.isEmpty()) continue;
                    Map<Block, Integer> counts = new HashMap<>();
                    // Only the first palette is counted; blocks present only in alternative
                    // palettes are missed. The count is the number of positions holding the block.
                    for (StructureTemplate.StructureBlockInfo info : ((StructureTemplate.Palette) list.get(0)).blocks())
                        counts.merge(info.state().getBlock(), 1, Integer::sum);
                    // Same text as the id's toString(), so load() sorting these keys restores the
                    // order the scan produced.
                    String path = id.getNamespace() + ":" + id.getPath();
                    counts.forEach((b, n) -> {
                        // Air, structure void and jigsaw blocks are layout markers and are not
                        // recorded.
                        if (b != Blocks.AIR && b != Blocks.STRUCTURE_VOID && b != Blocks.JIGSAW)
                            TEMPLATES.computeIfAbsent(b, k -> new ArrayList<>()).add(Map.entry(path, n));
                    });
                    // Counts only templates that loaded and had at least one palette.
                    templatesRead++;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            TorleTra.LOGGER.debug("Quest Bridge: could not read structure templates: {}", t.toString());
        }
    }

    private static Field paletteField() {
        // Finds the field by its declared type List<Palette> rather than by name; the first such
        // field is used.
        for (Field f : StructureTemplate.class.getDeclaredFields()) {
            if (f.getType() == List.class && f.getGenericType() instanceof ParameterizedType pt
                    && pt.getActualTypeArguments().length == 1 && pt.getActualTypeArguments()[0] == StructureTemplate.Palette.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    /**
     * How much of a height distribution lies inside [minY, top] and its mean
     * height there, sampled in evenly spaced steps; trapezoid distributions
     * are weighted by their ramps.
     */
    private static double[] heightShare(JsonObject h, int minY, int top, int height) {
        // Returns the fraction of the distribution inside the band and the mean height of that
        // part.
        String type = h.has("type") ? h.get("type").getAsString() : "";
        // A missing minimum falls back to minY and a missing maximum to the top build row.
        double lo = anchor(h.get("min_inclusive"), minY, height, minY);
        double hi = anchor(h.get("max_inclusive"), minY, height, minY + height - 1);
        // A single height or inverted range counts fully if lo lies in the band and not at all
        // otherwise.
        if (hi <= lo) return new double[] {lo >= minY && lo <= top ? 1 : 0, lo};
        boolean trapezoid = type.endsWith("trapezoid");
        // A missing plateau means a pure triangle peaking at the middle.
        double plateau = number(h.get("plateau"), 0);
        double total = 0, inside = 0, ySum = 0;
        int steps = 200;
        for (int i = 0; i < steps; i++) {
            // Midpoint sampling of 200 steps. Example: uniform from -64 to 320 with the band up to
            // 127 puts 99 samples inside, so the fraction is 0.495 and the mean about 31.
            double y = lo + (hi - lo) * (i + 0.5) / steps;
            double w = 1;
            if (trapezoid) {
                double mid = (lo + hi) / 2, halfFlat = plateau / 2;
                double ramp = (hi - lo) / 2 - halfFlat;
                double d = Math.abs(y - mid) - halfFlat;
                // Weight is 1 on the flat middle and falls linearly to 0 at the ends; with lo -64,
                // hi 64 and no plateau, y = 32 gets weight 0.5.
                w = d <= 0 || ramp <= 0 ? 1 : Math.max(0, 1 - d / ramp);
            }
            total += w;
            if (y >= minY && y <= top) { inside += w; ySum += w * y; }
        }
        // No weight inside the band gives fraction 0, and the range midpoint stands in as the
        // height.
        if (total <= 0 || inside <= 0) return new double[] {0, (lo + hi) / 2};
        return new double[] {inside / total, ySum / inside};
    }

    private static double anchor(JsonElement e, int minY, int height, double fallback) {
        if (e == null || e.isJsonObject()) {
            JsonObject o = e == null ? null : e.getAsJsonObject();
            if (o == null) return fallback;
            // Example with minY -64 and height 384: above_bottom 10 resolves to -54 and below_top
            // 0 to 319.
            if (o.has("absolute")) return o.get("absolute").getAsDouble();
            if (o.has("above_bottom")) return minY + o.get("above_bottom").getAsDouble();
            if (o.has("below_top")) return minY + height - 1 - o.get("below_top").getAsDouble();
            return fallback;
        }
        // A bare number is treated as an absolute height.
        return e.isJsonPrimitive() ? e.getAsDouble() : fallback;
    }

    /** Walks encoded JSON and collects every block named by a "Name" key or
     *  by a key ending in "block". */
    private static void collectBlocks(JsonElement e, Set<Block> out) {
        if (e == null) return;
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) collectBlocks(c, out);
        } else if (e.isJsonObject()) {
            for (var m : e.getAsJsonObject().entrySet()) {
                String k = m.getKey();
                // Only string or number values are resolved; an object or array under such a key
                // is walked like any other.
                if (m.getValue().isJsonPrimitive() && (k.equals("Name") || k.endsWith("block"))) {
                    Block b = block(m.getValue());
                    // Names that do not resolve to a registered block are ignored.
                    if (b != null && b != Blocks.AIR) out.add(b);
                } else {
                    collectBlocks(m.getValue(), out);
                }
            }
        }
    }

    private static Block block(JsonElement name) {
        if (name == null || !name.isJsonPrimitive()) return null;
        ResourceLocation id = ResourceLocation.tryParse(name.getAsString());
        // Unparsable or unregistered names return null instead of a registry default.
        return id != null && BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id) : null;
    }

    /** Reads a numeric field whether it is a constant, a provider object, a
     *  range, or a weighted distribution. */
    static double number(JsonElement e, double fallback) {
        try {
            if (e == null) return fallback;
            if (e.isJsonPrimitive()) return e.getAsDouble();
            if (!e.isJsonObject()) return fallback;
            JsonObject o = e.getAsJsonObject();
            // A constant provider's value; ranges below count at their midpoint, so min_inclusive
            // 2 and max_inclusive 6 give 4.
            if (o.has("value")) return number(o.get("value"), fallback);
            if (o.has("min_inclusive") && o.has("max_inclusive"))
                return (number(o.get("min_inclusive"), 0) + number(o.get("max_inclusive"), 0)) / 2;
            if (o.has("min") && o.has("max"))
                return (number(o.get("min"), 0) + number(o.get("max"), 0)) / 2;
            // Weighted mean: entries of weight 3 with data 1 and weight 1 with data 5 give (3 + 5)
            // / 4 = 2; entries without weight count as 1.
            if (o.has("distribution") && o.get("distribution").isJsonArray()) {
                double sum = 0, w = 0;
                for (JsonElement d : o.getAsJsonArray("distribution")) {
                    if (!d.isJsonObject()) continue;
                    double wt = number(d.getAsJsonObject().get("weight"), 1);
                    sum += wt * number(d.getAsJsonObject().get("data"), 0);
                    w += wt;
                }
                if (w > 0) return sum / w;
            }
            // Wrapped providers count at their source's value, without any clamping applied.
            if (o.has("source")) return number(o.get("source"), fallback);
            return fallback;
        } catch (Exception ex) {
            return fallback;
        }
    }

    /** Natural if generated naturally, or if it is an ore with measured veins. */
    static boolean isNatural(Block b) {
        // && binds tighter than ||, so a block with vein data is natural only when isOre() also
        // holds.
        return NATURAL.containsKey(b) || ORES.containsKey(b) && isOre(b);
    }

    /** Whether a block counts as ore: the ores tags, ore drops, or an
     *  ore-like registry name. */
    static boolean isOre(Block b) {
        if (b.builtInRegistryHolder().is(Tags.Blocks.ORES)
                || b.asItem().builtInRegistryHolder().is(Tags.Items.ORES)) return true;
        if (Acquisition.hasOreDrops(b)) return true;
        String path = BuiltInRegistries.BLOCK.getKey(b).getPath();
        // Names such as "iron_ore" or "ore_tin" count as ore even without tags.
        return path.endsWith("_ore") || path.startsWith("ore_");
    }

    /** An ore that either has measured veins or carries the ores tags. */
    public static boolean anyOre(Block b) {
        // Unlike isOre(), a name or drop match alone is not enough; there must be veins or an ores
        // tag.
        return isOre(b) && (ORES.containsKey(b)
                || b.builtInRegistryHolder().is(Tags.Blocks.ORES)
                || b.asItem().builtInRegistryHolder().is(Tags.Items.ORES));
    }

    /**
     * A natural block that is common: no feature data at all, at least 8
     * ore blocks per chunk, or a feature placing it at least once per chunk.
     */
    static boolean abundant(Block b) {
        if (!NATURAL.containsKey(b)) return false;
        Map<String, Stat> ore = ORES.get(b);
        Map<String, Double> f = FREQUENCY.get(b);
        // A natural block with no feature data, such as a default block or a surface rule block,
        // counts as abundant.
        if (ore == null && f == null) return true;
        if (ore != null && perChunk(b) >= 8) return true;
        // Uses the dimension where its features run most often.
        return f != null && f.values().stream().mapToDouble(Double::doubleValue).max().orElse(0) >= 1;
    }

    /** Ore blocks per chunk in the dimension where this ore is most common. */
    static double perChunk(Block b) {
        Map<String, Stat> m = ORES.get(b);
        if (m == null) return 0;
        return m.values().stream().mapToDouble(s -> s.perChunk).max().orElse(0);
    }

    /** The dimensions that generate or host this block, if any. */
    static Set<String> dimensionsOf(Block b) {
        // A fresh set, so callers can change it without touching NATURAL.
        Set<String> d = new HashSet<>(NATURAL.getOrDefault(b, Set.of()));
        Map<String, Stat> o = ORES.get(b);
        if (o != null) d.addAll(o.keySet());
        return d;
    }

    /** The structure templates that place this block, and in how many spots. */
    static List<Map.Entry<String, Integer>> templatesWith(Block b) {
        // Returns the stored list itself, or an immutable empty list when the block is in no
        // template.
        return TEMPLATES.getOrDefault(b, List.of());
    }

    /** @return -1 when the block is not natural. */
    static double blockPrice(Block b) {
        if (!isNatural(b)) return -1;
        double hard = Acquisition.hardnessFactor(b);
        // oreBase = ORE_VALUE × TOOL_TIER_STEP^tier × hardness; with a step of 2 and tier 3 the
        // step part is 8.
        int tier = Acquisition.toolTier(b);
        // Ore base value rises with the tool tier needed and the block's hardness.
        double oreBase = TorleTraConfig.ORE_VALUE.get()
                * Math.pow(TorleTraConfig.TOOL_TIER_STEP.get(), tier) * hard;
        double exponent = TorleTraConfig.SCARCITY_EXPONENT.get();
        boolean ore = isOre(b);
        Map<String, Stat> veins = ORES.get(b);
        // Each dimension with veins gets its own price and the cheapest wins, so the easiest place
        // to mine sets the value.
        if (ore && veins != null && !veins.isEmpty()) {
            double best = Double.MAX_VALUE;
            for (var e : veins.entrySet()) {
                Stat s = e.getValue();
                if (s.perChunk <= 0) continue;
                // avgY is the perChunk-weighted mean height over all features placing the ore in
                // that dimension.
                double avgY = s.ySum / s.perChunk;
                double v = oreBase * dimensionFactor(e.getKey()) * depthFactor(e.getKey(), avgY)
                        * Math.pow(REFERENCE / s.perChunk, exponent);
                best = Math.min(best, v);
            }
            // If every dimension's perChunk is zero the ore falls through to the typical vein
            // frequency below.
            if (best < Double.MAX_VALUE) return best;
        }
        Set<String> dims = dimensionsOf(b);
        // Blocks with no known dimension use a guess from Acquisition.
        double dim = dims.isEmpty() ? Acquisition.dimensionGuess(b) : bestDimension(dims);
        // An ore without measured veins is priced at the typical vein frequency.
        if (ore) return oreBase * dim * Math.pow(REFERENCE / typicalOre, exponent);
        // Non-ore natural blocks are priced from BLOCK_VALUE, scaled by tool, hardness, dimension
        // and feature rarity.
        return TorleTraConfig.BLOCK_VALUE.get() * Acquisition.toolFactor(b) * hard * dim * rarity(b);
    }

    /** The easiest of several dimensions governs abundance. */
    static double bestDimension(Set<String> dims) {
        // The lowest factor wins; an empty set gives 1.
        return dims.isEmpty() ? 1 : dims.stream().mapToDouble(Worldgen::dimensionFactor).min().orElse(1);
    }

    /** The overworld is the baseline; dimensions without sky light and with
     *  no ceiling count as void, the rest as roofed. */
    static double dimensionFactor(String dim) {
        double roofed = TorleTraConfig.ROOFED_DIMENSION_FACTOR.get();
        double voidDim = TorleTraConfig.VOID_DIMENSION_FACTOR.get();
        if (dim.equals("minecraft:overworld")) return 1.0;
        DimInfo d = DIMS.get(dim);
        // Before a scan, or for a skipped dimension, only the_end is treated as void and every
        // other id as roofed.
        if (d == null) {
            return dim.equals("minecraft:the_end") ? voidDim : roofed;
        }
        if (d.ceiling()) return roofed;
        // With no ceiling, no sky light means void; a sky-lit dimension other than the overworld
        // still counts as roofed.
        if (!d.skyLight()) return voidDim;
        return roofed;
    }

    /**
     * Price increase per block of depth below the dimension's own sea level,
     * for open sky-lit dimensions only.
     */
    private static double depthFactor(String dim, double avgY) {
        DimInfo d = DIMS.get(dim);
        if (d == null || d.ceiling() || !d.skyLight()) return 1;
        // Example: sea level 63 and mean height 15 give depth 48, so the factor is 1 + 48 ×
        // DEPTH_PER_BLOCK; ores above sea level get 1.
        double depth = Math.max(0, d.seaLevel() - avgY);
        return 1 + depth * TorleTraConfig.DEPTH_PER_BLOCK.get();
    }

    /** The factor of the easiest dimension this mob spawns in naturally, or
     *  0 if it has no natural spawn. */
    static double mobDimension(EntityType<?> type) {
        Map<String, Double> dims = MOB_SHARE.get(type);
        // 0 marks mobs with no biome spawn entry.
        if (dims == null || dims.isEmpty()) return 0;
        return bestDimension(dims.keySet());
    }

    /**
     * Rarity of a naturally spawning mob from its own spawn weights.
     * Returns 0 for mobs without a natural spawn, otherwise between 1 and 4.
     */
    static double mobSpawnRarity(EntityType<?> type) {
        Map<String, Double> dims = MOB_SHARE.get(type);
        if (dims == null || dims.isEmpty()) return 0;
        // Uses the dimension where the mob has its largest share.
        double share = dims.values().stream().mapToDouble(Double::doubleValue).max().orElse(0);
        if (share <= 0) return 0;
        // A share of 0.05 gives 1, 0.005 gives 10^0.35 ≈ 2.24, and shares above 0.05 are raised to
        // 1.
        return Math.max(1, Math.min(4, Math.pow(0.05 / share, 0.35)));
    }

    /** @return true if any structure's spawn overrides include the mob. */
    static boolean spawnsInStructures(EntityType<?> type) {
        return STRUCTURE_MOBS.contains(type);
    }

    /** The highest factor among a namespace's own dimensions, or 0 if it
     *  has none or is minecraft. */
    static double namespaceDimension(String namespace) {
        double best = 0;
        for (String dim : DIMS.keySet()) {
            // The minecraft namespace always yields 0; other namespaces match dimension ids
            // starting with "namespace:".
            if (dim.startsWith(namespace + ":") && !namespace.equals("minecraft"))
                best = Math.max(best, dimensionFactor(dim));
        }
        return best;
    }

    private static double rarity(Block b) {
        Map<String, Double> f = FREQUENCY.get(b);
        if (f == null || f.isEmpty()) return 1;
        // Uses the dimension where the block's features run most often.
        double best = f.values().stream().mapToDouble(Double::doubleValue).max().orElse(0);
        if (best <= 0) return 1;
        // Features that run rarely in their best dimension make the block
        // rarer, between 1 and 5.
        return Math.max(1, Math.min(5, Math.pow(0.3 / best, 0.3)));
    }

    static CompoundTag save() {
        CompoundTag t = new CompoundTag();
        CompoundTag ores = new CompoundTag();
        // Each ore maps dimension ids to a two-element list of perChunk then ySum, which load()
        // reads back by position.
        ORES.forEach((b, m) -> {
            CompoundTag c = new CompoundTag();
            m.forEach((dim, st) -> {
                ListTag x = new ListTag();
                x.add(DoubleTag.valueOf(st.perChunk));
                x.add(DoubleTag.valueOf(st.ySum));
                c.put(dim, x);
            });
            ores.put(BuiltInRegistries.BLOCK.getKey(b).toString(), c);
        });
        t.put("ores", ores);
        CompoundTag nat = new CompoundTag();
        // Dimension ids are sorted and joined with "|", which load() splits on.
        NATURAL.forEach((b, dims) -> nat.putString(BuiltInRegistries.BLOCK.getKey(b).toString(), String.join("|", new TreeSet<>(dims))));
        t.put("natural", nat);
        t.put("frequency", byBlock(FREQUENCY));
        CompoundTag dims = new CompoundTag();
        // Stored as [sea level, ceiling, sky light] with booleans as 1 or 0; load() accepts only
        // arrays of exactly three.
        DIMS.forEach((d, i) -> dims.putIntArray(d, new int[] {i.seaLevel(), i.ceiling() ? 1 : 0, i.skyLight() ? 1 : 0}));
        t.put("dims", dims);
        CompoundTag mobs = new CompoundTag();
        MOB_SHARE.forEach((e, m) -> {
            CompoundTag c = new CompoundTag();
            m.forEach(c::putDouble);
            mobs.put(BuiltInRegistries.ENTITY_TYPE.getKey(e).toString(), c);
        });
        t.put("mobs", mobs);
        ListTag sm = new ListTag();
        STRUCTURE_MOBS.forEach(e -> sm.add(StringTag.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(e).toString())));
        t.put("structureMobs", sm);
        CompoundTag tp = new CompoundTag();
        TEMPLATES.forEach((b, list) -> {
            CompoundTag c = new CompoundTag();
            for (var e : list) c.putInt(e.getKey(), e.getValue());
            tp.put(BuiltInRegistries.BLOCK.getKey(b).toString(), c);
        });
        t.put("templates", tp);
        t.putDouble("typicalOre", typicalOre);
        // Saved so a loaded state reports the same template count as the scan did.
        t.putInt("templatesRead", templatesRead);
        return t;
    }

    /**
     * Writes block id to a compound of dimension id to number, the layout load() reads for
     * "frequency".
     */
    private static CompoundTag byBlock(Map<Block, Map<String, Double>> m) {
        CompoundTag out = new CompoundTag();
        m.forEach((b, d) -> {
            CompoundTag c = new CompoundTag();
            d.forEach(c::putDouble);
            out.put(BuiltInRegistries.BLOCK.getKey(b).toString(), c);
        });
        return out;
    }

    private static Block block(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // Returns null for ids not in the block registry, so load() drops entries for blocks that
        // are no longer registered.
        return rl != null && BuiltInRegistries.BLOCK.containsKey(rl) ? BuiltInRegistries.BLOCK.get(rl) : null;
    }

    /**
     * Makes the next scanTemplates() read the templates again; templatesRead keeps its old value
     * until then.
     */
    static void forgetTemplates() {
        templatesServer = new WeakReference<>(null);
        TEMPLATES.clear();
    }

    /**
     * Missing sections read as empty and leave their maps empty; entries naming unregistered
     * blocks or entity types are skipped.
     */
    static void load(CompoundTag t, net.minecraft.server.MinecraftServer server) {
        ORES.clear();
        NATURAL.clear();
        FREQUENCY.clear();
        DIMS.clear();
        MOB_SHARE.clear();
        STRUCTURE_MOBS.clear();
        TEMPLATES.clear();
        CompoundTag ores = t.getCompound("ores");
        for (String k : ores.getAllKeys()) {
            Block b = block(k);
            if (b == null) continue;
            CompoundTag c = ores.getCompound(k);
            Map<String, Stat> m = new HashMap<>();
            for (String dim : c.getAllKeys()) {
                ListTag x = c.getList(dim, Tag.TAG_DOUBLE);
                Stat st = new Stat();
                st.perChunk = x.getDouble(0);
                st.ySum = x.getDouble(1);
                m.put(dim, st);
            }
            ORES.put(b, m);
        }
        CompoundTag nat = t.getCompound("natural");
        for (String k : nat.getAllKeys()) {
            Block b = block(k);
            if (b == null) continue;
            String v = nat.getString(k);
            // An empty string is kept as an empty set, since splitting it would give one empty
            // dimension id.
            NATURAL.put(b, v.isEmpty() ? new HashSet<>() : new HashSet<>(List.of(v.split("\\|"))));
        }
        CompoundTag fr = t.getCompound("frequency");
        for (String k : fr.getAllKeys()) {
            Block b = block(k);
            if (b == null) continue;
            CompoundTag c = fr.getCompound(k);
            Map<String, Double> m = new HashMap<>();
            for (String d : c.getAllKeys()) m.put(d, c.getDouble(d));
            FREQUENCY.put(b, m);
        }
        CompoundTag dims = t.getCompound("dims");
        for (String d : dims.getAllKeys()) {
            int[] a = dims.getIntArray(d);
            if (a.length == 3) DIMS.put(d, new DimInfo(a[0], a[1] != 0, a[2] != 0));
        }
        CompoundTag mobs = t.getCompound("mobs");
        for (String k : mobs.getAllKeys()) {
            ResourceLocation rl = ResourceLocation.tryParse(k);
            if (rl == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) continue;
            CompoundTag c = mobs.getCompound(k);
            Map<String, Double> m = new HashMap<>();
            for (String d : c.getAllKeys()) m.put(d, c.getDouble(d));
            MOB_SHARE.put(BuiltInRegistries.ENTITY_TYPE.get(rl), m);
        }
        ListTag sm = t.getList("structureMobs", Tag.TAG_STRING);
        for (int i = 0; i < sm.size(); i++) {
            ResourceLocation rl = ResourceLocation.tryParse(sm.getString(i));
            if (rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl))
                STRUCTURE_MOBS.add(BuiltInRegistries.ENTITY_TYPE.get(rl));
        }
        CompoundTag tp = t.getCompound("templates");
        for (String k : tp.getAllKeys()) {
            Block b = block(k);
            if (b == null) continue;
            CompoundTag c = tp.getCompound(k);
            List<Map.Entry<String, Integer>> list = new ArrayList<>();
            // Paths are sorted, matching the order scanTemplates() produced from sorted template
            // ids.
            for (String path : new TreeSet<>(c.getAllKeys())) list.add(Map.entry(path, c.getInt(path)));
            TEMPLATES.put(b, list);
        }
        typicalOre = t.getDouble("typicalOre");
        templatesRead = t.getInt("templatesRead");
        // Marks templates as read for this server, so a following scan() keeps the loaded
        // TEMPLATES instead of reading them again.
        templatesServer = new WeakReference<>(server);
    }

    /**
     * What dimensionFactor() and depthFactor() need about a dimension: its sea level, whether it
     * has a ceiling, and whether it has sky light.
     */
    private record DimInfo(int seaLevel, boolean ceiling, boolean skyLight) {}
}
