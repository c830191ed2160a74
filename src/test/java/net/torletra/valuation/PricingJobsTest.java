/*
 * Runs shop, /sell, /news and admin price commands in real game starts and compares what they
 * report or pay with ItemValuation and PriceDynamics values. Several tests stop the game, edit a
 * file in the world folder, then start again in the same folder. The edited file is the saved
 * market data, the server config or a datapack, and the second start reads what the first left.
 * Money is compared in cents throughout.
 */
package net.torletra.valuation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.config.TorleTraConfig;
import net.torletra.network.payload.ShopCatalogPayload;
import net.torletra.util.Money;
import net.torletra.wallet.EconomyStats;
import net.torletra.wallet.WalletManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs A3 (shop price queries) and A5 (/news, /sell wanted), and the pricing rules they rest on. */
class PricingJobsTest {

    /**
     * Puts the stack in Dev's main hand and runs /sell hand; the change in balance is what the
     * sale paid.
     */
    private static long sell(StandInLauncher game, ItemStack stack) {
        ServerPlayer dev = game.player("Dev");
        dev.setItemInHand(InteractionHand.MAIN_HAND, stack);
        long before = WalletManager.getBalance(dev);
        game.run("/sell hand");
        return WalletManager.getBalance(dev) - before;
    }

    /**
     * Restates the expected selling rule: the listed price times the item's tier ratio, times the
     * wanted bonus when the item is on today's list, with that product capped at the VERY_RARE
     * ratio and rounded to whole cents.
     */
    private static long shopSellRule(Item item) {
        double bonus = ItemValuation.isWanted(item) ? TorleTraConfig.WANTED_BONUS.get() : 1.0;
        return Math.round(ItemValuation.listedPrice(item)
                * Math.min(ItemValuation.SellTier.VERY_RARE.ratio(), ItemValuation.tier(item).ratio() * bonus));
    }

