package net.torletra.valuation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.saveddata.SavedData;
import net.torletra.config.TorleTraConfig;
import net.torletra.wallet.PlayerEconomy;

/**
 * The players' own trading as a price signal. Each traded unit moves one of two counters per
 * player and item (bought from the server / sold to the server), capped per player per item per
 * day. When a mass of players mostly sells (or mostly buys) an item, its price correction is
 * stepped down (or up), within hard bounds; otherwise the correction relaxes back toward 1.
 * Counters decay on every day boundary, so stale signal fades.
 */
public class PlayerFeedback extends SavedData {

    private static final String NAME = "torletra_player_feedback";
    /** Total traded value an item needs before a correction can move it. */
    private static final double MIN_TRADED_DOLLARS = 200;
    /** Traded value a player needs on an item before counting as a buyer or seller. */
    private static final double MIN_PLAYER_DOLLARS = 20;
    /** A player counts at most this many units per item per day. */
    private static final int DAILY_ITEMS_PER_PLAYER = 256;

    /** item -> player -> [units bought from server, units sold to server]; only decay may shrink them. */
    private final Map<Item, Map<UUID, double[]>> traded = new HashMap<>();
    /** Current price multiplier per item. */
    private final Map<Item, Double> correction = new HashMap<>();
    /** Units already counted per player per item in the current day (not saved). */
    private final Map<UUID, Map<Item, Integer>> today = new HashMap<>();
    /**
     * Starting at today means a new instance does not decay on its first call; load overwrites it
     * with the saved day.
     */
    private long day = PlayerEconomy.today();

