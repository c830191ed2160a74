package net.torletra.valuation;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.util.Money;

/**
 * Writes the price table to the world folder as CSV - every item with its
 * price, where it came from, and how - so it can be opened in a spreadsheet
 * and reviewed. A failed write never fails the caller - it is a report.
 *
 * <p>{@code kinds.csv} holds the variants - a second file on purpose:
 * {@code prices.csv} keeps one row per item. {@code price_changes.txt} lists,
 * item by item, every price that moved more than 2 times since the previous
 * report.
 */
public final class PriceReport {

	private PriceReport() {
	}

	/** Load the remembered last price update for {@code server}'s world without
	 * writing a report. */
	static void cached(MinecraftServer server) {
		try {
			Path dir = server.getWorldPath(LevelResource.ROOT).resolve("torletra");
			// An empty before map finds no moves, so this only reloads last_update.txt. The fresh
			// flag is left as it was.
			rememberUpdate(dir, Map.of(), java.util.List.of());
		} catch (Exception e) {
			TorleTra.LOGGER.debug("Could not read the last price update: {}", e.toString());
		}
	}

	/** Writes {@code <world>/torletra/prices.csv}. Swallows exceptions: a
	 * read-only disk must never break the caller. The previous prices.csv is
	 * compared to the new one first, so price_changes.txt only ever describes
	 * the most recent update - overwritten on the next report. */
	static void write(MinecraftServer server) {
		if (!TorleTraConfig.WRITE_PRICE_REPORT.get()) return;
		try {
			Path dir = server.getWorldPath(LevelResource.ROOT).resolve("torletra");
			Files.createDirectories(dir);
			Path file = dir.resolve("prices.csv");

			// This must run before prices.csv is rewritten below. Otherwise the comparison would
			// read the new file.
			Map<String, Double> before = readOld(file);

			// every item but air, highest value first
			List<Item> items = new ArrayList<>();
			for (Item item : BuiltInRegistries.ITEM) if (item != Items.AIR) items.add(item);
			items.sort(java.util.Comparator.<Item>comparingDouble(ItemValuation::value).reversed());

			try (var w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
				// id, mod, class and value_usd come before any quoted field. readOld relies on
				// this when it splits on plain commas.
				w.write("item,mod,class,value_usd,buy,sell,confidence,check,source,how,score,criteria,"
						+ "recipe,difficulty,obtained,guarded_from,excluded,sell_tier,sell_capped\n");
				for (Item item : items) {
					ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
					var info = ItemValuation.describe(item);
					long buy = ItemValuation.buyPrice(item);
					long sell = ItemValuation.sellPrice(item);
					w.write(String.join(",",
							id.toString(),
							id.getNamespace(),
							ItemValuation.classOf(item).id(),
							String.format(Locale.ROOT, "%.4f", info.value()),
							buy > 0 ? csv(Money.format(buy)) : "",
							sell > 0 ? csv(Money.format(sell)) : "",
							ItemValuation.confidenceOf(item).name().toLowerCase(Locale.ROOT),
							csv(ItemValuation.flags().containsKey(item) ? "looks off: " + ItemValuation.flags().get(item)
									: ItemValuation.rechecked().containsKey(item)
											? String.format(Locale.ROOT, "repaired (was %.4f)", ItemValuation.rechecked().get(item)) : ""),
							info.source().name().toLowerCase(Locale.ROOT),
							csv(info.how()),
							csv(ItemValuation.valueReasons(item)),
							csv(ItemValuation.scoreOf(item) == null ? ""
									: ItemValuation.scoreOf(item).hits().stream()
											.map(Object::toString).collect(java.util.stream.Collectors.joining("; "))),
							info.recipe() == null ? "" : info.recipe().toString(),
							String.format(Locale.ROOT, "%.2f", ItemValuation.difficulty(item)),
							csv(ItemValuation.howObtained(item)),
							ItemValuation.guarded().containsKey(item)
									? String.format(Locale.ROOT, "%.4f", ItemValuation.guarded().get(item)) : "",
							ItemValuation.isExcluded(item) ? "yes" : "",
							ItemValuation.tier(item).name().toLowerCase(Locale.ROOT),
							ItemValuation.sellNote(item) == 1 ? "yes" : ""));
					w.write('\n');
				}
			}
			TorleTra.LOGGER.info("Quest Bridge price report written to {}", file);

			// kinds.csv fails on its own, so price_changes.txt and the rest are still written.
			try {
				var kinds = new ArrayList<String>();
				kinds.add("listing,buy,sell,how");
				for (var e : ItemValuation.catalog()) {
					// Only variant listings go here. A variant starting with "@" is appended to
					// the item id, and any other variant is listed as an enchanted book.
					if (e.variant().isEmpty()) continue;
					String listing = e.variant().startsWith("@")
							? BuiltInRegistries.ITEM.getKey(e.item()) + e.variant() : e.variant();
					String how = e.variant().startsWith("@")
							? net.torletra.valuation.Variants.how(e.item(), e.variant().substring(1))
							: "enchanted book";
					kinds.add(String.join(",", csv(listing),
							e.buy() > 0 ? csv(Money.format(e.buy())) : "",
							e.sell() > 0 ? csv(Money.format(e.sell())) : "",
							csv(how)));
				}
				Files.write(dir.resolve("kinds.csv"), kinds, StandardCharsets.UTF_8);
			} catch (Exception e) {
				TorleTra.LOGGER.debug("Could not write kinds.csv: {}", e.toString());
			}
			// If this stage throws, the outer catch skips accuracy.txt and balance.txt but keeps
			// the files already written.
			writeChanges(dir, before, items);
			Files.write(dir.resolve("accuracy.txt"), net.torletra.valuation.Accuracy.lines(),
					StandardCharsets.UTF_8);
			var bal = new ArrayList<String>();
			bal.add("Quest Bridge balance report: " + ItemValuation.balanceCounts());
			bal.addAll(ItemValuation.balanceLines());
			Files.write(dir.resolve("balance.txt"), bal, StandardCharsets.UTF_8);
		} catch (Exception e) {
			TorleTra.LOGGER.warn("Could not write the Quest Bridge price report: {}", e.toString());
		}
	}

