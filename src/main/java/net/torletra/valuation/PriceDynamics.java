package net.torletra.valuation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.saveddata.SavedData;
import net.torletra.config.TorleTraConfig;
import net.torletra.wallet.EconomyStats;
import net.torletra.wallet.PlayerEconomy;

/**
 * The market's memory. It lives in the overworld's saved data and does
 * three things:
 *
 * <ol>
 *   <li><b>Supply and demand.</b> Trades push a per-item pressure that moves the
 *       price, bounded by the realism tier's band, and recovers toward the base
 *       price day by day.</li>
 *   <li><b>News.</b> Every so often a category of goods gets a shortage or a
 *       glut, and players are told about it in chat. Each story lasts a few
 *       days.</li>
 *   <li><b>Inflation.</b> A slow drift of all prices following the net money
 *       created over the last week.</li>
 * </ol>
 *
 * Everything happens on day boundaries; days that passed while the server was
 * off are caught up in one step.
 */
public class PriceDynamics extends SavedData {
    private static final String NAME = "torletra_prices_dynamic";

    /** What a shortage or a glut is about. */
    public enum Category {
        METALS, GEMS, FOOD, WOOD, BUILDING, GEAR, MACHINES, MOB_DROPS, MAGIC;

        public String key() {
            return "torletra.news.cat." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** One piece of news: a category, how much it is moving price, and when it ends. */
    public record News(Category category, double factor, long endsDay) {
    }

    /**
     * Accumulated supply-and-demand pressure per item (0 means no movement).
     * The price factor is 1 + pressure, clamped to the tier's band.
     */
    private final Map<Item, Double> pressure = new ConcurrentHashMap<>();
    private long day = PlayerEconomy.today();
    private final List<News> news = new CopyOnWriteArrayList<>();
    private double inflation = 1.0;
    /** Day the news was last rolled. */
    private long newsDay = PlayerEconomy.today();

    /** The overworld instance, for the price reader. Null until the server is up. */
    private static volatile PriceDynamics current;

    /**
     * Every lookup also publishes the instance to the static field, so the lock-free price reader
     * sees the same data the server edits.
     */
    public static PriceDynamics get(MinecraftServer server) {
        PriceDynamics d = server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(PriceDynamics::new, PriceDynamics::load, null), NAME);
        current = d;
        return d;
    }

    /**
     * With no instance, factor() and breakdown() fall back to the normal price until get() runs
     * again.
     */
    public static void unload() {
        current = null;
    }

    /**
     * The factor to multiply a buying price by. A pure read on data that is
     * already in memory.
     */
    public static double factor(Item item) {
        PriceDynamics d = current;
        Realism r = Realism.current();
        if (d == null || r == Realism.NONE) return 1.0;
        Double p = d.pressure.get(item);
        // Pressure is stored as an offset from 1.0. For example, pressure 0.3 in a band of 0.8 to
        // 1.25 gives 1.25. An item with no entry skips the band.
        double f = p == null ? 1.0 : Math.max(r.minSupplyDemand, Math.min(r.maxSupplyDemand, 1.0 + p));
        f *= wobble(item, r);
        if (r.newsChance > 0.0) {
            Category c = null;
            boolean looked = false;
            for (News n : d.news) {
                // endsDay is inclusive: a story ending today still applies today.
                if (n.endsDay() < PlayerEconomy.today()) continue;
                // The category lookup is synchronized and may walk the item's tags, so it happens
                // at most once, and only if some story is still running.
                if (!looked) {
                    c = categoryOf(item);
                    looked = true;
                }
                if (n.category() == c) f *= n.factor();
            }
        }
        if (r.inflation > 0.0)
            f *= Math.max(1.0 - r.inflation, Math.min(1.0 + r.inflation, d.inflation));
        // The final clamp can cut off the product of all the parts, so the total may be less
        // extreme than those parts multiplied together.
        return Math.max(r.floor, Math.min(r.ceiling, f));
    }