    public static PlayerFeedback get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PlayerFeedback::new, PlayerFeedback::load, null), NAME);
    }

    /** Counts a player's trade: a positive count was bought from the server, a negative one sold to it. */
    public static void record(ServerPlayer player, Item item, int count) {
        if (PriceDynamics.frozen()) return; // pricing a snapshot: live traffic pushes nothing
        if (count == 0 || !TorleTraConfig.PLAYER_FEEDBACK.get()) return;
        if (player.isCreative() || player.isSpectator()) return; // admin flow is not market vote
        try {
            PlayerFeedback f = get(player.server);
            // Decay runs first. On a new day it clears today, so the cap below reads a fresh
            // count.
            f.decay();
            Map<Item, Integer> mine = f.today.computeIfAbsent(player.getUUID(), u -> new HashMap<>());
            // counted is the part of the trade still under the daily cap. With 250 units used, a
            // sale of 20 counts 6, and a later one counts none.
            int used = mine.getOrDefault(item, 0), counted = Math.min(Math.abs(count), Math.max(0, DAILY_ITEMS_PER_PLAYER - used));
            if (counted <= 0) return;
            mine.put(item, used + counted);
            double[] t = f.traded.computeIfAbsent(item, i -> new HashMap<>())
                    .computeIfAbsent(player.getUUID(), u -> new double[2]);
            // Both counters hold unit amounts as positive numbers; the sign of count only picks
            // which one grows.
            if (count > 0) t[0] += counted; else t[1] += counted;
            f.setDirty();
        } catch (Throwable e) {
            // A failed market vote loses one vote; it must never fail the trade that called it
        }
    }

    /** Scale every counter by the decay over elapsed days; drop what has faded below half a unit. */
    public void decay() {
        long now = PlayerEconomy.today();
        if (now <= day) return;
        // Each elapsed day keeps 97%, so 30 days leave about 0.40. The exponent is capped at 120
        // days, which leaves about 0.026, so any longer gap decays like 120 days.
        double keep = Math.pow(0.97, Math.min(120, now - day));
        day = now;
        today.clear(); // the daily cap is keyed by day; the new day starts empty
        for (Map<UUID, double[]> players : traded.values()) {
            players.values().forEach(t -> { t[0] *= keep; t[1] *= keep; });
            players.values().removeIf(t -> t[0] + t[1] < 0.5); // half a unit is a bookkeeping float, not a trader
        }
        traded.values().removeIf(Map::isEmpty);
        setDirty();
    }

    /**
     * One adjustment pass: steps each traded item's correction down on a mass of sellers, up on a
     * mass of buyers, otherwise back toward 1; then clamps it to the given bounds and [0.6, 1.5].
     */
    Map<Item, Double> step(Function<Item, double[]> bounds) {
        int minPlayers = TorleTraConfig.FEEDBACK_MIN_PLAYERS.get();
        Map<Item, Double> next = new HashMap<>();
        for (Map.Entry<Item, Map<UUID, double[]>> e : traded.entrySet()) {
            // Units become dollars at the item's current value. An item with no positive value is
            // skipped here, so it is not in next and relaxes at the dried-up rate below.
            double v = ItemValuation.value(e.getKey());
            if (v <= 0) continue;
            int sellers = 0, buyers = 0;
            double total = 0;
            for (double[] t : e.getValue().values()) {
                double bought = t[0], sold = t[1];
                total += (bought + sold) * v;
                // Small traders add to the item total but are never counted as buyer or seller.
                if ((bought + sold) * v < MIN_PLAYER_DOLLARS) continue;
                // The +1 on each side lets a zero counter compare. With nothing bought, a player
                // is a seller only after more than 19 units sold; sold 40 against bought 1 gives
                // 41 > 40.
                if (sold + 1 > (bought + 1) * 20) sellers++;
                else if (bought + 1 > (sold + 1) * 20) buyers++; // 20:1 or no call
            }
            double c = correction.getOrDefault(e.getKey(), 1.0);
            // Selling is checked first and needs a 3:1 majority over buyers as well as the quorum.
            // Ten straight down steps from 1 reach about 0.599 and hit the 0.6 floor; eleven up
            // steps reach about 1.54, above the 1.5 ceiling.
            if (total >= MIN_TRADED_DOLLARS && sellers >= minPlayers && sellers >= buyers * 3) c *= 0.95;
            else if (total >= MIN_TRADED_DOLLARS && buyers >= minPlayers && buyers >= sellers * 3) c *= 1.04;
            else c = 1 + (c - 1) * 0.9; // no quorum: quiet trade must not hold an old one-sided sentence forever
            next.put(e.getKey(), c);
        }
        // An item whose trade stream dried up releases its correction gradually instead of sticking.
        correction.forEach((i, c) -> { if (!next.containsKey(i)) next.put(i, 1 + (c - 1) * 0.8); });
        correction.clear();
        next.forEach((i, v) -> {
            double[] b = bounds.apply(i);
            double lo = Math.max(0.6, b[0]), hi = Math.min(1.5, b[1]);
            // 1 is always inside the clamp range, even when the bounds exclude it: bounds [1.2,
            // 1.4] give a range of [1, 1.4].
            double clamped = Math.max(Math.min(lo, 1), Math.min(Math.max(hi, 1), v));
            // A correction missing from the map means 1, so near-1 values are dropped rather than
            // stored.
            if (Math.abs(clamped - 1) > 0.005) correction.put(i, clamped); // corrections worth storing, per item
        });
        setDirty();
        // The caller gets an immutable copy and cannot change the stored corrections.
        return Map.copyOf(correction);
    }

    public int tracked() { return traded.size(); }

    /** Number of items with an active correction. */
    public int corrected() { return correction.size(); }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        java.util.Map<Item, Boolean> written = new HashMap<>();
        traded.forEach((item, players) -> {
            CompoundTag e = new CompoundTag();
            e.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
            ListTag pl = new ListTag();
            players.forEach((uuid, t) -> {
                CompoundTag p = new CompoundTag();
                p.putUUID("player", uuid);
                p.putDouble("bought", t[0]);
                p.putDouble("sold", t[1]);
                pl.add(p);
            });
            e.put("players", pl);
            // the correction rides on its item's traffic entry - joining the two keeps the file to
            // one tag per item
            Double c = correction.get(item);
            if (c != null) e.putDouble("correction", c);
            list.add(e);
            written.put(item, true);
        });
        // corrections of items whose traffic has dried up must survive a restart too
        correction.forEach((item, c) -> {
            // Items already written with their traffic entry carry their correction there.
            if (written.containsKey(item)) return;
            CompoundTag e = new CompoundTag();
            e.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
            e.putDouble("correction", c);
            list.add(e);
        });
        tag.put("items", list);
        // The saved day lets decay catch up on the days the server was down.
        tag.putLong("day", day);
        return tag;
    }

    private static PlayerFeedback load(CompoundTag tag, HolderLookup.Provider registries) {
        PlayerFeedback f = new PlayerFeedback();
        ListTag list = tag.getList("items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(e.getString("id"));
            // Entries for ids no longer in the item registry are dropped on load.
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) continue;
            Item item = BuiltInRegistries.ITEM.get(id);
            ListTag pl = e.getList("players", Tag.TAG_COMPOUND);
            for (int j = 0; j < pl.size(); j++) {
                CompoundTag p = pl.getCompound(j);
                if (p.hasUUID("player"))
                    f.traded.computeIfAbsent(item, x -> new HashMap<>())
                            .put(p.getUUID("player"), new double[]{p.getDouble("bought"), p.getDouble("sold")});
            }
            // only finite, positive corrections are restored
            if (e.contains("correction")) {
                double c = e.getDouble("correction");
                if (Double.isFinite(c) && c > 0) f.correction.put(item, c);
            }
        }
        // Without a saved day, loading counts from today and applies no decay.
        f.day = tag.contains("day") ? tag.getLong("day") : PlayerEconomy.today();
        return f;
    }

}
