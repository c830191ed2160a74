/*
 * Keeps a per-player transaction history in world SavedData, each player capped at KEEP lines with
 * the oldest dropped. record appends lines. summary groups recent lines by kind() into income and
 * spending and prints scaled bar charts in chat. weekly sends that summary at most once per
 * seven-day period. send ships the raw lines to the client as a StatementPayload. save and load
 * write both maps to NBT and skip keys that are not UUIDs.
 */
package net.torletra.wallet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.network.payload.StatementPayload;
import net.torletra.util.Money;

/**
 * Long-term transaction log per player, kept as SavedData.
 *
 * Stored as a queue of {@link StatementPayload.Line}s per UUID.  A cap per player keeps the SavedData bounded.
 */
public class PersonalLog extends SavedData {
	private static final String NAME = "torletra_personal_log";
	static final int KEEP = 1000;

	private final Map<UUID, Deque<StatementPayload.Line>> logs = new HashMap<>();

	public static PersonalLog get(MinecraftServer server) {
		// The data lives in overworld storage and is created on first use, so all dimensions share
		// one log.
		return server.overworld().getDataStorage()
				.computeIfAbsent(new SavedData.Factory<>(PersonalLog::new, PersonalLog::load, null), NAME);
	}

	static void record(ServerPlayer player, long change, long balance, String what) {
		// Zero changes and FakePlayer actions leave no line.
		if (change == 0) return;
		if (player instanceof FakePlayer) return;
		try {
			var data = get(player.server);
			var log = data.logs.computeIfAbsent(player.getUUID(), u -> new ArrayDeque<>());
			// An empty or null description becomes "other". Anything longer than 64 characters is
			// cut.
			if (what == null || what.isEmpty()) what = "other";
			else if (what.length() > 64) what = what.substring(0, 64);
			log.addLast(new StatementPayload.Line(System.currentTimeMillis(), change, balance, what));
			while (log.size() > KEEP) log.removeFirst();
			data.setDirty();
		} catch (Throwable ignored) {
			// Never let a log write break the ledger transaction path.
		}
	}

	/**
	 * Sends a player a compact summary of the last [days] days as bar charts in chat.
	 */
	public static void summary(ServerPlayer player, int days) {
		// The window uses wall-clock milliseconds, not game days. The long literal keeps days
		// times a day's milliseconds from overflowing int.
		var since = System.currentTimeMillis() - days * 86_400_000L;
		var in = new TreeMap<String, Long>();
		var out = new TreeMap<String, Long>();

		for (var l : get(player.server).logs.getOrDefault(player.getUUID(), new ArrayDeque<>())) {
			if (l.time() < since) continue;
			(l.change() >= 0 ? in : out).merge(kind(l.what()), Math.abs(l.change()), Long::sum);
		}

		long totalIn = in.values().stream().mapToLong(Long::longValue).sum();
		long totalOut = out.values().stream().mapToLong(Long::longValue).sum();

		player.sendSystemMessage(Component.translatable("torletra.summary.header",
				days, Money.format(totalIn), Money.format(totalOut),
				(totalIn >= totalOut ? "+" : "−") + Money.format(Math.abs(totalIn - totalOut)))
				.withStyle(ChatFormatting.GOLD));

		if (totalIn == 0 && totalOut == 0) {
			player.sendSystemMessage(Component.translatable("torletra.summary.empty")
					.withStyle(ChatFormatting.GRAY));
			return;
		}

		// Scale both directions against the same largest category, so three greens only look longer
		// than three reds if they actually are.
		long biggest = Math.max(1, Math.max(
				in.values().stream().mapToLong(Long::longValue).max().orElse(0),
				out.values().stream().mapToLong(Long::longValue).max().orElse(0)));

		lines(player, in, biggest, true);
		lines(player, out, biggest, false);
	}