    /**
     * Why the price of an item is what it is, as one readable line. Each part
     * is named; parts with no effect are left out, so a quiet item reads as a
     * quiet line instead of five zeros.
     */
    public static String breakdown(Item item) {
        PriceDynamics d = current;
        Realism r = Realism.current();
        if (d == null || r == Realism.NONE) return "market: realism NONE, normal price";
        List<String> parts = new ArrayList<>();
        Double p = d.pressure.get(item);
        if (p != null)
            parts.add(pct("supply and demand",
                    Math.max(r.minSupplyDemand, Math.min(r.maxSupplyDemand, 1.0 + p))));
        double w = wobble(item, r);
        // A wobble under half a percent would print as a zero-looking part, so it is left out.
        if (Math.abs(w - 1.0) >= 0.005) parts.add(pct("daily wobble", w));
        Category c = categoryOf(item);
        for (News n : d.activeNews())
            if (n.category() == c)
                parts.add(pct((n.factor() >= 1.0 ? "shortage of " : "glut of ")
                        + c.name().toLowerCase(Locale.ROOT), n.factor()));
        if (r.inflation > 0.0 && Math.abs(d.inflation - 1.0) >= 0.005)
            parts.add(pct("inflation", d.inflation));
        // The total is recomputed through factor(), which also applies the inflation band and the
        // floor and ceiling, so it can differ from the product of the listed parts.
        return String.format(Locale.ROOT, "market (realism %s): %s -> x%.2f buying, x%.2f selling",
                r.name(), parts.isEmpty() ? "nothing" : String.join(", ", parts),
                factor(item), sellFactor(item));
    }

    private static String pct(String what, double f) {
        // For example, 1.25 prints "+25%" and 0.8 prints "-20%".
        return String.format(Locale.ROOT, "%s %+.0f%%", what, (f - 1.0) * 100.0);
    }

    /**
     * The factor to multiply a selling price by: the buying factor, capped at
     * 1.0 so a high market never raises what is paid for sold items.
     */
    public static double sellFactor(Item item) {
        return Math.min(1.0, factor(item));
    }

    // --- Daily wobble -------------------------------------------------------
    //
    // Prices drift a little from day to day. The wobble is a weighted average of
    // a week of daily random draws per item, seeded by the item id and the
    // calendar day and persisted nowhere (it is a pure function of the item and
    // the day), so it costs nothing to keep and nothing to lose. The draw is
    // clamped to three standard deviations and scaled by the tier's wobble.

    private static long wobbleDay = -1L;
    /**
     * Shared by every caller and emptied when the day changes, so it holds at most one day of
     * values.
     */
    private static final Map<Item, Double> WOBBLE = new HashMap<>();

    /**
     * Synchronized because the static cache and its day are shared by every thread that reads
     * prices.
     */
    private static synchronized double wobble(Item item, Realism r) {
        if (r.wobble <= 0.0) return 1.0;
        long today = PlayerEconomy.today();
        if (today != wobbleDay) {
            WOBBLE.clear(); // a new day recomputes; cheap, and never stale.
            wobbleDay = today;
        }
        Double w = WOBBLE.get(item);
        if (w == null) {
            // Seeded by the item id so every item's wobble is its own, stable
            // across restarts. Weighted average of a week of daily draws.
            long seed = BuiltInRegistries.ITEM.getKey(item).toString().hashCode() * 0x9E3779B97F4A7C15L;
            double z = 0.0, norm = 0.0;
            for (int k = 0; k < 7; k++) {
                // Older days weigh less: 1, 0.7, 0.49 and so on. Consecutive days share six of
                // their seven draws, so the wobble drifts rather than jumps.
                double weight = Math.pow(0.7, k);
                z += weight * new java.util.Random(seed ^ ((today - k) * -4658895280553007687L)).nextGaussian();
                // The variance of a weighted sum of independent unit normals is the sum of the
                // squared weights. Over 7 days that is about 1.95, so the sum is divided by about
                // 1.40.
                norm += weight * weight;
            }
            z /= Math.sqrt(norm); // unit variance again
            // The exponential makes up and down moves symmetric in ratio. With a tier wobble of
            // 0.05, z = 3 gives about x1.16 and z = -3 gives about x0.86.
            w = Math.exp(r.wobble * Math.max(-3.0, Math.min(3.0, z)));
            WOBBLE.put(item, w);
        }
        return w;
    }