    @Test
    void shopPricesAreWhatTheShopListsChargesAndPays(@TempDir Path dir) {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            game.run("join Dev");
            TorleTraConfig.REALISM.set(Realism.NONE);
            for (Item item : List.of(Items.IRON_INGOT, Items.BREAD)) {
                long listed = ItemValuation.listedPrice(item);
                // The listed price is the value times 1.25 rounded up to a cent, never under 50
                // cents; a deal buys at 80% rounded up, so a 101-cent listing buys for 81.
                assertEquals(Math.max(50, Money.toCentsCeil(ItemValuation.value(item) * 1.25)), listed);
                assertEquals(ItemValuation.isDeal(item) ? (long) Math.ceil(listed * 0.8) : listed, ItemValuation.buyPrice(item));
                assertFalse(ItemValuation.sellCapped().containsKey(item));
                assertEquals(shopSellRule(item), ItemValuation.sellPrice(item));
                // Four items must pay exactly four times the single-item sell price.
                assertEquals(4 * ItemValuation.sellPrice(item), sell(game, new ItemStack(item, 4)));
            }
            game.player("Dev").setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT));
            assertTrue(game.run("/torletra price").get(0).endsWith("buy " + Money.format(ItemValuation.buyPrice(Items.IRON_INGOT))
                    + ", sell " + Money.format(ItemValuation.sellPrice(Items.IRON_INGOT))));
            assertEquals(-1, ItemValuation.buyPrice(Items.AIR));
            List<String> hows = BuiltInRegistries.ITEM.stream().map(i -> ItemValuation.describe(i).how()).toList();
            // Steps in a pricing explanation are joined by one arrow; two arrows with only spaces
            // between them would mean an empty step.
            assertTrue(hows.stream().anyMatch(h -> h.contains(" \u2192 anchored (")));            // one arrow a step
            assertFalse(hows.stream().anyMatch(h -> h.contains("\u2192  \u2192")));

            // Kinds (potions) and books: priced one by one, sold at their own prices.
            String healing = "potion=minecraft:healing", water = "potion=minecraft:water";
            // Potions are keyed by a "potion=" string, so one item has a price per kind; healing
            // must cost more than water.
            assertTrue(ItemValuation.kindBuyPrice(Items.POTION, healing) > ItemValuation.kindBuyPrice(Items.POTION, water));
            assertEquals(ItemValuation.kindSellPrice(Items.POTION, healing), sell(game, Variants.template(Items.POTION, healing)));
            // Book keys are the enchantment id, '#' and the level; an enchantment that does not
            // exist gives -1.
            long sharp5 = ItemValuation.bookBuyPrice("minecraft:sharpness#5");
            assertTrue(sharp5 > ItemValuation.bookBuyPrice("minecraft:sharpness#1"));
            assertEquals(-1, ItemValuation.bookBuyPrice("minecraft:nosuch#1"));
            ItemStack book = EnchantedBooks.stack(game.server().registryAccess(), "minecraft:sharpness#5");
            // A book sells for an eighth of its buy price, rounded, so an $8.00 book sells for
            // $1.00.
            assertEquals(Math.round(sharp5 * 0.125), ItemValuation.bookSellPrice(book));
            assertEquals(ItemValuation.bookSellPrice(book), sell(game, book));

            // The shop's catalog carries the same prices.
            int sent = game.payloadsTo("Dev").size();
            game.run("/shop");
            List<ShopCatalogPayload.Entry> entries = game.payloadsTo("Dev").subList(sent, game.payloadsTo("Dev").size()).stream()
                    .filter(p -> p instanceof ShopCatalogPayload).flatMap(p -> ((ShopCatalogPayload) p).entries().stream()).toList();
            BiFunction<Item, String, ShopCatalogPayload.Entry> entry = (i, v) -> entries.stream()
                    .filter(e -> e.item() == i && e.variant().equals(v)).findFirst().orElseThrow();
            // Entries are found by item and variant: a book's variant is its enchantment key, a
            // potion's is '@' plus its kind string, a plain item's is empty.
            assertEquals(sharp5, entry.apply(Items.ENCHANTED_BOOK, "minecraft:sharpness#5").buy());
            assertEquals(ItemValuation.kindBuyPrice(Items.POTION, healing), entry.apply(Items.POTION, "@" + healing).buy());
            assertEquals(ItemValuation.buyPrice(Items.IRON_INGOT), entry.apply(Items.IRON_INGOT, "").buy());
            assertEquals(ItemValuation.sellPrice(Items.IRON_INGOT), entry.apply(Items.IRON_INGOT, "").sell());
        } finally {
            game.stop();
        }
    }

    @Test
    void newsAndTodaysWantedList(@TempDir Path dir) throws Exception {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            game.run("join Dev");
            game.run("/torletra demand reset"); // the market data is saved from now on
            // The header names the realism in force, small, and the just-reset market data has no
            // stories.
            assertEquals(List.of("[Dev] Market news (realism: small)", "[Dev] Nothing is happening on the market."), game.run("/news"));
            List<String> wanted = game.run("/sell wanted");
            assertEquals("[Dev] Wanted today (+50% when sold):", wanted.get(0));
            // One header line, then one line per wanted item giving its name and sell price.
            assertEquals(ItemValuation.todaysWanted().size() + 1, wanted.size());
            for (Item item : ItemValuation.todaysWanted()) {
                assertTrue(wanted.contains("[Dev]  \u2022 " + new ItemStack(item).getHoverName().getString() + " "
                        + Money.format(ItemValuation.sellPrice(item))));
                // Wanted items are checked against the rule with a bonus of 1.5, matching the +50%
                // in the header.
                assertEquals(Math.round(ItemValuation.listedPrice(item)
                        * Math.min(ItemValuation.SellTier.VERY_RARE.ratio(), ItemValuation.tier(item).ratio() * 1.5)),
                        ItemValuation.sellPrice(item));
            }
        } finally {
            game.stop();
        }
        // A running shortage of metals (kept in the saved market data) is in the news and in the price.
        Path file = game.worldDir().resolve("data/torletra_prices_dynamic.dat");
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        CompoundTag story = new CompoundTag();
        story.putString("category", "METALS");
        story.putDouble("factor", 1.3);
        story.putLong("ends", LocalDate.now(ZoneOffset.UTC).toEpochDay() + 1);
        ListTag news = new ListTag();
        news.add(story);
        root.getCompound("data").put("news", news);
        NbtIo.writeCompressed(root, file);
        game = StandInLauncher.start(dir, true, false);
        try {
            game.run("join Dev");
            TorleTraConfig.REALISM.set(Realism.MEDIUM);
            // An end day of tomorrow is reported as 2 more days, and factor 1.3 as prices up 30%.
            assertEquals("[Dev] Shortage of metals: prices up 30% for 2 more days.", game.run("/news").get(1));
            assertTrue(PriceDynamics.breakdown(Items.IRON_INGOT).contains("shortage of metals +30%"));
        } finally {
            // Realism goes back to SMALL, the level the first /news reported, before the game
            // stops.
            TorleTraConfig.REALISM.set(Realism.SMALL);
            game.stop();
        }
    }

    /** test resources: data/torletra/data_maps/item/item_value.json fixes minecraft:spyglass at $40. */
    @Test
    void adminOverrideBeatsTheDataMapAndClearingGoesBack(@TempDir Path dir) {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            game.run("join Dev");
            assertEquals(40.0, ItemValuation.value(Items.SPYGLASS), 1e-9);
            assertEquals(ItemValuation.Source.FIXED, ItemValuation.describe(Items.SPYGLASS).source());
            // The typed price is a shop price: value 80 times the 1.25 markup gives the $100
            // typed; clearing brings the data map's 40 back.
            game.run("/torletra setprice minecraft:spyglass 100");
            assertEquals(80.0, ItemValuation.value(Items.SPYGLASS), 1e-9);
            game.run("/torletra clearprice minecraft:spyglass");
            assertEquals(40.0, ItemValuation.value(Items.SPYGLASS), 1e-9);
        } finally {
            game.stop();
        }
    }

    @Test
    void frozenPricesStayWhenSellingAndMoveWhenThawed(@TempDir Path dir) {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            game.run("join Dev");
            game.run("/torletra freeze on");
            long price = ItemValuation.sellPrice(Items.IRON_INGOT);
            sell(game, new ItemStack(Items.IRON_INGOT, 64));
            sell(game, new ItemStack(Items.BREAD, 1)); // the next sale makes the last one final
            // While frozen, the sale of 64 ingots leaves the price alone and no demand is
            // recorded.
            assertEquals(price, ItemValuation.sellPrice(Items.IRON_INGOT));
            assertEquals("[Dev] Market demand (0 items):", game.run("/torletra demand").get(0));
            game.run("/torletra freeze off");
            sell(game, new ItemStack(Items.IRON_INGOT, 64));
            sell(game, new ItemStack(Items.BREAD, 1));
            assertTrue(ItemValuation.sellPrice(Items.IRON_INGOT) < price);
            // Once thawed, the same sale lowers the iron price, and the demand snapshot holds
            // -0.01 for iron.
            assertEquals(-0.01, PriceDynamics.get(game.server()).snapshot().get(Items.IRON_INGOT), 1e-9);
        } finally {
            game.stop();
        }
    }

    /** Two player-hours of selling are enough to nudge: the nudge is taken once a start, and /reload keeps it. */
    @Test
    void incomeTargetNudgesPricesOnceAStart(@TempDir Path dir) throws Exception {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        // 120 minutes is two player-hours, and 1000_00 cents is $1,000 created by shop sales.
        EconomyStats.get(game.server()).minutePlayed(120);
        EconomyStats.get(game.server()).created("selling to the shop", 1000_00);
        game.stop();
        Path config = game.worldDir().resolve("serverconfig/torletra-server.toml");
        // Lowering minPlayerHours from 20 to 1 in the saved server config lets the two recorded
        // hours count.
        Files.writeString(config, Files.readString(config).replace("minPlayerHours = 20.0", "minPlayerHours = 1.0"));
        game = StandInLauncher.start(dir, true, false);
        try {
            // The first reload after the new start applies the nudge; a second reload must leave
            // the scale and the iron value unchanged.
            game.run("reload");
            double scale = EconomyStats.get(game.server()).priceScale(), iron = ItemValuation.value(Items.IRON_INGOT);
            assertTrue(Math.abs(scale - 1.0) > 0.01, "nudged x" + scale);
            game.run("reload");
            assertEquals(scale, EconomyStats.get(game.server()).priceScale());
            assertEquals(iron, ItemValuation.value(Items.IRON_INGOT));
        } finally {
            game.stop();
        }
    }

    @Test
    void priceCacheIsReusedOnlyWhileItsKeyMatches(@TempDir Path dir) throws Exception {
        // This start is there to write the price cache for the starts in the loop.
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        game.stop();
        Path config = game.worldDir().resolve("serverconfig/torletra-server.toml");
        // Changes pile up: the empty change goes first and must find the cache usable, the extra
        // datapack file must make it unusable, and the markup edit must too while the datapack
        // stays in place.
        String[] changes = {"", "datapacks/extra.zip", "markup"};
        for (String change : changes) {
            if (change.equals("markup")) Files.writeString(config, Files.readString(config).replace("markup = 1.25", "markup = 1.5"));
            else if (!change.isEmpty()) {
                Files.createDirectories(game.worldDir().resolve("datapacks"));
                Files.writeString(game.worldDir().resolve(change), "pack");
            }
            game = StandInLauncher.start(dir, true, false);
            try {
                assertEquals(change.isEmpty(), ItemValuation.fromCache(), change);
            } finally {
                game.stop();
            }
        }
    }

    /** A start from the price cache lists the same kinds (potions too) as the fresh start that wrote it; both pick
     *  today's wanted list from the finished prices (the day's pick is reset here, as in a new game). */
    @Test
    void theCachedStartListsWhatTheFreshOneDid(@TempDir Path dir) throws Exception {
        // wantedDay is private and static, so reflection sets it to Long.MIN_VALUE to make the
        // day's wanted pick start over, as in a new game.
        java.lang.reflect.Field day = ItemValuation.class.getDeclaredField("wantedDay");
        day.setAccessible(true);
        day.set(null, Long.MIN_VALUE);
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        List<String> fresh = ItemValuation.catalog().stream().map(e -> e.item() + e.variant()).toList();
        var wanted = ItemValuation.todaysWanted();
        // Resetting and picking a second time must give the same list, so the pick repeats from
        // the finished prices.
        day.set(null, Long.MIN_VALUE);
        assertEquals(wanted, ItemValuation.todaysWanted());
        game.stop();
        game = StandInLauncher.start(dir, true, false);
        try {
            // The second start must come from the cache and list the same item and variant
            // strings, in the same order, as the fresh start.
            assertTrue(ItemValuation.fromCache());
            assertEquals(fresh, ItemValuation.catalog().stream().map(e -> e.item() + e.variant()).toList());
        } finally {
            game.stop();
        }
    }
}