	/** The previous prices.csv's value_usd column, item id -> value.
	 * Empty when there is no earlier report. */
	private static Map<String, Double> readOld(Path file) {
		Map<String, Double> out = new java.util.HashMap<>();
		if (!Files.exists(file)) return out;
		try {
			List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
			if (lines.isEmpty()) return out;
			var head = List.of(lines.get(0).split(","));
			int iv = head.indexOf("value_usd");
			if (iv < 0) return out;
			for (int i = 1; i < lines.size(); i++) {
				// The split limit of iv + 2 leaves everything after value_usd in one last column.
				// Quoted fields holding commas therefore cannot shift the value's index.
				String[] cols = lines.get(i).split(",", iv + 2);
				if (cols.length > iv) try {
					// Rows whose value does not parse are skipped. A missing item just counts as
					// having no old price.
					out.put(cols[0], Double.parseDouble(cols[iv]));
				} catch (NumberFormatException ignored) {
				}
			}
		} catch (Exception e) {
			TorleTra.LOGGER.debug("Could not read the old prices.csv: {}", e.toString());
		}
		return out;
	}

	/**
	 * Zip the tuning bundle - prices.csv, price_changes.txt, accuracy.txt,
	 * balance.txt, review.csv (flagged + low confidence, highest value first),
	 * mods.txt and the server config - into
	 * {@code <world>/torletra/tuning-bundle.zip}. The reports are written
	 * fresh first. If one input is missing it is left out, not fatal.
	 */
	public static Path exportBundle(MinecraftServer server) throws java.io.IOException {
		Path dir = server.getWorldPath(LevelResource.ROOT).resolve("torletra");
		Files.createDirectories(dir);
		// write returns early when the report is turned off and swallows its own errors. The zip
		// then holds whatever earlier files exist.
		write(server);    // fresh prices/changes/accuracy first

		// the review list: every flagged or low-confidence item, highest value first
		var review = new ArrayList<String>();
		review.add("item,price,confidence,why");
		List<Item> items = new ArrayList<>();
		for (Item item : BuiltInRegistries.ITEM)
			if (item != Items.AIR && (ItemValuation.flags().containsKey(item)
					|| ItemValuation.confidenceOf(item) == ItemValuation.Confidence.LOW)) items.add(item);
		items.sort(java.util.Comparator.<Item>comparingDouble(ItemValuation::value).reversed());
		for (Item item : items) review.add(String.join(",",
				BuiltInRegistries.ITEM.getKey(item).toString(),
				String.format(Locale.ROOT, "%.4f", ItemValuation.value(item)),
				ItemValuation.confidenceOf(item).name().toLowerCase(Locale.ROOT),
				csv(ItemValuation.flags().getOrDefault(item,
						"low confidence: " + ItemValuation.describe(item).how()))));
		Files.write(dir.resolve("review.csv"), review, StandardCharsets.UTF_8);

		// the mod list: ids with versions
		var mods = new ArrayList<String>();
		try {
			net.neoforged.fml.ModList.get().getMods().forEach(m ->
					mods.add(m.getModId() + " " + m.getVersion()));
		} catch (Throwable t) {
			mods.add("(mod list not available: " + t + ")");
		}
		mods.sort(null);
		Files.write(dir.resolve("mods.txt"), mods, StandardCharsets.UTF_8);

		Path zip = dir.resolve("tuning-bundle.zip");
		try (var out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip))) {
			for (String name : List.of("prices.csv", "price_changes.txt", "accuracy.txt",
					"balance.txt", "review.csv", "mods.txt")) {
				Path f = dir.resolve(name);
				// Missing inputs are skipped, so the zip may hold fewer than six reports.
				if (Files.exists(f)) add(out, name, f);
			}
			Path cfg = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig")
					.resolve("torletra-server.toml");
			if (Files.exists(cfg)) add(out, "torletra-server.toml", cfg);
		}
		return zip;
	}

	private static void add(java.util.zip.ZipOutputStream out, String name, Path file)
			throws java.io.IOException {
		out.putNextEntry(new java.util.zip.ZipEntry(name));
		Files.copy(file, out);
		out.closeEntry();
	}

	/** How many items moved more than 2 times in the last price update (0 when
	 * there is no earlier report to compare against). */
	public static int lastChangeCount() {
		return lastChanges;
	}

	private static int lastChanges;

	/** Compare {@code before} (the old prices.csv) against the current prices and
	 * list every item that moved more than 2 times, in {@code items} order, to
	 * price_changes.txt. The list is skipped on the first-ever report - there is
	 * nothing to compare against. */
	private static void writeChanges(Path dir, Map<String, Double> before, List<Item> items) {
		// Reset first, so a first-ever report or a skipped list reads as 0.
		lastChanges = 0;
		// Runs before the empty check, so a first report still reloads the remembered update.
		rememberUpdate(dir, before, items);
		if (before.isEmpty()) return;    // first report: nothing to compare against
		var lines = new ArrayList<String>();
		for (Item item : items) {
			String id = BuiltInRegistries.ITEM.getKey(item).toString();
			Double old = before.get(id);
			double now = ItemValuation.value(item);
			if (old == null || old <= 0 || now <= 0) continue;
			double ratio = now / old;
			// Listed when the ratio is 2.0 or more, or 0.5 or less. For example, 4.0 to 8.0 gives
			// x2.00 and is listed, while 4.0 to 7.9 gives x1.98 and is not.
			if (ratio < 2.0 && ratio > 0.5) continue;
			lines.add(String.format(Locale.ROOT, "%-50s %12.4f -> %12.4f  (x%.2f)  %s",
					id, old, now, ratio, ItemValuation.describe(item).how()));
		}
		lastChanges = lines.size();
		try {
			var out = new ArrayList<String>();
			out.add("Prices that moved more than 2x since the last price report (" + lines.size() + "). A mod update, a datapack, or a");
			out.add("config change usually explains them; /torletra explain <item> shows the full working.");
			out.add("");
			out.addAll(lines);
			Files.write(dir.resolve("price_changes.txt"), out, StandardCharsets.UTF_8);
			if (!lines.isEmpty()) TorleTra.LOGGER.info(
					"Quest Bridge: {} prices moved more than 2x since last time (price_changes.txt)", lines.size());
		} catch (Exception e) {
			TorleTra.LOGGER.warn("Could not write price_changes.txt: {}", e.toString());
		}
	}

	// last-update memory: moved items -> price ratio
	private static volatile java.util.Map<net.minecraft.world.item.Item, Double> updateChanges = java.util.Map.of();
	private static volatile String updateWhen = "";
	private static volatile boolean freshUpdate;

	/** Whether a report found a fresh value update (not a relaunch). */
	public static boolean freshUpdate() {
		return freshUpdate;
	}

	/** The price ratio vs the previous update (1.0 when unchanged). */
	public static double updateChange(net.minecraft.world.item.Item item) {
		return updateChanges.getOrDefault(item, 1.0);
	}

	public static int updateChangeCount() {
		return updateChanges.size();
	}

	/** How many are up (index 0) and down (index 1). */
	public static int[] updateUpDown() {
		int up = 0, down = 0;
		for (double r : updateChanges.values()) {
			// Only moves over 5% are stored, so a ratio of exactly 1.0 does not occur here.
			if (r > 1.0) up++;
			else down++;
		}
		return new int[] {up, down};
	}

	/** The date of the last value update, or "". */
	public static String updateWhen() {
		return updateWhen;
	}

	/** The n items that moved the most since the last update. */
	public static java.util.List<java.util.Map.Entry<net.minecraft.world.item.Item, Double>> biggestMovers(int n) {
		var all = new java.util.ArrayList<>(updateChanges.entrySet());
		// Sorted by the size of the log ratio, so x2 and x0.5 rank equal. Ties fall back to the
		// item id, which keeps the order stable.
		all.sort(java.util.Comparator.comparingDouble(
				(java.util.Map.Entry<net.minecraft.world.item.Item, Double> e) -> -Math.abs(Math.log(e.getValue())))
				.thenComparing(e -> net.minecraft.core.registries.BuiltInRegistries.ITEM
						.getKey(e.getKey()).toString()));
		return all.subList(0, Math.min(n, all.size()));
	}

	/**
	 * Keep the last value update's price moves (over 5% either way), stamped
	 * with today's date in last_update.txt so they survive restarts. A relaunch
	 * (no moves found) reloads the remembered update from the file and does NOT
	 * mark it fresh; a real update swaps it in and marks it fresh.
	 */
	private static void rememberUpdate(Path dir, Map<String, Double> before, List<Item> items) {
		java.nio.file.Path file = dir.resolve("last_update.txt");
		java.util.Map<net.minecraft.world.item.Item, Double> now = new LinkedHashMap<>();
		if (!before.isEmpty()) {
			for (net.minecraft.world.item.Item item : items) {
				String id = BuiltInRegistries.ITEM.getKey(item).toString();
				Double old = before.get(id);
				double v = ItemValuation.value(item);
				if (old == null || old <= 0 || v <= 0) continue;
				double r = v / old;
				// The band is symmetric in ratio terms. For example, 10.0 to 10.6 (x1.06) is kept,
				// and 10.0 to 9.6 (x0.96, above 1/1.05 ≈ 0.952) is not.
				if (r > 1.05 || r < 1 / 1.05) now.put(item, r);
			}
		}
		try {
			if (!now.isEmpty()) {    // a fresh value update -> remember it
				var out = new ArrayList<String>();
				// File format: one "# date" line, then one "id=ratio" line per moved item.
				out.add("# " + java.time.LocalDate.now());
				for (var e : now.entrySet()) out.add(BuiltInRegistries.ITEM.getKey(e.getKey())
						+ "=" + String.format(Locale.ROOT, "%.5f", e.getValue()));
				Files.write(file, out, StandardCharsets.UTF_8);
				updateChanges = now;
				updateWhen = java.time.LocalDate.now().toString();
				freshUpdate = true;
			} else if (Files.exists(file)) {    // relaunch: keep the last value update
				var kept = new LinkedHashMap<net.minecraft.world.item.Item, Double>();
				String when = "";
				for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
					if (line.startsWith("# ")) {
						when = line.substring(2).trim();
						continue;
					}
					// The last '=' is used because item ids contain ':' but no '='. eq <= 0 skips
					// lines with an empty id.
					int eq = line.lastIndexOf('=');
					if (eq <= 0) continue;
					var idRl = net.minecraft.resources.ResourceLocation.tryParse(line.substring(0, eq));
					if (idRl != null && BuiltInRegistries.ITEM.containsKey(idRl)) try {
						kept.put(BuiltInRegistries.ITEM.get(idRl), Double.parseDouble(line.substring(eq + 1)));
					} catch (NumberFormatException ignored) {
					}
				}
				updateChanges = kept;
				updateWhen = when;
			}
		} catch (Exception e) {
			TorleTra.LOGGER.debug("Could not keep the last price update: {}", e.toString());
		}
	}

	private static String csv(String s) {
		// Every field is wrapped in quotes and inner quotes are doubled, so commas and quotes
		// survive a spreadsheet import.
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}
}
