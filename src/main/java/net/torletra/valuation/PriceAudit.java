/*
 * Builds a plain-text price audit over every registered item except air and returns a short chat
 * summary of it. One pass counts how each item got its price, and a second pass compares
 * recipe-derived prices against a median for one tag per item, keeping those 20 times off. It also
 * ranks items that have a buy price and, when JustQuests is present, counts its quest grades per
 * level. The file under the world folder is rewritten on each call; file errors propagate to the
 * caller.
 */
package net.torletra.valuation;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.torletra.compat.JustQuestsBridge;
import net.torletra.compat.QuestCompat;
import net.torletra.reward.QuestGrade;
import net.torletra.util.Money;

/**
 * A plain-text price report. Reports where every price came from, the most suspicious prices, and the
 * cheapest/priciest shop items &ndash; written to {@code <world>/torletra/audit.txt} and summarized in chat.
 *
 * <p>A price is flagged when a recipe-priced item's price is {@link #OUTLIER_RATIO} times above or below the median
 * of the smallest tag (4 to 300 members) it belongs to.
 */
public final class PriceAudit {

    /** How far above/below its tag's median a recipe price has gone before it is flagged. */
    private static final double OUTLIER_RATIO = 20.0;

    private PriceAudit() {}

    /**
     * ratio is always stored folded to 1 or more, so a price 25 times too high and one 25 times
     * too low rank the same.
     */
    private record Flag(Item item, double value, TagKey<Item> tag, double median, double ratio) {}