	private static void lines(ServerPlayer player, Map<String, Long> m, long biggest, boolean income) {
		// Shows at most the eight largest categories per direction, biggest first.
		m.entrySet().stream()
				.sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
				.limit(8)
				.forEach(e -> {
					// Example: biggest 1000 and a value of 240 give 4.8, which rounds to 5 blocks.
					// A tiny value still gets 1 block.
					int bar = (int) Math.max(1, Math.round(20.0 * e.getValue() / biggest));
					player.sendSystemMessage(Component
							.literal((income ? " + " : " − ") + "█".repeat(bar) + " ")
							.withStyle(income ? ChatFormatting.GREEN : ChatFormatting.RED)
							.append(Component
									.literal(Money.format(e.getValue()) + "  " + e.getKey())
									.withStyle(ChatFormatting.WHITE)));
				});
	}

	/**
	 * Sorts a description into a category: the part before the colon, without "#N" transaction
	 * ids, with payments to and from players grouped together.
	 */
	static String kind(String what) {
		var w = what == null ? "other" : what.toLowerCase(Locale.ROOT);
		int colon = w.indexOf(':');
		// The cut happens only when a colon exists after the first character. Example: "Shop #42:
		// apples" becomes "shop #42", then "shop".
		if (colon > 0) w = w.substring(0, colon);
		w = w.replaceAll("#\\d+", "").replaceAll("\\s+", " ").trim();
		if (w.startsWith("paid ")) return "paid players";
		if (w.startsWith("from ") || w.startsWith("received")) return "from players";
		return w.isEmpty() ? "other" : w;
	}

	/** Exposes {@link #kind} for tests. */
	public static String kindForTest(String what) { return kind(what); }

	/** Sends the weekly summary once per week; the first time a player is seen it only starts counting. */
	public static void weekly(ServerPlayer player) {
		var data = get(player.server);
		// Counts whole weeks from the economy's day count. Each week number covers days 7n to
		// 7n+6.
		long week = PlayerEconomy.today() / 7;
		var last = data.summaryWeek.get(player.getUUID());
		// Nothing more is sent if this week, or a later one, was already recorded.
		if (last != null && last >= week) return;
		data.summaryWeek.put(player.getUUID(), week);
		data.setDirty();
		// The first time a player is seen, only the week is stored and no summary is sent.
		if (last != null) summary(player, 7);
	}

	private final Map<UUID, Long> summaryWeek = new HashMap<>();

	/** Sends the statement; returns the number of lines sent. */
	public static int send(ServerPlayer player) {
		var data = get(player.server);
		var log = data.logs.getOrDefault(player.getUUID(), new ArrayDeque<>());
		// Sends a copy of the deque, so later records do not change the payload.
		PacketDistributor.sendToPlayer(player, new StatementPayload(new ArrayList<>(log)));
		return log.size();
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
		var root = new CompoundTag();
		logs.forEach((uuid, deque) -> {
			ListTag list = new ListTag();
			for (var line : deque) {
				CompoundTag entry = new CompoundTag();
				entry.putLong("t", line.time());
				entry.putLong("c", line.change());
				entry.putLong("b", line.balance());
				// Short keys t, c, b and w must match the ones load reads.
				entry.putString("w", line.what());
				list.add(entry);
			}
			root.put(uuid.toString(), list);
		});
		tag.put("players", root);
		var weeks = new CompoundTag();
		summaryWeek.forEach((id, w) -> weeks.putLong(id.toString(), w));
		tag.put("summaryWeek", weeks);
		return tag;
	}

	private static PersonalLog load(CompoundTag tag, HolderLookup.Provider lookup) {
		var data = new PersonalLog();
		var root = tag.getCompound("players");
		for (var key : root.getAllKeys()) {
			UUID uuid;
			// Keys that are not UUIDs are skipped instead of failing the whole load.
			try { uuid = UUID.fromString(key); } catch (IllegalArgumentException e) { continue; }
			var deque = new ArrayDeque<StatementPayload.Line>();
			for (var t : root.getList(key, Tag.TAG_COMPOUND)) {
				var entry = (CompoundTag) t;
				deque.addLast(new StatementPayload.Line(
						entry.getLong("t"),
						entry.getLong("c"),
						entry.getLong("b"),
						entry.getString("w")));
			}
			data.logs.put(uuid, deque);
		}
		var weeks = tag.getCompound("summaryWeek");
		for (var key : weeks.getAllKeys()) {
			try { data.summaryWeek.put(UUID.fromString(key), weeks.getLong(key)); } catch (IllegalArgumentException ignored) {}
		}
		return data;
	}
}