    // --- News categorisation ----------------------------------------------

    private static final Map<Item, Category> CATEGORY = new HashMap<>();
    private static final Map<Item, List<Item>> RELATED = new HashMap<>();

    /** Drops the per-item caches. */
    public static synchronized void clearCaches() {
        CATEGORY.clear();
        RELATED.clear();
        WOBBLE.clear();
    }

    /** Whether the item has a c: tag whose first path segment is one of these kinds. */
    private static boolean inC(Holder<Item> h, String... kinds) {
        for (net.minecraft.tags.TagKey<Item> t : h.tags().toList()) {
            net.minecraft.resources.ResourceLocation id = t.location();
            if (!id.getNamespace().equals("c")) continue;
            // For example, c:ingots/iron matches the kind "ingots".
            String first = id.getPath().split("/")[0];
            for (String k : kinds) if (first.equals(k)) return true;
        }
        return false;
    }

    /**
     * Which news category an item belongs to. Categories are derived from tags
     * and ItemClass rather than hand-mapped across the whole registry, so they
     * also cover modded items. Null means the item is not in any category and
     * a shortage or glut passes it by.
     */
    static synchronized Category categoryOf(Item item) {
        // containsKey rather than get, because null is a cached answer that means "no category".
        if (CATEGORY.containsKey(item)) return CATEGORY.get(item);
        Category c = null;
        try {
            Holder<Item> h = BuiltInRegistries.ITEM.wrapAsHolder(item);
            ItemClass cls = ItemValuation.classOf(item);
            // The first matching rule wins, so the order of these checks decides which category an
            // item with several tags gets.
            if (inC(h, "ingots", "nuggets", "raw_materials", "ores", "storage_blocks"))
                c = Category.METALS;
            else if (inC(h, "gems")) c = Category.GEMS;
            else if (cls == ItemClass.FOOD || inC(h, "foods", "crops")) c = Category.FOOD;
            else if (h.is(net.minecraft.tags.ItemTags.LOGS) || h.is(net.minecraft.tags.ItemTags.PLANKS))
                c = Category.WOOD;
            else if (cls == ItemClass.TOOL || cls == ItemClass.WEAPON || cls == ItemClass.RANGED_WEAPON
                    || cls == ItemClass.ARMOR || cls == ItemClass.SHIELD) c = Category.GEAR;
            else if (cls == ItemClass.MACHINE || cls == ItemClass.REDSTONE || cls == ItemClass.POWERED_ITEM)
                c = Category.MACHINES;
            else if (item == net.minecraft.world.item.Items.ENCHANTED_BOOK
                    || item == net.minecraft.world.item.Items.EXPERIENCE_BOTTLE
                    || item == net.minecraft.world.item.Items.POTION
                    || item == net.minecraft.world.item.Items.SPLASH_POTION
                    || item == net.minecraft.world.item.Items.LINGERING_POTION
                    || cls == ItemClass.CONSUMABLE) c = Category.MAGIC;
            else if (ItemValuation.howObtained(item).startsWith("mob:")) c = Category.MOB_DROPS;
            else if (cls == ItemClass.BUILDING_BLOCK || cls == ItemClass.DECORATION)
                c = Category.BUILDING;
        } catch (Throwable ignored) {
            // An item that cannot be categorised belongs to no category.
        }
        // A failed lookup is cached as null too, so it is not retried until clearCaches().
        CATEGORY.put(item, c);
        return c;
    }

