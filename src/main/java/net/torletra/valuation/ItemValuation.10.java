package net.torletra.valuation;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.wallet.EconomyStats;

public final class ItemValuation {

    /** What knowledge an item's price came from. */
    public enum Source { FIXED, MINED, FARM, LOOT, RECIPE, TAG, FOOD, ESTIMATE }

    private static final Object2DoubleOpenHashMap<Item> VALUES = new Object2DoubleOpenHashMap<>();
    private static final Object2DoubleOpenHashMap<Item> FOUND = new Object2DoubleOpenHashMap<>();
    private static final Object2DoubleOpenHashMap<Item> FOUND_RAW = new Object2DoubleOpenHashMap<>();
    /** Where each price came from. */
    private static final Map<Item, Source> SOURCE = new HashMap<>();
    /** The recipe a crafted item was priced by. */
    private static final Map<Item, ResourceLocation> RECIPE_USED = new HashMap<>();
    /** A one-line derivation of each item's price. */
    private static final Map<Item, String> WHY = new HashMap<>();
    private static final Set<Item> ESTIMATED = new HashSet<>();
    private static final Object2DoubleOpenHashMap<Item> DIFFICULTY = new Object2DoubleOpenHashMap<>();
    private static final Map<Item, String> HOW = new HashMap<>();
    private static final Map<Item, Double> GUARDED = new HashMap<>();
    private static Map<Item, List<RecipeShape>> recipesByOutput = Map.of();
    private static Item[] lootItems = new Item[0];
    private static String[] lootNamespaces = new String[0];
    private static Map<String, Double> books;
    private static long dealsDay;
    private static final Map<Item, Double> sellFactors;
    private static final Set<Item> FARM_PROOF;
    private static final Map<Item, String> SELL_CAPPED;
    private static final Map<Item, SellTier> TIERS;
    private static final Set<Item> ANCHORED;
    private static final Map<Item, Double> MATCHED;
    private static final Map<Item, Confidence> CONFIDENCE;
    private static final Map<Item, String> FLAGS;
    private static final Map<Item, Double> RECHECKED;
    private static final Map<Item, ItemClass> CLASSES;
    private static final Map<Item, String> VALUE_WHY;
    private static final Object2DoubleOpenHashMap<Item> COST;
    static LootBags.Book[] lootBook;
    static boolean[][] lootThemes;
    static int[] lootRarity;
    private static final Map<Item, Integer> LOOT_INDEX;
    private static boolean fromCacheNow;

    public enum Confidence { LOW, MEDIUM, HIGH }

    enum Kind {
        CRAFTING,
        COOKING,
        CAMPFIRE,
        CUTTING,
        SMITHING,
        CONVERSION,
        TRADE,
        MACHINE;

        /**
         * Smelting, blasting and smoking all map to COOKING. Any type not named here becomes
         * MACHINE.
         */
        static Kind of(RecipeType<?> type) {
            if (type == RecipeType.CRAFTING) {
                return CRAFTING;
            }
            if (type != RecipeType.SMELTING && type != RecipeType.BLASTING && type != RecipeType.SMOKING) {
                if (type == RecipeType.CAMPFIRE_COOKING) {
                    return CAMPFIRE;
                }
                if (type == RecipeType.STONECUTTING) {
                    return CUTTING;
                }
                if (type == RecipeType.SMITHING) {
                    return SMITHING;
                }
                return MACHINE;
            }
            return COOKING;
        }
    }

    public record LootEntry(Item item, LootBags.Book book, String namespace, int rarity, int themes) {}

    /** Every loot pool item with its themes packed into a bit mask by theme ordinal. */
    public static List<LootEntry> lootEntries() {
        // lootThemes is indexed [theme][item]. Each theme sets bit 1 << ordinal, so themes 0 and 2
        // give mask 5; an int mask holds at most 32 themes.
        List<LootEntry> out = new ArrayList<>(lootItems.length);
        for (int i = 0; i < lootItems.length; i++) {
            int mask = 0;
            for (LootTheme t : LootTheme.values()) {
                if (lootThemes[t.ordinal()][i]) {
                    mask |= 1 << t.ordinal();
                }
            }
            out.add(new LootEntry(lootItems[i], lootBook[i], lootNamespaces[i], lootRarity[i], mask));
        }
        return out;
    }

