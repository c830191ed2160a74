/*
 * Keeps the server's money books as overworld saved data: per day and per category the cents
 * created and destroyed, last seen wallet balances, player-minutes per day and a price scale.
 * Writers call created, destroyed and minutePlayed, which add to today's entries and trim the
 * oldest days. seenWallet snapshots a player's personal balance. Readers derive totals from these:
 * playerHours and earnings cover all kept days, netLastWeek and report cover the seven days ending
 * today, and circulation and richest combine wallet snapshots with AccountData accounts. save and
 * load round-trip all four pieces through NBT.
 */
package net.torletra.wallet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.torletra.util.Money;

/**
 * The economy's own books. Per day and per category we keep what money is created and what
 * is destroyed, which yields a weekly net. Also kept: last known wallets, player-minutes per
 * day and the current price scale.
 */
public class EconomyStats extends SavedData {

	private static final String NAME = "torletra_economy";
	/**
	 * Caps the number of entries in days and played. Trimming counts entries rather than calendar
	 * span, so after a gap in activity, older days stay.
	 */
	private static final int KEEP_DAYS = 30;

	/** day → category → {created, destroyed}. */
	private final TreeMap<Long, Map<String, long[]>> days = new TreeMap<>();

	/** Last known wallet balance per player. */
	private final Map<UUID, Wallet> wallets = new LinkedHashMap<>();

	/**
	 * A snapshot of a player's name and balance at the last seenWallet call. It can be stale for
	 * players who are offline.
	 */
	private record Wallet(String name, long cents) {}

	/** Player-minutes per day. */
	private final TreeMap<Long, Long> played = new TreeMap<>();

	/** Current price multiplier; 1.0 until set. */
	private double priceScale = 1.0;

	/** Categories that count as player earnings. "selling to the shop" is reported separately
	 *  by {@link #earnings()}. */
	private static final Set<String> EARNED = Set.of(
			"quest rewards", "selling to the shop", "weekly challenges",
			"Debt Collector bounties", "command / advancement coins");

	/** Adds {@code players} player-minutes to today's tally. */
	public void minutePlayed(int players) {
		// Called with a count of players, each counting for one minute.
		if (players <= 0) return;
		played.merge(PlayerEconomy.today(), (long) players, Long::sum);
		while (played.size() > KEEP_DAYS) played.pollFirstEntry();
		setDirty();
	}

	/** Player-hours over the kept days. */
	public double playerHours() {
		// Example: 900 player-minutes across kept days give 15.0 hours.
		return played.values().stream().mapToLong(Long::longValue).sum() / 60.0;
	}

	/** Earnings over the kept days: {selling to the shop, all other earnings}. */
	public long[] earnings() {
		// Only categories in EARNED count, and only their created column. Example: 4000 from
		// selling to the shop plus 1500 from quest rewards gives {4000, 1500}.
		long sell = 0;
		long other = 0;
		for (Map<String, long[]> d : days.values()) {
			for (Map.Entry<String, long[]> e : d.entrySet()) {
				if (!EARNED.contains(e.getKey())) continue;
				if (e.getKey().equals("selling to the shop")) sell += e.getValue()[0];
				else other += e.getValue()[0];
			}
		}
		return new long[] {sell, other};
	}

	/** Net movement (created minus destroyed) over the last 7 days. */
	public long netLastWeek() {
		long net = 0;
		// An inclusive tailMap from today minus 6 covers seven day keys, today and the six before
		// it.
		for (Map<String, long[]> d : days.tailMap(PlayerEconomy.today() - 6, true).values()) {
			for (long[] v : d.values()) net += v[0] - v[1];
		}
		return net;
	}

	/** Money currently in wallets and in non-loan accounts. */
	public long circulation(MinecraftServer server) {
		// Wallet snapshots are summed as stored, while non-loan account balances below zero count
		// as zero.
		long total = wallets.values().stream().mapToLong(Wallet::cents).sum();
		for (AccountData.Account a : AccountData.get(server).all()) {
			if (!a.isLoan()) total += Math.max(0, a.balance);
		}
		return total;
	}

	public double priceScale() {
		return priceScale;
	}

	public void setPriceScale(double scale) {
		// Rejects non-finite or non-positive values without a message, and marks dirty only on an
		// actual change.
		if (!Double.isFinite(scale) || scale <= 0) return;
		if (scale != priceScale) {
			priceScale = scale;
			setDirty();
		}
	}