    // --- Related items ----------------------------------------------------
    //
    // Trading one item also nudges the items it can substitute for. The group
    // is the item's smallest c: tag with a "/" in its path, found on the item
    // itself, so nobody maintains a list by hand and modded items are covered.

    private static synchronized List<Item> related(Item item) {
        List<Item> known = RELATED.get(item);
        // An empty list is cached as well, so items without a group do not rescan their tags.
        if (known != null) return known;
        List<Item> out = new ArrayList<>();
        try {
            int best = Integer.MAX_VALUE;
            for (net.minecraft.tags.TagKey<Item> t : BuiltInRegistries.ITEM.wrapAsHolder(item).tags().toList()) {
                if (!t.location().getNamespace().equals("c")) continue;
                if (!t.location().getPath().contains("/")) continue; // not a substitutability group
                var set = BuiltInRegistries.ITEM.getTag(t);
                if (set.isEmpty()) continue;
                // size >= 2: a group with no other member has nothing to spread
                // to. size <= 64: large tags share a name rather than a
                // substitutability relationship, so they are not spread to.
                // The smallest qualifying group wins.
                if (set.get().size() < 2 || set.get().size() > 64
                        || set.get().size() >= best) continue;
                best = set.get().size();
                out.clear();
                // The group never includes the traded item itself.
                for (Holder<Item> h : set.get()) if (h.value() != item) out.add(h.value());
            }
        } catch (Throwable ignored) {
            // A group we cannot read is simply not spread to.
        }
        RELATED.put(item, out);
        return out;
    }

    /** Admin freeze: the day still advances (decay must not pile up behind it)
     *  but nothing moves, nothing recovers, and nothing becomes news. */
    public static boolean frozen() {
        try {
            // The config can throw if it is read before it is loaded.
            return TorleTraConfig.PRICES_FROZEN.get();
        } catch (Throwable t) {
            return false; // config unavailable: not frozen.
        }
    }

    // --- Trade ------------------------------------------------------------

    /**
     * A trade has just happened. {@code count} is signed and moves the item's
     * pressure by the tier's per-stack amount per 64 items; related items get a
     * share of the same push.
     */
    public static void traded(MinecraftServer server, Item item, int count) {
        Realism r = Realism.current();
        // count is signed, so zero is the only no-op count. A frozen market ignores trades
        // completely.
        if (count == 0 || r.perStack <= 0.0 || frozen()) return;
        PriceDynamics d = get(server);
        d.recover(); // a late trade should not be measured against yesterday's price
        // For example, with perStack 0.02, 64 items push 0.02 and -32 items push -0.01.
        double change = r.perStack * count / 64.0;
        d.push(item, change, r);
        if (r.related > 0.0)
            for (Item other : related(item)) d.push(other, change * r.related, r);
        d.setDirty();
    }

    private void push(Item item, double change, Realism r) {
        double v = pressure.getOrDefault(item, 0.0) + change;
        // Bound the stored pressure to the band, so it never builds up beyond
        // what the price can show and has to be worked off before it moves again.
        v = Math.max(r.minSupplyDemand - 1.0, Math.min(r.maxSupplyDemand - 1.0, v));
        // Effects smaller than a hundredth of a percent are dust: keep the map small.
        if (Math.abs(v) < 1e-4) pressure.remove(item);
        else pressure.put(item, v);
    }

    // --- The day ----------------------------------------------------------

    /**
     * Recover toward the base price, for every elapsed day at once. Pressure
     * shrinks by a fixed fraction each day, so n days of decay are one
     * multiplication.
     */
    public void recover() {
        long today = PlayerEconomy.today();
        if (today <= day) return;
        Realism r = Realism.current();
        // Cap the catch-up at 60 days.
        double keep = Math.pow(1.0 - r.dailyRecovery, Math.min(60, today - day));
        day = today;
        pressure.replaceAll((k, v) -> v * keep);
        // Anything left under a tenth of a percent is dropped so the map does not fill with
        // leftovers.
        pressure.values().removeIf(v -> Math.abs(v) < 1e-3);
        setDirty();
    }

