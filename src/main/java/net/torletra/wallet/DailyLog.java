/*
 * Keeps, per player UUID, a two-slot tally of cents earned from quests, cents earned from selling
 * and cents spent, stored as overworld saved data. The static hooks quest, spent and sold add to
 * today's slot through today(). When PlayerEconomy.today() changes, today() moves the old slot
 * into the previous slot, but only if that slot had activity. onLogin shows the previous slot once
 * as chat lines, then marks it shown. save and load write the map as one compound per player, with
 * optional "today" and "previous" entries.
 */
package net.torletra.wallet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.torletra.config.TorleTraConfig;
import net.torletra.util.Money;

/**
 * Per-player daily earnings tally, summarised once at the next login after a day with any
 * activity.
 *
 * Two days per player is all we keep – not a history, just today's tally and a summary for
 * the next login.
 */
public class DailyLog extends SavedData {

	private static final String NAME = "torletra_daily_log";

	/**
	 * One player's tally for one day. The best fields describe the single sale with the most cents
	 * that day, and shown records that its summary was already sent.
	 */
	private static final class Day {
		long day;
		long quests;
		long selling;
		long spent;
		String bestItem = "";
		int bestCount;
		long bestCents;
		boolean shown;

		/**
		 * Decides whether a day is worth keeping as the previous slot and worth summarising.
		 */
		boolean any() {
			return quests + selling + spent > 0;
		}

		CompoundTag save() {
			CompoundTag t = new CompoundTag();
			t.putLong("day", day);
			t.putLong("quests", quests);
			t.putLong("selling", selling);
			t.putLong("spent", spent);
			t.putString("bestItem", bestItem);
			t.putInt("bestCount", bestCount);
			t.putLong("bestCents", bestCents);
			t.putBoolean("shown", shown);
			return t;
		}

		/**
		 * Absent keys read as zero, false or an empty string, so a partial tag still yields a Day.
		 */
		static Day load(CompoundTag t) {
			Day d = new Day();
			d.day = t.getLong("day");
			d.quests = t.getLong("quests");
			d.selling = t.getLong("selling");
			d.spent = t.getLong("spent");
			d.bestItem = t.getString("bestItem");
			d.bestCount = t.getInt("bestCount");
			d.bestCents = t.getLong("bestCents");
			d.shown = t.getBoolean("shown");
			return d;
		}
	}

	/** [0] = today, [1] = previous day. */
	private final Map<UUID, Day[]> days = new HashMap<>();

	public static DailyLog get(MinecraftServer server) {
		return server.overworld().getDataStorage()
				.computeIfAbsent(new Factory<>(DailyLog::new, DailyLog::load, null), NAME);
	}

	/**
	 * Example: slot 0 holds day 10 with 500 quest cents and now is 12, so day 10 moves to slot 1
	 * and a fresh day 12 fills slot 0. If day 10 had no activity, slot 1 keeps its older content.
	 * Every call marks the data dirty, including read-only uses.
	 */
	private Day today(UUID player) {
		long now = PlayerEconomy.today();
		Day[] d = days.computeIfAbsent(player, k -> new Day[2]);
		if (d[0] == null || d[0].day != now) {
			if (d[0] != null && d[0].any()) d[1] = d[0];
			d[0] = new Day();
			d[0].day = now;
		}
		setDirty();
		return d[0];
	}

	public static void quest(ServerPlayer player, long cents) {
		// Non-positive amounts are ignored so the totals only grow, and any failure reaching saved
		// data is swallowed so the caller is unaffected.
		if (cents <= 0) return;
		try {
			get(player.server).today(player.getUUID()).quests += cents;
		} catch (Throwable ignored) {}
	}

	public static void spent(ServerPlayer player, long cents) {
		if (cents <= 0) return;
		try {
			get(player.server).today(player.getUUID()).spent += cents;
		} catch (Throwable ignored) {}
	}

	static void sold(MinecraftServer server, UUID player, long cents,
					 Item best, int bestCount, long bestCents) {
		// Unlike quest and spent, this has no try, so errors reach the caller.
		if (cents <= 0) return;
		Day d = get(server).today(player);
		d.selling += cents;
		// The best sale is replaced only by a strictly larger cents value, so a tie keeps the
		// earlier item.
		if (best != null && bestCents > d.bestCents) {
			d.bestCents = bestCents;
			d.bestCount = bestCount;
			d.bestItem = BuiltInRegistries.ITEM.getKey(best).toString();
		}
	}

	public static void onLogin(ServerPlayer player) {
		if (!TorleTraConfig.DAILY_SUMMARY.get()) return;
		DailyLog log;
		try { log = get(player.server); } catch (Throwable t) { return; }
		// Rolls a stale slot 0 into slot 1 first, so the last active day is summarised. It also
		// guarantees that the array read on the next line exists.
		log.today(player.getUUID());
		Day prev = log.days.get(player.getUUID())[1];
		// A summary is sent only once per day, and only for a day that had activity.
		if (prev == null || prev.shown || !prev.any()) return;
		prev.shown = true;
		log.setDirty();

		// Example: prev.day 10 and today 13 give ago 3, which selects the days_ago key with 3. An
		// ago of 1 or less selects the yesterday key.
		long ago = PlayerEconomy.today() - prev.day;
		player.sendSystemMessage(Component.translatable(
						ago <= 1 ? "torletra.summary.yesterday" : "torletra.summary.days_ago", ago)
				.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
		player.sendSystemMessage(Component.translatable("torletra.summary.money",
						Money.format(prev.quests + prev.selling), Money.format(prev.quests),
						Money.format(prev.selling), Money.format(prev.spent))
				.withStyle(ChatFormatting.GRAY));

		// An unparseable or unregistered item id skips the best-sale line.
		ResourceLocation id = ResourceLocation.tryParse(prev.bestItem);
		if (id != null && BuiltInRegistries.ITEM.containsKey(id) && prev.bestCents > 0) {
			var item = BuiltInRegistries.ITEM.get(id);
			player.sendSystemMessage(Component.translatable("torletra.summary.best",
							prev.bestCount, new ItemStack(item).getHoverName(), Money.format(prev.bestCents))
					.withStyle(ChatFormatting.GRAY));
		}
	}

	/**
	 * Writes each player's slots under the UUID string, leaving out any slot that is null.
	 */
	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		CompoundTag players = new CompoundTag();
		days.forEach((uuid, d) -> {
			CompoundTag p = new CompoundTag();
			if (d[0] != null) p.put("today", d[0].save());
			if (d[1] != null) p.put("previous", d[1].save());
			players.put(uuid.toString(), p);
		});
		tag.put("players", players);
		return tag;
	}

	/**
	 * A key that is not a UUID makes UUID.fromString throw, so that player's entry is dropped.
	 */
	private static DailyLog load(CompoundTag tag, HolderLookup.Provider registries) {
		DailyLog log = new DailyLog();
		CompoundTag players = tag.getCompound("players");
		for (String k : players.getAllKeys()) {
			try {
				CompoundTag p = players.getCompound(k);
				Day[] d = new Day[2];
				if (p.contains("today")) d[0] = Day.load(p.getCompound("today"));
				if (p.contains("previous")) d[1] = Day.load(p.getCompound("previous"));
				log.days.put(UUID.fromString(k), d);
			} catch (IllegalArgumentException ignored) {}
		}
		return log;
	}
}