	public static EconomyStats get(MinecraftServer server) {
		return server.overworld().getDataStorage()
				.computeIfAbsent(new Factory<>(EconomyStats::new, EconomyStats::load, null), NAME);
	}

	/**
	 * Today's map is created before trimming. Trimming happens only here, so days age out only
	 * when money moves.
	 */
	private long[] bucket(String category) {
		long today = PlayerEconomy.today();
		Map<String, long[]> day = days.computeIfAbsent(today, d -> new LinkedHashMap<>());
		// Only the last KEEP_DAYS days are kept.
		while (days.size() > KEEP_DAYS) days.pollFirstEntry();
		// Index 0 holds created cents and index 1 holds destroyed cents.
		return day.computeIfAbsent(category, c -> new long[2]);
	}

	public void created(String category, long cents) {
		if (cents <= 0) return;
		bucket(category)[0] += cents;
		setDirty();
	}

	public void destroyed(String category, long cents) {
		if (cents <= 0) return;
		bucket(category)[1] += cents;
		setDirty();
	}

	/** Records the player's current wallet balance. */
	public void seenWallet(ServerPlayer player) {
		// Overwrites any older snapshot, refreshing the stored name as well as the balance.
		wallets.put(player.getUUID(),
				new Wallet(player.getGameProfile().getName(), WalletManager.getPersonal(player)));
		setDirty();
	}

	/** Players by last known wallet balance, richest first. */
	public List<Map.Entry<String, Long>> richest(MinecraftServer server) {
		// Refreshes online players first; offline players keep their last snapshot.
		for (ServerPlayer p : server.getPlayerList().getPlayers()) seenWallet(p);
		List<Map.Entry<String, Long>> out = new ArrayList<>();
		wallets.values().forEach(w -> out.add(Map.entry(w.name(), w.cents())));
		out.sort(Comparator.<Map.Entry<String, Long>>comparingLong(Map.Entry::getValue).reversed());
		return out;
	}