    /** Called from the server tick. Real work only once per day. */
    public void tick(MinecraftServer server) {
        if (frozen()) {
            // The calendar still moves (re-enabling must not dump a month of
            // decay or a pile of news at once), but nothing else does.
            long today = PlayerEconomy.today();
            if (day != today || newsDay != today) {
                day = today;
                newsDay = today;
                setDirty();
            }
            return;
        }
        recover();
        long today = PlayerEconomy.today();
        // newsDay also gates the inflation step, so both run at most once per day.
        if (today <= newsDay) return;
        Realism r = Realism.current();
        // At most 30 smoothing steps, however long the server was off.
        long days = Math.min(30, today - newsDay);
        newsDay = today;
        news.removeIf(n -> n.endsDay() < today);

        // Inflation follows last week's net money creation relative to the
        // money in circulation, smoothed day by day and kept within the tier's band.
        if (r.inflation > 0.0) {
            try {
                EconomyStats st = EconomyStats.get(server);
                double net = st.netLastWeek() / 100.0;            // coins added/removed per week
                // The floor of 1000 stops a near-empty economy from turning a tiny net change into
                // a huge ratio.
                double circ = Math.max(1000.0, st.circulation(server) / 100.0);
                // Weekly growth is bounded to ±50% of circulation, then spread over 7 days.
                double growth = Math.max(-0.5, Math.min(0.5, net / circ)) / 7.0; // per day
                // One smoothing step per elapsed day.
                for (int i = 0; i < days; i++)
                    inflation = 1.0 + (inflation - 1.0) * 0.95 + growth * 0.3;
                inflation = Math.max(1.0 - r.inflation, Math.min(1.0 + r.inflation, inflation));
            } catch (Throwable ignored) {
                // Stats unavailable: leave inflation as it is.
            }
        } else inflation = 1.0;

        // A tier without news also drops any running stories.
        if (r.newsChance <= 0.0) {
            news.clear();
            setDirty();
            return;
        }
        // Seeded by day and world seed, so a given world rolls the same news on a given day.
        Random rnd = new Random(today * 2685821657736338717L
                ^ server.getWorldData().worldGenOptions().seed());
        // A day with no news still saves the advanced newsDay.
        if (rnd.nextDouble() >= r.newsChance) {
            setDirty();
            return;
        }
        Category c = Category.values()[rnd.nextInt(Category.values().length)];
        boolean up = rnd.nextDouble() < 0.55; // shortages slightly more often than gluts
        // Between half and all of the tier's size. For example, newsSize 0.4 gives 0.2 to 0.4.
        double size = r.newsSize * (0.5 + rnd.nextDouble() * 0.5);
        int length = 2 + rnd.nextInt(3);
        // Lasts 2 to 4 days including today. A glut is the reciprocal of a shortage, so 1.25 and
        // 0.8 are mirror moves.
        News n = new News(c, up ? 1.0 + size : 1.0 / (1.0 + size), today + length - 1);
        news.removeIf(o -> o.category() == c); // a category has one story at a time
        news.add(n);
        server.getPlayerList().broadcastSystemMessage(describe(n), false);
        setDirty();
    }

    public static Component describe(News n) {
        // A glut of 0.8 reads as 20%.
        int pct = (int) Math.round(Math.abs(n.factor() - 1.0) * 100.0);
        // Days left count today, and never show less than 1.
        long left = Math.max(1, n.endsDay() - PlayerEconomy.today() + 1);
        return Component.translatable(n.factor() >= 1.0 ? "torletra.news.shortage" : "torletra.news.glut",
                        Component.translatable(n.category().key()), pct, left)
                .withStyle(n.factor() >= 1.0 ? ChatFormatting.GOLD : ChatFormatting.AQUA);
    }

    /** The news still running today. */
    public List<News> activeNews() {
        long today = PlayerEconomy.today();
        return news.stream().filter(n -> n.endsDay() >= today).toList();
    }