    /** The item's loot rarity, or -1 when it is not in the loot pool. */
    public static int lootRarity(Item item) {
        Integer i = LOOT_INDEX.get(item);
        return i == null ? -1 : lootRarity[i];
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    static Item[] lootItems() {
        return lootItems;
    }

    static String[] lootNamespaces() {
        return lootNamespaces;
    }

    /**
     * A zero or negative value gives 0, never a negative total; 2.5 each × 16 gives 40.
     */
    public static double stackValue(ItemStack stack) {
        double v = value(stack.getItem());
        return v > 0.0 ? v * stack.getCount() : 0.0;
    }

    private static Path cacheFile(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("torletra").resolve("price_cache.dat");
    }

    /** A hash of everything the prices depend on: mods, packs, scripts, config, overrides, items, tags and recipes. */
    private static String cacheKey(MinecraftServer server, List<RecipeShape> shapes) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // With the torletra.verifyCache system property set, every hashed line is also written
        // to a timestamped file beside the cache, for comparing keys.
        List<String> debug = Boolean.getBoolean("torletra.verifyCache") ? new ArrayList<>() : null;
        Consumer<String> add = line -> {
            // Each line ends with a newline, so adjacent lines cannot run together; "ab"+"c" and
            // "a"+"bc" give different hashes.
            md.update((line + "\n").getBytes(StandardCharsets.UTF_8));
            if (debug != null) {
                debug.add(line);
            }
        };
        // Changing this text invalidates every existing cache.
        add.accept("format 3 17.6.0");
        try {
            // Hashes this mod's own jar. When it is not a regular file, or anything throws, no
            // line is added.
            Path jar = ModList.get().getModFileById("torletra").getFile().getFilePath();
            if (Files.isRegularFile(jar)) {
                add.accept(HexFormat.of()
                        .formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar))));
            }
        } catch (Throwable e) {}
        List<String> mods = new ArrayList<>();
        ModList.get().getMods().forEach(m -> mods.add(m.getModId() + "@" + m.getVersion()));
        Collections.sort(mods);
        mods.forEach(add);
        server.getPackRepository().getSelectedIds().forEach(add);
        for (Path dir : List.of(server.getWorldPath(LevelResource.DATAPACK_DIR),
                server.getServerDirectory().resolve("kubejs").resolve("server_scripts"),
                server.getServerDirectory().resolve("kubejs").resolve("data"))) {
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> walk = Files.walk(dir)) {
                walk.filter(Files::isRegularFile).sorted().forEach(f -> {
                    try {
                        // Files count by path, size and modification time, not by content, so just
                        // touching a file changes the key.
                        add.accept(dir.relativize(f) + " " + Files.size(f) + " "
                                + Files.getLastModifiedTime(f).toMillis());
                    } catch (Exception ignored) {}
                });
            }
        }
        configValues(TorleTraConfig.SPEC.getValues(), "", add);
        // A TreeMap gives the overrides a stable order before they are turned into text.
        add.accept(String.valueOf(new TreeMap<>(PriceOverrides.get(server).all())));
        new TreeSet<>(BuiltInRegistries.ITEM.keySet().stream().map(Object::toString).toList()).forEach(add);
        List<String> tags = new ArrayList<>();
        BuiltInRegistries.ITEM.getTags()
                .forEach(p -> tags.add(p.getFirst().location() + " " + p.getSecond().size()));
        Collections.sort(tags);
        tags.forEach(add);
        List<String> rs = new ArrayList<>(shapes.size());
        for (RecipeShape r : shapes) {
            // Villager trades never feed the key, so changes that only affect trades reuse the
            // cache.
            if (r.kind == Kind.TRADE) {
                continue;
            }
            StringBuilder b = new StringBuilder();
            // Conversions contribute only their namespace, not the full id, so renaming them alone
            // leaves the key unchanged.
            b.append(r.kind != Kind.CONVERSION && r.kind != Kind.TRADE ? r.id.toString() : r.id.getNamespace())
                    .append(' ').append(BuiltInRegistries.ITEM.getKey(r.output)).append(' ').append(r.count).append(' ')
                    .append(r.kind).append(' ').append(r.partial).append(' ').append(r.extra).append(' ')
                    .append(r.extraWhat);
            List<String> slots = new ArrayList<>();
            for (Item[] opts : r.slots) {
                List<String> o = new ArrayList<>();
                for (Item x : opts) {
                    o.add(BuiltInRegistries.ITEM.getKey(x).toString());
                }
                Collections.sort(o);
                slots.add(String.join(",", o));
            }
            // Slots are sorted, so two recipes with the same slots in another order hash the same.
            Collections.sort(slots);
            for (String x : slots) {
                b.append(" [").append(x).append(']');
            }
            rs.add(b.toString());
        }
        Collections.sort(rs);
        rs.forEach(add);
        if (debug != null) {
            Files.write(cacheFile(server).resolveSibling("price_cache_key." + System.currentTimeMillis() + ".txt"),
                    debug);
        }
        return HexFormat.of().formatHex(md.digest());
    }

    /** A fingerprint of the economy and player feedback; play since the last pricing changes it. */
    private static String liveState(MinecraftServer server) {
        // Rounds the price scale to 4 decimals and player hours to 1, so smaller drift does not
        // force a reprice. If a part fails, fixed text is used instead, so it still matches a save
        // that failed the same way.
        StringBuilder b = new StringBuilder();
        try {
            EconomyStats st = EconomyStats.get(server);
            long[] e = st.earnings();
            b.append(String.format(Locale.ROOT, "%.4f %.1f %d %d", st.priceScale(),
                    st.playerHours(), e[0], e[1]));
        } catch (Throwable t) {
            b.append("no economy");
        }
        try {
            // The feedback enters only as the hashCode of its NBT text.
            b.append(' ')
                    .append(PlayerFeedback.get(server).save(new CompoundTag(), server.registryAccess()).toString()
                    .hashCode());
        } catch (Throwable t) {
            b.append(" no feedback");
        }
        return b.toString();
    }

    /** Copies of the recipes with sorted slot options, in a stable order. */
    private static List<RecipeShape> normalized(List<RecipeShape> shapes) {
        Function<Item, String> id = item -> BuiltInRegistries.ITEM.getKey(item).toString();
        List<RecipeShape> out = new ArrayList<>(shapes.size());
        // Keyed by identity, so every copy gets its own sort key whatever RecipeShape.equals does.
        Map<RecipeShape, String> sortKey = new IdentityHashMap<>();
        for (RecipeShape r : shapes) {
            Item[][] slots = new Item[r.slots.length][];
            for (int i = 0; i < slots.length; i++) {
                slots[i] = r.slots[i].clone();
                Arrays.sort(slots[i], Comparator.comparing(id));
            }
            RecipeShape n = new RecipeShape(r.id, r.output, r.count, slots, r.kind, r.partial, r.extra, r.extraWhat,
                    r.label);
            StringBuilder k = new StringBuilder();
            // Conversions and trades sort by kind name instead of id. Ties fall to output, count,
            // label and slots, and the stable sort keeps input order when all of these are equal.
            k.append(r.kind != Kind.CONVERSION && r.kind != Kind.TRADE ? r.id.toString() : r.kind.name()).append('|')
                    .append(id.apply(r.output)).append('|').append(r.count).append('|').append(r.label);
            List<String> ss = new ArrayList<>();
            for (Item[] o : slots) {
                StringBuilder x = new StringBuilder();
                for (Item i : o) {
                    x.append(id.apply(i)).append(',');
                }
                ss.add(x.toString());
            }
            k.append('|').append(String.join(";", ss));
            sortKey.put(n, k.toString());
            out.add(n);
        }
        out.sort(Comparator.comparing(sortKey::get));
        return out;
    }

    private static void configValues(UnmodifiableConfig cfg, String prefix, Consumer<String> add) {
        // Keys are sorted, and nested sections recurse with a dotted prefix, such as "a.b=1".
        // ConfigValue entries contribute their current value.
        for (Map.Entry<String, Object> e : new TreeMap<>(cfg.valueMap()).entrySet()) {
            Object v = e.getValue();
            if (v instanceof UnmodifiableConfig sub) {
                configValues(sub, prefix + e.getKey() + ".", add);
                continue;
            }
            if (v instanceof ModConfigSpec.ConfigValue<?> cv) {
                add.accept(prefix + e.getKey() + "=" + cv.get());
                continue;
            }
            add.accept(prefix + e.getKey() + "=" + v);
        }
    }

    /**
     * Must list every map that saveCache writes and fromCache reads, plus Balance; a new
     * restorable map needs all three places updated or stale data survives a restore.
     */
    private static void clearRestorable() {
        VALUES.clear();
        FOUND.clear();
        FOUND_RAW.clear();
        SOURCE.clear();
        RECIPE_USED.clear();
        WHY.clear();
        ESTIMATED.clear();
        DIFFICULTY.clear();
        HOW.clear();
        GUARDED.clear();
        MATCHED.clear();
        CONFIDENCE.clear();
        RECHECKED.clear();
        CLASSES.clear();
        VALUE_WHY.clear();
        COST.clear();
        ANCHORED.clear();
        sellFactors.clear();
        FARM_PROOF.clear();
        TIERS.clear();
        SELL_CAPPED.clear();
        FLAGS.clear();
        Balance.reset();
    }

    private static void saveCache(MinecraftServer server, String key) throws Exception {
        CompoundTag root = new CompoundTag();
        root.putInt("format", 3);
        root.putString("key", key);
        root.putString("live", liveState(server));
        root.put("worldgen", Worldgen.save());
        CompoundTag items = new CompoundTag();
        // Air is skipped, and an item with no data at all writes no entry.
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) {
                continue;
            }
            CompoundTag c = new CompoundTag();
            if (VALUES.containsKey(item)) {
                c.putDouble("v", VALUES.getDouble(item));
            }
            if (FOUND.containsKey(item)) {
                c.putDouble("f", FOUND.getDouble(item));
            }
            if (FOUND_RAW.containsKey(item)) {
                c.putDouble("fr", FOUND_RAW.getDouble(item));
            }
            if (SOURCE.containsKey(item)) {
                c.putString("src", SOURCE.get(item).name());
            }
            if (RECIPE_USED.containsKey(item)) {
                c.putString("rec", RECIPE_USED.get(item).toString());
            }
            if (WHY.containsKey(item)) {
                c.putString("why", WHY.get(item));
            }
            if (ESTIMATED.contains(item)) {
                c.putBoolean("est", true);
            }
            if (DIFFICULTY.containsKey(item)) {
                c.putDouble("d", DIFFICULTY.getDouble(item));
            }
            if (HOW.containsKey(item)) {
                c.putString("how", HOW.get(item));
            }
            if (GUARDED.containsKey(item)) {
                c.putDouble("g", GUARDED.get(item));
            }
            if (MATCHED.containsKey(item)) {
                c.putDouble("m", MATCHED.get(item));
            }
            if (CONFIDENCE.containsKey(item)) {
                c.putString("conf", CONFIDENCE.get(item).name());
            }
            if (RECHECKED.containsKey(item)) {
                c.putDouble("rch", RECHECKED.get(item));
            }
            if (CLASSES.containsKey(item)) {
                c.putString("cls", CLASSES.get(item).name());
            }
            if (VALUE_WHY.containsKey(item)) {
                c.putString("vw", VALUE_WHY.get(item));
            }
            if (COST.containsKey(item)) {
                c.putDouble("cost", COST.getDouble(item));
            }
            if (ANCHORED.contains(item)) {
                c.putBoolean("anc", true);
            }
            if (sellFactors.containsKey(item)) {
                c.putDouble("sf", sellFactors.get(item));
            }
            if (FARM_PROOF.contains(item)) {
                c.putBoolean("fp", true);
            }
            if (TIERS.containsKey(item)) {
                // The tier is stored as its ordinal in one byte.
                c.putByte("tier", (byte) TIERS.get(item).ordinal());
            }
            if (SELL_CAPPED.containsKey(item)) {
                c.putString("sc", SELL_CAPPED.get(item));
            }
            // Empty compounds are left out, which keeps the file small.
            if (!c.isEmpty()) {
                items.put(BuiltInRegistries.ITEM.getKey(item).toString(), c);
            }
        }
        root.put("items", items);
        ListTag flags = new ListTag();
        FLAGS.forEach((flagged, why) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", BuiltInRegistries.ITEM.getKey(flagged).toString());
            entry.putString("why", why);
            flags.add(entry);
        });
        root.put("flags", flags);
        ListTag report = new ListTag();
        Balance.lines().forEach(l -> report.add(StringTag.valueOf(l)));
        root.put("report", report);
        CompoundTag counts = new CompoundTag();
        Balance.counts().forEach(counts::putInt);
        root.put("counts", counts);
        root.put("variants", Variants.save(server.registryAccess()));
        Path file = cacheFile(server);
        Files.createDirectories(file.getParent());
        NbtIo.writeCompressed(root, file);
    }

    /** Restores all prices from the cache file; false when there is none or it no longer matches. */
    private static boolean fromCache(MinecraftServer server) throws Exception {
        Path file = cacheFile(server);
        if (!Files.exists(file)) {
            return false;
        }
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        // Must agree with the format written in saveCache and the "format 3" line hashed into the
        // key; a changed file layout needs both bumped together.
        if (root.getInt("format") != 3) {
            return false;
        }
        // Checked before Worldgen.load and recipe collection, so a stale economy returns early
        // with nothing loaded that needs undoing.
        if (!root.getString("live").equals(liveState(server))) {
            TorleTra.LOGGER.info("Quest Bridge: playing since the last pricing changed the economy; working prices out again");
            return false;
        }
        Worldgen.load(root.getCompound("worldgen"), server);
        // Collected exactly as at save time; a conversion or trade reader that fails here drops
        // its shapes from the key, which then no longer matches if they were read when saving.
        List<RecipeShape> shapes = collectRecipes(server);
        try {
            shapes.addAll(Conversions.collect(server));
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not read in-world conversions: {}", t.toString());
        }
        try {
            shapes.addAll(Trades.collect(server));
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not read villager trades: {}", t.toString());
        }
        // Recipes are normalized before hashing, so the key does not depend on the order recipes
        // were read or the order of a slot's options.
        shapes = normalized(shapes);
        if (!root.getString("key").equals(cacheKey(server, shapes))) {
            // Worldgen state was already loaded above, so a key mismatch has to drop it before
            // pricing runs again.
            Worldgen.forgetTemplates();
            TorleTra.LOGGER.info("Quest Bridge: mods, recipes, datapacks or settings changed since the last pricing; working prices out again");
            return false;
        }
        // Rebuilt from the normalized shapes, conversions and trades included, since the index is
        // not stored in the cache.
        Map<Item, List<RecipeShape>> byOutput = new HashMap<>();
        for (RecipeShape r : shapes) {
            byOutput.computeIfAbsent(r.output, ignored -> new ArrayList<>()).add(r);
        }
        recipesByOutput = byOutput;
        countUses(byOutput);
        try {
            Processing.scan();
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not read ore processing: {}", t.toString());
        }
        CompoundTag items = root.getCompound("items");
        for (String k : items.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(k);
            // Ids that no longer parse or are not registered are skipped.
            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                Item item = BuiltInRegistries.ITEM.get(id);
                CompoundTag c = items.getCompound(k);
                if (c.contains("v")) {
                    VALUES.put(item, c.getDouble("v"));
                }
                if (c.contains("f")) {
                    FOUND.put(item, c.getDouble("f"));
                }
                if (c.contains("fr")) {
                    FOUND_RAW.put(item, c.getDouble("fr"));
                }
                if (c.contains("src")) {
                    // An unknown enum name throws IllegalArgumentException out of this method.
                    SOURCE.put(item, Source.valueOf(c.getString("src")));
                }
                if (c.contains("rec")) {
                    RECIPE_USED.put(item, ResourceLocation.parse(c.getString("rec")));
                }
                if (c.contains("why")) {
                    WHY.put(item, c.getString("why"));
                }
                // getBoolean reads false when the flag is absent, which is how saveCache stores
                // false.
                if (c.getBoolean("est")) {
                    ESTIMATED.add(item);
                }
                if (c.contains("d")) {
                    DIFFICULTY.put(item, c.getDouble("d"));
                }
                if (c.contains("how")) {
                    HOW.put(item, c.getString("how"));
                }
                if (c.contains("g")) {
                    GUARDED.put(item, c.getDouble("g"));
                }
                if (c.contains("m")) {
                    MATCHED.put(item, c.getDouble("m"));
                }
                if (c.contains("conf")) {
                    CONFIDENCE.put(item, Confidence.valueOf(c.getString("conf")));
                }
                if (c.contains("rch")) {
                    RECHECKED.put(item, c.getDouble("rch"));
                }
                if (c.contains("cls")) {
                    CLASSES.put(item, ItemClass.valueOf(c.getString("cls")));
                }
                if (c.contains("vw")) {
                    VALUE_WHY.put(item, c.getString("vw"));
                }
                if (c.contains("cost")) {
                    COST.put(item, c.getDouble("cost"));
                }
                if (c.getBoolean("anc")) {
                    ANCHORED.add(item);
                }
                if (c.contains("sf")) {
                    sellFactors.put(item, c.getDouble("sf"));
                }
                if (c.getBoolean("fp")) {
                    FARM_PROOF.add(item);
                }
                if (c.contains("tier")) {
                    // An ordinal past the last tier is clamped to the last tier.
                    TIERS.put(item, SellTier.values()[Math.min(SellTier.values().length - 1, c.getByte("tier"))]);
                }
                if (c.contains("sc")) {
                    SELL_CAPPED.put(item, c.getString("sc"));
                }
            }
        }
        // 10 is the NBT compound tag type; entries of any other type are not read.
        ListTag flags = root.getList("flags", 10);
        for (int i = 0; i < flags.size(); i++) {
            CompoundTag c = flags.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                FLAGS.put(BuiltInRegistries.ITEM.get(id), c.getString("why"));
            }
        }
        List<String> report = new ArrayList<>();
        // 8 is the NBT string tag type.
        ListTag rl = root.getList("report", 8);
        for (int i = 0; i < rl.size(); i++) {
            report.add(rl.getString(i));
        }
        // Keeps the counts in the order they come from the tag.
        Map<String, Integer> counts = new LinkedHashMap<>();
        CompoundTag cc = root.getCompound("counts");
        for (String k : cc.getAllKeys()) {
            counts.put(k, cc.getInt(k));
        }
        Balance.restore(report, counts);
        Variants.load(root.getCompound("variants"), server.registryAccess());
        books = EnchantedBooks.table(server.registryAccess());
        // Books, the loot pool and the loot bag prices are rebuilt from the live registries, not
        // read from the cache.
        buildLootPool(server);
        priceLootBags(server);
        dealsDay = -1L;
        PriceDynamics.clearCaches();
        PriceReport.cached(server);
        // Set only after every step above has succeeded.
        fromCacheNow = true;
        return true;
    }

    /** True when the prices were restored from the cache instead of recomputed. */
    public static boolean fromCache() { return fromCacheNow; }
}
