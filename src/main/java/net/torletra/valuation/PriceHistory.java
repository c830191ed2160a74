package net.torletra.valuation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.network.payload.PriceHistoryPayload;
import net.torletra.wallet.PlayerEconomy;

/**
 * 30 daily buy prices per item, for the price chart. Kept per world in a
 * saved-data slot on the overworld. Variant listings are skipped; only the
 * plain item prices are recorded.
 */
public class PriceHistory extends SavedData {

	/**
	 * The key is the saved-data file name inside the overworld's data storage. Renaming it starts
	 * a new, empty history.
	 */
	private static final String NAME = "torletra_price_history";
	public static final int DAYS = 30;

	/**
	 * item -> packed change-points: {@code [day, price, day, price, ...]}, one
	 * entry per day the price CHANGED, oldest first. Storing only the changes
	 * keeps the data small, and the 30 chart days are rebuilt on the fly.
	 */
	private final Map<Item, long[]> points = new HashMap<>();
	/**
	 * -1 is never a real day, so the first tick after construction always records. The value is
	 * saved, so a restart on the same day does not record again.
	 */
	private long lastDay = -1;

	/** The history for this world, loading it on first use. */
	public static PriceHistory get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(
				new Factory<>(PriceHistory::new, PriceHistory::load, null), NAME);
	}

	/** Record today's buy prices - once per day, cheap to call often. */
	public void tick() {
		long day = PlayerEconomy.today();
		// An empty catalog leaves lastDay unset, so the record is retried on the next tick rather
		// than skipped for the whole day.
		if (day == lastDay) return;
		List<ItemValuation.CatalogEntry> catalog = ItemValuation.catalog();
		if (catalog.isEmpty()) return;
		lastDay = day;

		for (ItemValuation.CatalogEntry e : catalog) {
			if (e.variant() != null && !e.variant().isEmpty()) continue;
			note(e.item(), day, e.buy());    // only a changed price adds a point
		}
		// drop change-points that have aged out of the chart window, keeping the
		// one right before it so the price still reads correctly at the left edge
		for (Map.Entry<Item, long[]> en : points.entrySet()) {
			long[] p = en.getValue();
			int firstKept = 0;
			// Keeps the latest point at or before day - DAYS, the day just left of the chart.
			// Example: points on days 5, 20 and 40 with day 60 keep 20 and 40. Day 20's price then
			// covers chart days 31 to 39.
			for (int i = 0; i + 2 < p.length; i += 2)
				if (p[i + 2] <= day - DAYS) firstKept = i + 2;
			if (firstKept > 0) en.setValue(java.util.Arrays.copyOfRange(p, firstKept, p.length));
		}
		setDirty();
	}

	/** Append a change-point for {@code item} at {@code day} if its price moved. */
	private void note(Item item, long day, long price) {
		long[] p = points.get(item);
		// Only the last stored price is compared, so a price that returns to an older value still
		// adds a point.
		if (p != null && p[p.length - 1] == price) return;    // unchanged: nothing to store
		long[] n = p == null ? new long[2] : java.util.Arrays.copyOf(p, p.length + 2);
		n[n.length - 2] = day;
		n[n.length - 1] = price;
		points.put(item, n);
	}

	/** {@link #DAYS} prices, oldest first - rebuilt from the change-points. A day
	 * before an item's first change point is 0. */
	public long[] series(Item item) {
		long[] out = new long[DAYS];
		long[] p = points.get(item);
		if (p == null) return out;
		long today = PlayerEconomy.today();
		for (int d = 0; d < DAYS; d++) {
			long day = today - (DAYS - 1 - d);
			// Points are oldest first, so the last match is the newest change on or before that
			// day.
			for (int i = 0; i < p.length; i += 2)    // the latest change on/before that day wins
				if (p[i] <= day) out[d] = p[i + 1];
		}
		return out;
	}

	/** Send a player the chart series for {@code item}. */
	public static void send(ServerPlayer player, Item item) {
		long[] s = get(player.server).series(item);
		List<Long> list = new java.util.ArrayList<>(s.length);
		for (long v : s) list.add(v);
		PacketDistributor.sendToPlayer(player, new PriceHistoryPayload(item, list));
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		CompoundTag items = new CompoundTag();
		points.forEach((item, p) -> items.putLongArray(BuiltInRegistries.ITEM.getKey(item).toString(), p));
		tag.put("items", items);
		tag.putLong("lastDay", lastDay);
		return tag;
	}

	private static PriceHistory load(CompoundTag tag, HolderLookup.Provider registries) {
		PriceHistory d = new PriceHistory();
		CompoundTag items = tag.getCompound("items");
		for (String k : items.getAllKeys()) {
			var id = net.minecraft.resources.ResourceLocation.tryParse(k);
			if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) continue;
			long[] p = items.getLongArray(k);
			// An array must hold at least one whole day/price pair, because note reads its last
			// slot. Items no longer in the registry are dropped.
			if (p.length >= 2 && p.length % 2 == 0) d.points.put(BuiltInRegistries.ITEM.get(id), p);
		}
		// A tag without lastDay reads as 0.
		d.lastDay = tag.getLong("lastDay");
		return d;
	}
}