    /** The current inflation factor, 1.0 when the tier has no inflation. */
    public double inflation() {
        // Returns 1.0 on tiers without inflation even when a stored value remains.
        return Realism.current().inflation > 0.0 ? inflation : 1.0;
    }

    /** The news lines, written on demand, never kept. */
    public List<Component> newsLines() {
        List<Component> out = new ArrayList<>();
        Realism r = Realism.current();
        out.add(Component.translatable("torletra.news.header",
                Component.translatable("torletra.realism." + r.name().toLowerCase(Locale.ROOT)))
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        for (News n : activeNews()) out.add(describe(n));
        if (r.inflation > 0.0 && Math.abs(inflation - 1.0) >= 0.005)
            out.add(Component.translatable(inflation > 1.0 ? "torletra.news.inflation" : "torletra.news.deflation",
                    String.format(Locale.ROOT, "%.1f", Math.abs(inflation - 1.0) * 100.0))
                    .withStyle(ChatFormatting.GRAY));
        // Only the header was added, so there is nothing running.
        if (out.size() == 1)
            out.add(Component.translatable("torletra.news.quiet").withStyle(ChatFormatting.GRAY));
        return out;
    }

    // --- Accessors ----------------------------------------------------------

    public int tracked() {
        return pressure.size();
    }

    public Map<Item, Double> snapshot() {
        // A copy, so callers cannot alter the live pressure.
        return Map.copyOf(pressure);
    }

    /**
     * The day and newsDay are kept, so the next tick does not replay past days.
     */
    public void reset() {
        pressure.clear();
        news.clear();
        inflation = 1.0;
        setDirty();
    }

    // --- Persistence --------------------------------------------------------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag p = new CompoundTag();
        pressure.forEach((item, v) -> p.putDouble(BuiltInRegistries.ITEM.getKey(item).toString(), v));
        tag.put("pressure", p);
        tag.putLong("day", day);
        ListTag nl = new ListTag();
        for (News n : news) {
            CompoundTag e = new CompoundTag();
            e.putString("category", n.category().name());
            e.putDouble("factor", n.factor());
            e.putLong("ends", n.endsDay());
            nl.add(e);
        }
        tag.put("news", nl);
        tag.putLong("newsDay", newsDay);
        tag.putDouble("inflation", inflation);
        return tag;
    }

    private static PriceDynamics load(CompoundTag tag, HolderLookup.Provider registries) {
        PriceDynamics d = new PriceDynamics();
        CompoundTag p = tag.getCompound("pressure");
        for (String k : p.getAllKeys()) {
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(k);
            // Items whose id no longer resolves are dropped on load.
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) continue;
            double v = p.getDouble(k);
            if (Double.isFinite(v)) d.pressure.put(BuiltInRegistries.ITEM.get(id), v);
        }
        // Without a saved day, loading starts from today with no catch-up.
        d.day = tag.contains("day") ? tag.getLong("day") : PlayerEconomy.today();
        ListTag nl = tag.getList("news", Tag.TAG_COMPOUND);
        for (int i = 0; i < nl.size(); i++) {
            CompoundTag e = nl.getCompound(i);
            try {
                double f = e.getDouble("factor");
                // A story needs a finite positive factor, because a zero or negative factor would
                // flip or zero the price.
                if (!Double.isFinite(f) || f <= 0) continue;
                d.news.add(new News(Category.valueOf(e.getString("category")), f, e.getLong("ends")));
            } catch (IllegalArgumentException ignored) {
                // an unknown category: drop that story, keep the rest.
            }
        }
        d.newsDay = tag.contains("newsDay") ? tag.getLong("newsDay") : PlayerEconomy.today();
        double inf = tag.contains("inflation") ? tag.getDouble("inflation") : 1.0;
        // A non-finite or non-positive inflation is reset to neutral.
        d.inflation = Double.isFinite(inf) && inf > 0 ? inf : 1.0;
        return d;
    }
}
