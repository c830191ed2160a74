package net.torletra.wallet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.util.Money;

/**
 * Warns operators when a player earns far more in the last hour than usual.
 *
 * We measure "how much did this player earn in the last hour" – and compare it with the
 * usual earnings per player-hour (from {@link EconomyStats}).
 */
public final class EarningWatch {

	private EarningWatch() {}

	/**
	 * time is wall-clock milliseconds.
	 */
	private record Earned(long time, long cents) {}

	/** The player's earnings in the last hour. */
	private static final Map<UUID, Deque<Earned>> LAST_HOUR = new HashMap<>();
	/** Names for the alert – the player may have since logged off. */
	private static final Map<UUID, String> NAMES = new HashMap<>();
	/** When each player was last reported. */
	private static final Map<UUID, Long> TOLD = new HashMap<>();

	/**
	 * One hour in milliseconds: 3,600,000.
	 */
	private static final long HOUR = 60L * 60_000L;
	/** Never raise the alarm below this amount. */
	private static final long MIN_CENTS = 250L * 100L;

	/** Records cents credited to a player. */
	public static synchronized void record(UUID player, String name, long cents) {
		if (cents <= 0 || player == null) return;
		// Entries are appended in time order, so the oldest is at the head. lastHour prunes from
		// the front on that basis.
		LAST_HOUR.computeIfAbsent(player, k -> new ArrayDeque<>())
				.add(new Earned(System.currentTimeMillis(), cents));
		if (name != null) NAMES.put(player, name);
	}

	public static void record(ServerPlayer player, long cents) {
		record(player.getUUID(), player.getGameProfile().getName(), cents);
	}

	/** What the player has earned in the last hour. */
	public static synchronized long lastHour(UUID player) {
		Deque<Earned> d = LAST_HOUR.get(player);
		if (d == null) return 0;
		// Entries older than an hour are removed from the deque here, so reading also prunes.
		long cut = System.currentTimeMillis() - HOUR;
		while (!d.isEmpty() && d.peekFirst().time() < cut) d.pollFirst();
		long sum = 0;
		for (Earned e : d) sum += e.cents();
		return sum;
	}

	/** Usual earnings per player-hour. 0 while we don't have enough data. */
	public static long usualHourly(MinecraftServer server) {
		EconomyStats st = EconomyStats.get(server);
		double hours = st.playerHours();
		if (hours < 5) return 0; // the first five player-hours count for nothing: then there is nothing to compare with
		long[] e = st.earnings();
		// Example: 20 player-hours with 4,000 selling and 6,000 other cents give 500 cents per
		// player-hour.
		return Math.round((e[0] + e[1]) / hours);
	}

	/** Alerts operators about anyone above the limit, at most once an hour per player. */
	public static synchronized void tick(MinecraftServer server) {
		double factor = TorleTraConfig.EARNING_ALERT.get();
		// A factor of zero or less turns the alert off.
		if (factor <= 0) return;
		long usual = usualHourly(server);
		if (usual <= 0) return;
		// Example: usual 500 and factor 10 give 5,000, which is raised to the MIN_CENTS floor of
		// 25,000.
		long limit = Math.max(MIN_CENTS, Math.round(usual * factor));

		long now = System.currentTimeMillis();
		// Keys are copied because the loop removes players.
		for (UUID id : new ArrayList<>(LAST_HOUR.keySet())) {
			long got = lastHour(id);
			// Players with nothing left in the window are dropped so the map does not keep idle
			// players.
			if (got == 0) { LAST_HOUR.remove(id); continue; }
			// TOLD defaults to 0, so a player's first alert is never delayed. Later alerts wait a
			// full hour.
			if (got >= limit && now - TOLD.getOrDefault(id, 0L) >= HOUR) {
				TOLD.put(id, now);
				String name = NAMES.getOrDefault(id, id.toString());
				// The ratio is rounded to a whole number, e.g. 30,000 / 500 prints "60".
				Component msg = Component.translatable("torletra.msg.earning_alert",
						name, Money.format(got),
						String.format(Locale.ROOT, "%.0f", (double) got / usual), Money.format(usual))
						.withStyle(ChatFormatting.GOLD);
				TorleTra.LOGGER.warn("Quest Bridge economy alert: {} earned {} in the last hour ({}x the usual {})",
						name, Money.format(got), String.format(Locale.ROOT, "%.0f", (double) got / usual),
						Money.format(usual));
				for (ServerPlayer p : server.getPlayerList().getPlayers()) {
					// Only players with permission level 2 or higher receive the alert.
					if (p.hasPermissions(2)) p.sendSystemMessage(msg);
				}
			}
		}
	}

	/** The biggest earners of the last hour. */
	public static synchronized List<Map.Entry<String, Long>> topLastHour(int n) {
		List<Map.Entry<String, Long>> out = new ArrayList<>();
		// Iterating the live key set works here because lastHour only trims deques and never
		// removes keys.
		for (UUID id : LAST_HOUR.keySet()) {
			long v = lastHour(id);
			if (v > 0) out.add(Map.entry(NAMES.getOrDefault(id, id.toString()), v));
		}
		out.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
		return out.subList(0, Math.min(n, out.size()));
	}
}
