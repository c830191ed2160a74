/*
 * Types /sell commands at the console and checks Dev's balance, item counts and box contents. It
 * reuses WalletJobsTest's play, so Dev starts with no money and every balance here comes only from
 * sales. Tests change config values (daily cap, fatigue threshold, undo window) inside the running
 * game before the sales that depend on them. unit reads the current sell price of one item, and
 * callers multiply it before selling, because the price moves once a sale is final.
 */
package net.torletra.wallet;

import static net.torletra.wallet.WalletJobsTest.bal;
import static net.torletra.wallet.WalletJobsTest.count;
import static net.torletra.wallet.WalletJobsTest.play;
import static net.torletra.wallet.WalletJobsTest.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.torletra.client.ClientShopData;
import net.torletra.config.TorleTraConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job B6 (/sell and its marks and undo) through the console, then the cap, wallet room, fatigue and undo rules. */
class SellJobsTest {

    /** What the shop pays for one plain item of that id right now. */
    static long unit(String id) {
        // Resolves the id through the item registry and prices a single plain stack of it.
        return BankService.sellValueOfOne(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id))));
    }

    @Test
    void b6SellHandAllJunkContentsMarksAndUndo(@TempDir Path dir) {
        play(dir, g -> {
            // 70 iron takes two stacks, 64 + 6, in slots 0 and 1. The dirt lands in slot 2,
            // cobblestone in slot 3 and gold in slot 4, so "slot 2" holds the dirt.
            g.runAll("give iron_ingot 70", "give dirt 3", "give cobblestone 20", "give gold_ingot 4", "slot 2");
            g.run("/sell hand");                                           // the held dirt
            assertEquals(3 * unit("dirt"), bal(g, "Dev"));
            assertTrue(said(g.run("/sell undo"), "Sale undone"));
            assertEquals(0, bal(g, "Dev"));
            // The tick lets the wallet sync reach the client. Only then does its sell limit show
            // the full 250000 cents again after the undo.
            g.run("tick");
            assertEquals(2500_00, ClientShopData.sellLimit()[0]);        // the client's "can still sell" is whole again
            assertEquals(3, count(g, "dirt"));
            // Slot 8 is empty, so a bare /sell has nothing to sell.
            assertTrue(said(g.runAll("slot 8", "/sell"), "Hold an item in your main hand."));
            // Locks the iron in slot 0. Until it is unlocked, /sell all iron_ingot refuses.
            g.runAll("slot 0", "/sell lock");
            assertTrue(said(g.run("/sell all iron_ingot"), "locked"));
            long iron = 70 * unit("iron_ingot");                          // prices move once a sale is final: read them first
            g.runAll("/sell unlock", "/sell all iron_ingot");              // both stacks
            assertEquals(iron, bal(g, "Dev"));
            assertTrue(said(g.run("/sell junk"), "You haven't marked anything as junk."));
            long junk = 20 * unit("cobblestone") + 4 * unit("gold_ingot");
            // Marks cobblestone, gold and dirt, then removes the mark from the held dirt. Only
            // cobblestone and gold sell, and all 3 dirt stay.
            g.runAll("slot 3", "/sell junk add", "slot 4", "/sell junk add", "slot 2", "/sell junk add", "/sell junk remove", "/sell junk");
            assertEquals(iron + junk, bal(g, "Dev"));
            assertEquals(3, count(g, "dirt"));
            g.run("/sell undo");                                           // one undo for the whole junk pass
            assertEquals(20, count(g, "cobblestone"));
            assertEquals(4, count(g, "gold_ingot"));
            // /sell contents empties the held box of what sells; sell-locked dirt stays inside.
            ItemStack box = new ItemStack(Items.SHULKER_BOX);
            box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(new ItemStack(Items.IRON_INGOT, 5), new ItemStack(Items.DIRT, 2))));
            g.player("Dev").getInventory().setItem(8, box);
            // Only the 5 ingots in the box should pay. The dirt is locked from slot 2 before the
            // box is held in slot 8.
            long before = bal(g, "Dev") + 5 * unit("iron_ingot");
            g.runAll("slot 2", "/sell lock", "slot 8", "/sell contents");
            assertEquals(before, bal(g, "Dev"));
            // After the sale, the box holds only the 2 locked dirt.
            assertEquals(List.of(2), StackValue.editableContents(g.player("Dev").getInventory().getItem(8), null).stream().map(ItemStack::getCount).toList());
        });
    }

    @Test
    void dailyCapRoundsUpTheLastItemAndTheWalletTakesOnlyWholeItems(@TempDir Path dir) {
        play(dir, g -> {
            long u = unit("iron_ingot");
            // The cap is set in dollars just above two items' value. For example, with u = 100 the
            // cap is 201 cents = $2.01, and the third item that crosses it still sells, giving
            // "Sold only 3".
            TorleTraConfig.SELL_DAILY_CAP.set((2 * u + 1) / 100.0);
            assertTrue(said(g.runAll("give iron_ingot 10", "/sell all iron_ingot"), "Sold only 3"));
            assertEquals(3 * u, bal(g, "Dev"));
            // The cap is used up, so selling the remaining held ingots is refused and 7 stay.
            assertTrue(said(g.run("/sell"), "today's sell limit"));
            assertEquals(7, count(g, "iron_ingot"));
            TorleTraConfig.SELL_DAILY_CAP.set(0.0);                        // no cap
            // Leaves room for 1.5 items. Only one whole ingot fits, so the balance ends half an
            // item below the maximum and 6 ingots remain.
            WalletManager.setBalance(g.player("Dev"), TorleTraConfig.maxBalanceCents() - u - u / 2);
            g.run("/sell");
            assertEquals(6, count(g, "iron_ingot"));
            assertEquals(TorleTraConfig.maxBalanceCents() - u / 2, bal(g, "Dev"));
        });
    }

    @Test
    void fatiguePaysLessPastTheDailyThresholdAndRenamedStacksStayOutOfBulkSales(@TempDir Path dir) {
        play(dir, g -> {
            // Past 10 items a day the pay drops. Tired is a fresh player with no earlier sales.
            TorleTraConfig.SELL_FATIGUE_ITEMS.set(10);
            g.runAll("join Tired", "as Tired", "give cobblestone 20");
            ItemStack named = new ItemStack(Items.COBBLESTONE);
            named.set(DataComponents.CUSTOM_NAME, Component.literal("Keep"));
            g.player("Tired").getInventory().setItem(1, named);
            long full = 20 * unit("cobblestone");                          // 10 full + 10 * ln 2 of 20
            assertTrue(said(g.run("/sell all cobblestone"), "Kept 1 custom-named Cobblestone."));
            // The first 10 pay in full and the next 10 pay for 10·ln 2 items, so the total is full
            // × (10 + 10 ln 2) / 20, rounded down.
            assertEquals((long) Math.floor(full * (10 + 10 * Math.log(2)) / 20), bal(g, "Tired"));
            // The custom-named single cobblestone in slot 1 is kept out of the bulk sale.
            assertEquals(1, g.player("Tired").getInventory().getItem(1).getCount());
            // A renamed box holding what the shop refuses keeps all of it through a bulk sale.
            ItemStack box = new ItemStack(Items.SHULKER_BOX);
            box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(new ItemStack(Items.IRON_INGOT),
                    new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("torletra:coin_1"))))));
            box.set(DataComponents.CUSTOM_NAME, Component.literal("Keep"));
            g.player("Tired").getInventory().setItem(2, box);
            g.run("/sell all shulker_box");
            // The renamed box is skipped just like the named stack, so both items stay inside.
            assertEquals(2, StackValue.editableContents(g.player("Tired").getInventory().getItem(2), null).size());
        });
    }

    @Test
    void undoNeedsTheMoneyBackAndEndsWithItsWindow(@TempDir Path dir) {
        play(dir, g -> {
            // Dev's only money came from the sale. After paying Bob $1 he holds less than the
            // sale's value, so the undo is refused and the iron stays sold.
            g.runAll("give iron_ingot 5", "/sell", "/wallet pay Bob 1");
            assertTrue(said(g.run("/sell undo"), "You need"));
            assertEquals(0, count(g, "iron_ingot"));
            TorleTraConfig.UNDO_SECONDS.set(1);
            g.runAll("/wallet add Dev 1", "give dirt 3", "/sell");
            // Waits 1.1 seconds, past the 1-second window set above, so the dirt sale can no
            // longer be undone.
            java.util.concurrent.locks.LockSupport.parkNanos(1_100_000_000L);
            assertTrue(said(g.run("/sell undo"), "There is no sale to undo."));
            assertEquals(0, count(g, "dirt"));
        });
    }
}