    public static List<Component> run(MinecraftServer server) throws Exception {
        List<Item> items = new ArrayList<>();
        for (Item i : BuiltInRegistries.ITEM) if (i != Items.AIR) items.add(i);

        // --- price sources --------------------------------------------------------------
        Map<ItemValuation.Source, Integer> bySource = new EnumMap<>(ItemValuation.Source.class);
        // Counts only items that are both buyable (buy price above zero) and priced by the
        // ESTIMATE source.
        int estimatedForSale = 0;
        for (Item i : items) {
            ItemValuation.PriceInfo info = ItemValuation.describe(i);
            // EnumMap iterates in the enum's declaration order, so the report lists sources in
            // that order; a source with no items never gets an entry.
            bySource.merge(info.source(), 1, Integer::sum);
            if (ItemValuation.buyPrice(i) > 0 && info.source() == ItemValuation.Source.ESTIMATE) estimatedForSale++;
        }

        // --- compare recipe prices against the median of their smallest tag ---
        Map<TagKey<Item>, Double> medians = new HashMap<>();
        List<Flag> flags = new ArrayList<>();
        for (Item i : items) {
            ItemValuation.PriceInfo info = ItemValuation.describe(i);
            // Only positive recipe prices are checked; every other source is left out of the
            // outlier search.
            if (info.source() != ItemValuation.Source.RECIPE || info.value() <= 0) continue;
            Holder<Item> h = BuiltInRegistries.ITEM.wrapAsHolder(i);
            TagKey<Item> best = null;
            int bestSize = Integer.MAX_VALUE;
            // Picks the smallest tag with 4 to 300 members; an unbound tag counts as size 0 and is
            // never chosen, and on equal sizes the first tag seen wins because the test is
            // strictly less than.
            for (TagKey<Item> t : h.tags().toList()) {
                int size = BuiltInRegistries.ITEM.getTag(t).map(HolderSet::size).orElse(0);
                if (size >= 4 && size <= 300 && size < bestSize) {
                    best = t;
                    bestSize = size;
                }
            }
            if (best == null) continue;
            final TagKey<Item> chosen = best;
            // Each tag's median is computed once per run and cached, including a -1 result, so
            // items sharing a tag reuse it.
            double median = medians.computeIfAbsent(chosen, PriceAudit::medianOf);
            // A -1 from medianOf means too few valued members, so the item cannot be judged.
            if (median <= 0) continue;
            double ratio = info.value() / median;
            // Example with median 4: value 100 gives ratio 25, flagged and kept as 25; value 0.1
            // gives 0.025, below 0.05, flagged and kept as 40.
            if (ratio >= OUTLIER_RATIO || ratio <= 1.0 / OUTLIER_RATIO) {
                flags.add(new Flag(i, info.value(), chosen, median, ratio >= 1 ? ratio : 1 / ratio));
            }
        }
        // Worst outliers first, so the file's first 200 and the chat's first 5 are the most
        // extreme.
        flags.sort(Comparator.comparingDouble(Flag::ratio).reversed());

        // --- shop extremes ----------------------------------------------------------------
        List<Item> forSale = items.stream().filter(i -> ItemValuation.buyPrice(i) > 0).toList();
        List<Item> byValue = new ArrayList<>(forSale);
        // Ranked by ItemValuation.value, while the lists below print the buy price, so the printed
        // prices need not be in strict order.
        byValue.sort(Comparator.comparingDouble(ItemValuation::value).reversed());

        // --- JustQuests quests per level -------------------------------------------------
        Map<Integer, Integer> levels = new TreeMap<>();
        // Without JustQuests the map stays empty, which later drops the chat line; TreeMap keeps
        // levels in ascending order.
        if (QuestCompat.justQuests()) {
            for (QuestGrade g : JustQuestsBridge.grades().values()) {
                levels.merge(g.level().level(), 1, Integer::sum);
            }
        }

        // --- write the report -----------------------------------------------------------------
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("torletra");
        // Creates the torletra folder if missing; the writer below replaces any earlier audit.txt.
        Files.createDirectories(dir);
        Path file = dir.resolve("audit.txt");
        try (BufferedWriter w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            w.write("Quest Bridge price audit\n========================\n\n");
            w.write("Items by price source:\n");
            for (Map.Entry<ItemValuation.Source, Integer> e : bySource.entrySet()) {
                w.write(String.format(Locale.ROOT, "  %-9s %d%n", e.getKey().name().toLowerCase(Locale.ROOT), e.getValue()));
            }
            w.write(String.format(Locale.ROOT, "%nRough estimates currently for sale: %d (give them real values in the item_value data map)%n", estimatedForSale));

            w.write(String.format(Locale.ROOT, "%nSuspicious prices (%d) — recipe price %.0fx above/below its tag's typical price:%n", flags.size(), OUTLIER_RATIO));
            // The file lists at most 200 flags, though the heading shows the full count.
            for (Flag f : flags.subList(0, Math.min(200, flags.size()))) {
                w.write(String.format(Locale.ROOT, "  %-50s $%-12.2f tag #%s typical $%.2f  (x%.0f)  recipe %s%n", BuiltInRegistries.ITEM.getKey(f.item), f.value, f.tag.location(), f.median, f.ratio, ItemValuation.describe(f.item).recipe()));
            }
            w.write("\nMost valuable items for sale:\n");
            for (Item i : byValue.subList(0, Math.min(50, byValue.size()))) {
                w.write(String.format(Locale.ROOT, "  %-50s buy %s%n", BuiltInRegistries.ITEM.getKey(i), Money.format(ItemValuation.buyPrice(i))));
            }
            w.write("\nCheapest items for sale:\n");
            // Walks the descending list from its end so the cheapest item prints first, stopping
            // after 50; with fewer than 100 buyable items this overlaps the most valuable list.
            for (int k = byValue.size() - 1; k >= Math.max(0, byValue.size() - 50); k--) {
                Item i = byValue.get(k);
                w.write(String.format(Locale.ROOT, "  %-50s buy %s%n", BuiltInRegistries.ITEM.getKey(i), Money.format(ItemValuation.buyPrice(i))));
            }
            w.write("\nJustQuests quests per level:\n");
            for (Map.Entry<Integer, Integer> e : levels.entrySet()) {
                w.write(String.format(Locale.ROOT, "  Level %d: %d%n", e.getKey(), e.getValue()));
            }
        }

        // --- chat summary ----------------------------------------------------------------------
        List<Component> out = new ArrayList<>();
        // The first argument is the count of buyable items and the second is the count of all
        // items except air.
        out.add(Component.translatable("torletra.audit.header", forSale.size(), items.size()).withStyle(ChatFormatting.GOLD));
        // Arguments go in a fixed source order that the translation string relies on; a source
        // with no items passes 0.
        out.add(Component.translatable("torletra.audit.sources",
                bySource.getOrDefault(ItemValuation.Source.FIXED, 0), bySource.getOrDefault(ItemValuation.Source.MINED, 0),
                bySource.getOrDefault(ItemValuation.Source.FARM, 0), bySource.getOrDefault(ItemValuation.Source.LOOT, 0),
                bySource.getOrDefault(ItemValuation.Source.RECIPE, 0), bySource.getOrDefault(ItemValuation.Source.TAG, 0),
                bySource.getOrDefault(ItemValuation.Source.FOOD, 0), bySource.getOrDefault(ItemValuation.Source.ESTIMATE, 0)));
        out.add(Component.translatable("torletra.audit.estimates", estimatedForSale).withStyle(estimatedForSale > 0 ? ChatFormatting.YELLOW : ChatFormatting.GREEN));
        out.add(Component.translatable("torletra.audit.suspicious", flags.size()).withStyle(flags.isEmpty() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        for (Flag f : flags.subList(0, Math.min(5, flags.size()))) {
            out.add(Component.literal(String.format(Locale.ROOT, "  %s: $%.2f vs #%s ~$%.2f", BuiltInRegistries.ITEM.getKey(f.item), f.value, f.tag.location(), f.median)).withStyle(ChatFormatting.GRAY));
        }
        StringBuilder lv = new StringBuilder();
        // Builds text like "L1: 3  L2: 5  "; trim below removes the trailing spaces.
        levels.forEach((k, v) -> lv.append("L").append(k).append(": ").append(v).append("  "));
        if (!levels.isEmpty()) out.add(Component.translatable("torletra.audit.levels", lv.toString().trim()));

        out.add(Component.translatable("torletra.audit.file", file.toString()).withStyle(ChatFormatting.GRAY));
        return out;
    }

    /** The median positive value of a tag's members, or {@code -1} when fewer than four of them have a value. */
    private static double medianOf(TagKey<Item> tag) {
        Optional<HolderSet.Named<Item>> set = BuiltInRegistries.ITEM.getTag(tag);
        // An unbound tag has no members to measure, so it reports -1 like a too-small one.
        if (set.isEmpty()) return -1;
        List<Double> vals = new ArrayList<>();
        for (Holder<Item> h : set.get()) {
            double v = ItemValuation.value(h.value());
            // Unvalued members are left out, so the median reflects only priced members.
            if (v > 0) vals.add(v);
        }
        // Fewer than four valued members gives -1, which run treats as no usable median.
        if (vals.size() < 4) return -1;
        vals.sort(null);
        // For an even count this takes the upper middle value: [1, 2, 3, 10] gives index 2, so 3.
        return vals.get(vals.size() / 2);
    }
}