	/** Human-readable weekly report. */
	public List<Component> report(MinecraftServer server) {
		for (ServerPlayer p : server.getPlayerList().getPlayers()) seenWallet(p);
		List<Component> out = new ArrayList<>();
		long since = PlayerEconomy.today() - 6;
		// A TreeMap lists categories alphabetically in the report.
		Map<String, long[]> week = new TreeMap<>();
		for (Map<String, long[]> d : days.tailMap(since, true).values()) {
			d.forEach((cat, v) -> {
				long[] w = week.computeIfAbsent(cat, c -> new long[2]);
				w[0] += v[0];
				w[1] += v[1];
			});
		}
		long created = week.values().stream().mapToLong(v -> v[0]).sum();
		long destroyed = week.values().stream().mapToLong(v -> v[1]).sum();

		out.add(Component.translatable("torletra.economy.header")
				.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
		out.add(Component.translatable("torletra.economy.created", Money.format(created))
				.withStyle(ChatFormatting.GREEN));
		week.forEach((cat, v) -> {
			// Categories with nothing created are left out of the created list.
			if (v[0] > 0) out.add(Component.literal("   " + cat + ": " + Money.format(v[0]))
					.withStyle(ChatFormatting.GRAY));
		});
		out.add(Component.translatable("torletra.economy.destroyed", Money.format(destroyed))
				.withStyle(ChatFormatting.RED));
		week.forEach((cat, v) -> {
			if (v[1] > 0) out.add(Component.literal("   " + cat + ": " + Money.format(v[1]))
					.withStyle(ChatFormatting.GRAY));
		});

		// Example: 7000 created and 10000 destroyed give a net of -3000, shown as "-" plus 3000,
		// with a daily figure of "-" plus 428 from integer division by 7.
		long net = created - destroyed;
		out.add(Component.translatable("torletra.economy.net",
						(net >= 0 ? "+" : "-") + Money.format(Math.abs(net)),
						(net >= 0 ? "+" : "-") + Money.format(Math.abs(net) / 7))
				.withStyle(net > 0 ? ChatFormatting.YELLOW : ChatFormatting.AQUA));

		// Circulation: personal wallets, shared accounts and land accounts. Loans are not counted.
		long inWallets = wallets.values().stream().mapToLong(Wallet::cents).sum();
		long inShared = 0;
		long inLand = 0;
		List<Map.Entry<String, Long>> rich = new ArrayList<>();
		wallets.values().forEach(w -> rich.add(Map.entry(w.name(), w.cents())));
		// Loans are skipped. Land balances are clamped at zero and kept out of the ranking. Shared
		// balances are added as is and ranked under bracketed names beside the player wallets.
		for (AccountData.Account a : AccountData.get(server).all()) {
			if (a.isLoan()) continue;
			if (a.isLand()) { inLand += Math.max(0, a.balance); continue; }
			inShared += a.balance;
			rich.add(Map.entry("[" + a.name + "]", a.balance));
		}
		out.add(Component.translatable("torletra.economy.circulation",
						Money.format(inWallets + inShared + inLand), Money.format(inWallets),
						wallets.size(), Money.format(inShared), Money.format(inLand))
				.withStyle(ChatFormatting.WHITE));

		rich.sort(Comparator.<Map.Entry<String, Long>>comparingLong(Map.Entry::getValue).reversed());
		StringBuilder top = new StringBuilder();
		// Builds at most five ranked entries, separated by commas.
		for (int i = 0; i < Math.min(5, rich.size()); i++) {
			if (i > 0) top.append(", ");
			top.append(i + 1).append(". ").append(rich.get(i).getKey())
					.append(" ").append(Money.format(rich.get(i).getValue()));
		}
		// The richest line appears only when there is at least one wallet or shared account.
		if (!rich.isEmpty()) out.add(Component.translatable("torletra.economy.richest", top.toString())
				.withStyle(ChatFormatting.GRAY));

		out.add(Component.translatable("torletra.economy.note")
				.withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
		return out;
	}

	/**
	 * Days are keyed by the day number as a string, and each category is stored as its two-element
	 * long array.
	 */
	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		CompoundTag d = new CompoundTag();
		days.forEach((day, cats) -> {
			CompoundTag c = new CompoundTag();
			cats.forEach((cat, v) -> c.putLongArray(cat, v));
			d.put(Long.toString(day), c);
		});
		tag.put("days", d);

		CompoundTag w = new CompoundTag();
		wallets.forEach((id, wl) -> {
			CompoundTag e = new CompoundTag();
			e.putString("name", wl.name());
			e.putLong("cents", wl.cents());
			w.put(id.toString(), e);
		});
		tag.put("wallets", w);
		CompoundTag pl = new CompoundTag();
		played.forEach((day, m) -> pl.putLong(Long.toString(day), m));
		tag.put("played", pl);
		tag.putDouble("priceScale", priceScale);
		return tag;
	}

	/**
	 * Unparseable day keys, arrays not of length 2 and non-UUID wallet keys are skipped. A
	 * priceScale that is missing or invalid leaves the default 1.0.
	 */
	private static EconomyStats load(CompoundTag tag, HolderLookup.Provider registries) {
		EconomyStats s = new EconomyStats();
		CompoundTag d = tag.getCompound("days");
		for (String k : d.getAllKeys()) {
			try {
				long day = Long.parseLong(k);
				CompoundTag c = d.getCompound(k);
				Map<String, long[]> cats = new LinkedHashMap<>();
				for (String cat : c.getAllKeys()) {
					long[] v = c.getLongArray(cat);
					if (v.length == 2) cats.put(cat, v);
				}
				s.days.put(day, cats);
			} catch (NumberFormatException ignored) {}
		}
		CompoundTag w = tag.getCompound("wallets");
		for (String k : w.getAllKeys()) {
			try {
				CompoundTag e = w.getCompound(k);
				s.wallets.put(UUID.fromString(k), new Wallet(e.getString("name"), e.getLong("cents")));
			} catch (IllegalArgumentException ignored) {}
		}
		CompoundTag pl = tag.getCompound("played");
		for (String k : pl.getAllKeys()) {
			try {
				s.played.put(Long.parseLong(k), pl.getLong(k));
			} catch (NumberFormatException ignored) {}
		}
		if (tag.contains("priceScale")) {
			double ps = tag.getDouble("priceScale");
			if (Double.isFinite(ps) && ps > 0) s.priceScale = ps;
		}
		return s;
	}
}
