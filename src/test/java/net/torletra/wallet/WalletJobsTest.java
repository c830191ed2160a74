/*
 * Types /wallet and /credit commands at the console of a started game and checks balances in
 * cents, item counts, chat lines, saved files and payloads sent to Dev. play joins Dev and Bob
 * with Dev commanding and no starting money. bal, count and said are also used by SellJobsTest.
 * Tests change config values such as the pay fee, which then apply to the commands that follow.
 */
package net.torletra.wallet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.config.TorleTraConfig;
import net.torletra.network.payload.StatementPayload;
import net.torletra.network.payload.WalletSyncPayload;
import net.torletra.registry.ModDataComponents;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs B1-B5 and B7-B9 typed at the console of the started game, with the rules they rest on. */
class WalletJobsTest {

    /**
     * Unlike BankJobsTest's version, this gives no starting balance, so both players begin at 0.
     */
    static void play(Path dir, java.util.function.Consumer<StandInLauncher> body) {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            game.runAll("join Dev", "join Bob", "as Dev");
            body.accept(game);
        } finally {
            game.stop();
        }
    }

    static long bal(StandInLauncher g, String name) { return WalletManager.getBalance(g.player(name)); }

    /**
     * The id is parsed and looked up in the item registry. Only Dev's main inventory is counted,
     * even while another player is commanding.
     */
    static int count(StandInLauncher g, String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        return g.player("Dev").getInventory().items.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    static boolean said(List<String> out, String text) { return out.stream().anyMatch(l -> l.contains(text)); }

    @Test
    void b1BalanceAndOperatorAdjustments(@TempDir Path dir) {
        play(dir, g -> {
            // add @a 100 gives both players 10000, taking 30 leaves Bob at 7000, and set 12.5 puts
            // Dev at 1250.
            assertTrue(said(g.runAll("/wallet add @a 100", "/wallet take Bob 30", "/wallet set Dev 12.5"), "Set the balance to $12.50 for 1 players."));
            assertEquals(1250, bal(g, "Dev"));
            assertEquals(7000, bal(g, "Bob"));
            assertTrue(said(g.run("/wallet balance Bob"), "Bob has $70.00."));
            g.run("/wallet take Dev 1000");
            assertEquals(0, bal(g, "Dev"));                       // never below zero
            // Bob is not an operator, so his add is ignored. His bare /wallet still shows his own
            // $70.00.
            g.runAll("as Bob", "/wallet add Bob 5", "/wallet balance Dev");   // not an operator
            assertEquals(7000, bal(g, "Bob"));
            assertTrue(said(g.run("/wallet"), "Your balance: $70.00"));
        });
    }

    @Test
    void b2PayOnlineAndByMailWithTheFeeAndMistakes(@TempDir Path dir) {
        play(dir, g -> {
            g.runAll("/wallet set Dev 100", "/wallet pay Bob 20");
            assertEquals(8000, bal(g, "Dev"));
            assertEquals(2000, bal(g, "Bob"));
            // Each of these mistakes is refused, and Dev stays at 8000.
            assertTrue(said(g.runAll("/wallet pay Dev 5", "/wallet pay Bob 1000", "/wallet pay Nobody 5", "/wallet pay Bob 0"),
                    "You can't pay yourself."));
            assertEquals(8000, bal(g, "Dev"));
            TorleTraConfig.PAY_FEE_PERCENT.set(5.0);
            // Dev pays the full 1999. The 5% fee of 99.95 rounds down to 99 and is kept back, so
            // 6001 remains and Bob's mail holds 1900.
            g.runAll("leave Bob", "/wallet pay Bob 19.99");        // fee floor(99.95) = 99 stays behind
            assertEquals(6001, bal(g, "Dev"));
            // The mail arrives when Bob joins: 2000 + 1900 = 3900.
            assertTrue(said(g.run("join Bob"), "Mail delivered: $19.00"));
            assertEquals(3900, bal(g, "Bob"));
            // Paid online, the 5% of 1000 is 50, so Bob receives 950: 3900 + 950 = 4850.
            g.run("/wallet pay Bob 10");                            // online: 50 cents destroyed
            assertEquals(4850, bal(g, "Bob"));
        });
    }

    /** Players seen before a restart are still known: an offline Bob is paid by mail. */
    @Test
    void b2PlayersSeenBeforeARestartCanBePaidOffline(@TempDir Path dir) {
        // The first run only joins Dev and Bob. The second run in the same directory knows Bob
        // without him joining.
        play(dir, g -> { });
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            assertTrue(said(g.runAll("join Dev", "/wallet add Dev 10", "/wallet pay Bob 5"), "Sent $5.00 to Bob by mail."));
        } finally {
            g.stop();
        }
    }

    @Test
    void b3WithdrawCoinsAndNotesUnlessPoorOrFull(@TempDir Path dir) {
        play(dir, g -> {
            g.runAll("/wallet set Dev 500", "/wallet withdraw 123.45", "/wallet note 50");
            // 50000 - 12345 withdrawn - 5000 as a note = 32655.
            assertEquals(50000 - 12345 - 5000, bal(g, "Dev"));
            // $123.45 comes out as 1 × 100 + 2 × 10 + 3 × 1 + 4 × 0.10 + 5 × 0.01.
            assertEquals(List.of(1, 2, 3, 4, 5), Stream.of("coin_100", "coin_10", "coin_1", "coin_10c", "coin_1c")
                    .map(c -> count(g, "torletra:" + c)).toList());
            // The five coin stacks fill slots 0 to 4, so the note is in slot 5 and carries 5000
            // cents.
            assertEquals(5000L, g.player("Dev").getInventory().items.get(5).get(ModDataComponents.NOTE_VALUE.get()));
            assertTrue(said(g.run("/wallet withdraw 9999"), "Not enough money"));
            // 30 dirt stacks plus the 6 existing stacks fill all 36 main slots.
            for (int i = 0; i < 30; i++) g.run("give dirt 64");
            assertTrue(said(g.runAll("/wallet note 1", "/wallet withdraw 1000"), "Your inventory is full."));
            // Neither the note nor the withdrawal went through, so the balance is still 32655.
            assertEquals(32655, bal(g, "Dev"));
            assertEquals(5, count(g, "torletra:coin_1c"));
        });
    }

    @Test
    void b4RightClickDepositsOneOrWithShiftTheStackUpToTheWalletCap(@TempDir Path dir) {
        play(dir, g -> {
            // 10000 - 5000 note - 500 in coins = 4500. Using the note in slot 0 deposits 5000,
            // giving 9500.
            g.runAll("/wallet set Dev 100", "/wallet note 50", "/wallet withdraw 5", "slot 0", "use");
            assertEquals(9500, bal(g, "Dev"));
            // Without sneaking, one use deposits one coin from the stack of 5.
            g.runAll("slot 1", "use");
            assertEquals(4, count(g, "torletra:coin_1"));
            g.runAll("sneak on", "use");
            assertEquals(10000, bal(g, "Dev"));
            assertEquals(0, count(g, "torletra:coin_1"));
            // 150 cents of room. Sneaking still deposits the held stack, but only one $1 coin
            // fits, so 2 of 3 stay.
            WalletManager.setBalance(g.player("Dev"), TorleTraConfig.maxBalanceCents() - 150);
            assertTrue(said(g.runAll("give torletra:coin_1 3", "slot 0", "use"), "Deposited $1.00"));
            assertTrue(said(g.run("use"), "wallet is full"));
            assertEquals(2, count(g, "torletra:coin_1"));
        });
    }

    @Test
    void b5PouchGathersPoursAndSwallowsPickedUpCoins(@TempDir Path dir) {
        play(dir, g -> {
            // The pouch sits in slot 0, and its use gathers all the withdrawn coins into 1234
            // cents.
            g.runAll("/wallet set Dev 500", "give torletra:coin_pouch", "/wallet withdraw 12.34", "slot 0", "use");
            Function<StandInLauncher, Long> pouch = x -> x.player("Dev").getInventory().items.get(0).get(ModDataComponents.POUCH_CENTS.get());
            assertEquals(1234L, pouch.apply(g));
            assertEquals(0, count(g, "torletra:coin_1c"));
            assertTrue(said(g.run("use"), "no coins to gather"));
            // Sneaking pours the coins back out, and the pouch loses its cents value entirely.
            g.runAll("sneak on", "use");
            assertNull(pouch.apply(g));
            assertEquals(4, count(g, "torletra:coin_1c"));
            assertTrue(said(g.run("use"), "The pouch is empty."));
            // The pouch gathers the 1234 again. Over 45 ticks it takes in the three dropped
            // 10-dollar coins, 3000 cents, while the stone goes to the inventory.
            g.runAll("sneak off", "use", "drop torletra:coin_10 3", "drop stone 2", "tick 45");
            assertEquals(4234L, pouch.apply(g));
            assertEquals(0, count(g, "torletra:coin_10"));
            assertEquals(2, count(g, "stone"));
        });
    }

    @Test
    void b7SummaryStatementCsvAndCredit(@TempDir Path dir) {
        play(dir, g -> {
            // The summary splits the last 30 days into money in ($100 added) and money out ($10
            // paid to Bob).
            List<String> out = g.runAll("/wallet add Dev 100", "/wallet pay Bob 10", "/wallet summary 30");
            assertTrue(said(out, "Last 30 days: in $100.00, out $10.00, net +$90.00"));
            assertTrue(said(out, "$10.00  paid players"));
            assertTrue(said(g.run("/wallet statement"), "Statement saved (2 lines)"));
            assertTrue(g.payloadsTo("Dev").stream().anyMatch(p -> p instanceof StatementPayload s && s.lines().size() == 2));
            try (Stream<Path> files = Files.list(dir.resolve("torletra/statements"))) {
                // The CSV starts with a header. Row 2 is the second transaction, the payment to
                // Bob, with its running balance.
                List<String> rows = Files.readAllLines(files.findFirst().orElseThrow());
                assertEquals("Date,Change,Balance,What", rows.get(0));
                assertTrue(rows.get(2).endsWith(",-10.00,90.00,\"paid Bob\""));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            assertTrue(said(g.run("/credit"), "Credit score: 600 (fair)"));
        });
    }

    @Test
    void b8ScheduleAddsListsRemovesAndPaysWhenDue(@TempDir Path dir) {
        play(dir, g -> {
            // A new plan's first payment is due today, so Bob is paid $5 at once.
            g.runAll("/wallet set Dev 20", "/wallet schedule add Bob 5 7");
            assertEquals(500, bal(g, "Bob"));                       // the first one is due today
            // The $50 plan is added but skipped, because Dev holds only 1500 cents. Removing #9
            // fails, and removing #1 leaves plan #2.
            List<String> out = g.runAll("/wallet schedule add Dev 5 7", "/wallet schedule add Nobody 5 7",
                    "/wallet schedule add Bob 50 1", "/wallet schedule", "/wallet schedule remove 9", "/wallet schedule remove 1");
            assertTrue(said(out, "You can't pay yourself.") && said(out, "No player named Nobody is known."));
            assertTrue(said(out, "Skipped the scheduled payment of $50.00 to Bob: not enough money, or they can't be paid."));
            assertTrue(said(out, "#1: $5.00 to Bob every 7 days, next in 7 days") && said(out, "no scheduled payment #9"));
            assertTrue(said(g.run("/wallet schedule"), "#2: $50.00 to Bob every 1 days, next in 1 days"));
            // A day later (the plan made due again through the saved data), the minute tick pays it.
            PersonalSchedules d = PersonalSchedules.get(g.server());
            // Saves the data, sets the first remaining plan's next day to today, and reloads it
            // under the same storage name. This makes the $50 plan due without waiting a day.
            CompoundTag tag = d.save(new CompoundTag(), g.server().registryAccess());
            tag.getList("plans", 10).getCompound(0).putLong("next", PlayerEconomy.today());
            g.level().getDataStorage().set("torletra_personal_schedules", PersonalSchedules.load(tag, g.server().registryAccess()));
            g.run("/wallet add Dev 50");
            // 1200 ticks is one minute at 20 ticks a second, enough for the minute tick to pay the
            // $50.
            g.tick(1200);
            assertEquals(500 + 5000, bal(g, "Bob"));
        });
    }

    @Test
    void b9HudSettingsAreSentInTheWalletSync(@TempDir Path dir) {
        play(dir, g -> {
            // Reduces to the newest WalletSyncPayload sent to Dev.
            Function<StandInLauncher, WalletSyncPayload> last = x -> (WalletSyncPayload) x.payloadsTo("Dev").stream()
                    .filter(p -> p instanceof WalletSyncPayload).reduce((a, b) -> b).orElseThrow();
            g.run("/wallet hud off");
            assertFalse(last.apply(g).hudVisible());
            g.run("/wallet hud toggle");
            assertTrue(last.apply(g).hudVisible());
            // An unknown corner is refused and the HUD stays off.
            assertTrue(said(g.runAll("/wallet hud off", "/wallet hud corner middle"), "Unknown corner."));
            g.run("/wallet hud corner top_right");                  // shows the HUD again
            // Corner index 1 is the top_right just set.
            assertEquals(1, last.apply(g).hudCorner());
            assertTrue(last.apply(g).hudVisible());
            g.runAll("/account create Shop", "/wallet hud accounts all");
            // The personal wallet shows as "" ahead of the Shop account.
            assertEquals(List.of("", "Shop"), last.apply(g).lines().stream().map(WalletSyncPayload.Line::name).toList());
            // Hiding Shop switches the HUD to a picked list without Shop. Showing Nope is refused
            // because Dev is not a member.
            assertTrue(said(g.runAll("/wallet hud hide Shop", "/wallet hud show Nope"), "Dev is not a member of Nope."));
            assertEquals(HudSettings.Accounts.PICKED, WalletManager.hud(g.player("Dev")).accounts());
            assertEquals(List.of(), last.apply(g).lines().stream().filter(l -> l.name().equals("Shop")).toList());
        });
    }
}
