/*
 * Plays the market, land and loan jobs as console commands against a running test game, with Dev
 * acting and Bob as the second player. play starts the game, has both players join, puts $1,000 in
 * every wallet and switches to Dev before the body runs, so every balance starts at 100000 cents.
 * The helpers read state back: balances in cents, item counts in the main inventory, console
 * output, and the newest MarketPayload sent to Dev. send posts a MarketActionPayload the way the
 * client screen would, then settles the game so the server has handled it before any assertion.
 * Assertions look both at what the commands print and at saved state in MarketData, ClaimData,
 * AccountData, Credit and StatsData.
 */
package net.torletra.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.claims.ClaimData;
import net.torletra.network.payload.MarketActionPayload;
import net.torletra.network.payload.MarketActionPayload.Action;
import net.torletra.network.payload.MarketPayload;
import net.torletra.social.ChallengeService;
import net.torletra.social.StatsData;
import net.torletra.wallet.AccountData;
import net.torletra.wallet.Credit;
import net.torletra.wallet.LoanService;
import net.torletra.wallet.PlayerEconomy;
import net.torletra.wallet.WalletManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs C1-C5, C7 and C8 typed at the console (Dev holds the client, Bob is a second player), with their rules. */
class MarketJobsTest {

    /**
     * The game is stopped in finally, so a failed assertion in body still shuts it down before the
     * next test starts its own.
     */
    static void play(Path dir, Consumer<StandInLauncher> body) {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            game.runAll("join Dev", "join Bob", "/wallet add @a 1000", "as Dev");
            body.accept(game);
        } finally {
            game.stop();
        }
    }

    /**
     * Balances are in cents, so the starting $1,000 reads as 100000.
     */
    static long bal(StandInLauncher g, String name) { return WalletManager.getBalance(g.player(name)); }

    /**
     * Adds up the counts of every stack of the registry item in the player's main item list, so
     * split stacks are counted together.
     */
    static int count(StandInLauncher g, String name, String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        return g.player(name).getInventory().items.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    static boolean said(List<String> out, String text) { return out.stream().anyMatch(l -> l.contains(text)); }

    static MarketPayload view(StandInLauncher g) {
        List<?> in = g.payloadsTo("Dev");
        // Walks back from the newest payload, so the latest market view wins; returns null if Dev
        // has been sent none.
        for (int i = in.size() - 1; i >= 0; i--) if (in.get(i) instanceof MarketPayload m) return m;
        return null;
    }

    /**
     * The meaning of id, a and b depends on the action: for ORDER_PLACE a is the quantity and b
     * the unit price in cents, for OPEN id is the tab, for LOAN_TAKE a is the amount in cents, and
     * for ORDER_CANCEL id is the order number.
     */
    static void send(StandInLauncher g, Action action, long id, long a, long b) {
        PacketDistributor.sendToServer(new MarketActionPayload(action, id, a, b));
        g.settle();
    }

    /** Runs ticks until the once-a-minute jobs (tick count 300 mod 1200) have run once. */
    static void minuteJobs(StandInLauncher g) {
        // Lands on the next tick whose count is 300 mod 1200: from tick 100, floorMod(199, 1200) +
        // 1 = 200 ticks reaches 300. From tick 300 itself, floorMod(-1, 1200) + 1 = 1200, a full
        // minute, so the jobs run once more instead of not at all.
        g.tick(Math.floorMod(299 - g.server().getTickCount(), 1200) + 1);
    }

    @Test
    void c1MarketTabsAndTheClientsActions(@TempDir Path dir) {
        play(dir, g -> {
            String[] tabs = {"orders", "auctions", "land", "loan", "leaders", "challenges"};
            for (int i = 0; i < tabs.length; i++) {
                g.run("/market " + tabs[i]);
                // Each /market subcommand opens the screen on the tab with the same index as in
                // tabs.
                assertTrue(view(g).open() && view(g).tab() == i);
            }
            assertTrue(said(g.run("screen"), "MarketScreen"));
            g.run("give minecraft:diamond 5");
            send(g, Action.OPEN, 0, 0, 0);
            send(g, Action.ORDER_PLACE, 0, 2, 500);                 // 2 of the held item at $5
            assertEquals(99000, bal(g, "Dev"));
            MarketPayload m = view(g);
            assertEquals(0, m.tab());
            // A view sent in reply to a client action only refreshes the screen, so open is false.
            assertFalse(m.open());
            assertEquals("2 x Diamond", m.rows().get(0).title().getString());
            send(g, Action.ORDER_PLACE, 0, 0, 500);                 // a quantity the code refuses
            assertEquals(1, MarketData.get(g.server()).orders().size());
            // Starts an auction at $20 (2000 cents) on the held stack, which takes all 5 diamonds
            // out of the inventory.
            send(g, Action.AUCTION_START, 0, 2000, 3);
            assertEquals(0, count(g, "Dev", "minecraft:diamond"));
            assertEquals(1, MarketData.get(g.server()).auctions().size());
            send(g, Action.OPEN, 3, 0, 0);                          // the loan tab offers the credit-adjusted terms
            assertEquals(1318182, view(g).suggest());
            assertEquals("Borrow up to $13,181.82 at 10% interest, to repay within 7 days.", view(g).rows().get(0).sub().getString());
            // Borrows 10000 cents: 99000 + 10000 = 109000.
            send(g, Action.LOAN_TAKE, 0, 10000, 0);
            assertEquals(109000, bal(g, "Dev"));
            send(g, Action.OPEN, 3, 0, 0);
            assertEquals(10955, view(g).suggest());                 // the debt is offered as the repayment
            // Cancelling order #1 gives back its 1000-cent escrow: 109000 + 1000 = 110000.
            send(g, Action.ORDER_CANCEL, 1, 0, 0);
            assertEquals(110000, bal(g, "Dev"));
        });
    }

    @Test
    void c2BuyOrdersHoldTheMoneyAndAreFilledByMail(@TempDir Path dir) {
        play(dir, g -> {
            // Escrow of 3 x $10 for diamonds plus 2 x $5 for iron ingots takes $40 from 100000
            // cents, leaving 96000.
            g.runAll("give minecraft:diamond 5", "/order place 3 10", "/order place 2 5 minecraft:iron_ingot");
            assertEquals(96000, bal(g, "Dev"));
            assertTrue(said(g.run("/orders"), "#2  2 x Iron Ingot  $5.00  Dev"));
            assertTrue(said(g.run("/order fill 1"), "You can't fill your own order."));
            // Both orders are refused, so the count of orders stays at 2.
            assertTrue(said(g.runAll("/order place 1 5 torletra:bank_note", "/order place 1 2000000"),
                    "That item can't be traded here."));
            assertEquals(2, MarketData.get(g.server()).orders().size());
            // Bob fills #2 with 2 of his 10 ingots and #1 with his only diamond, earning $10 +
            // $10: 100000 + 2000 = 102000.
            g.runAll("as Bob", "give minecraft:iron_ingot 10", "give minecraft:diamond 1", "/order fill 2", "/order fill 1");
            assertEquals(102000, bal(g, "Bob"));
            assertEquals(2, count(g, "Dev", "minecraft:iron_ingot"));
            assertEquals(6, count(g, "Dev", "minecraft:diamond"));
            assertNull(MarketService.order(g.server(), 2));           // filled in full: closed
            // One of the 3 diamonds is paid for, so the escrow drops from 3000 to 2000 cents.
            assertEquals(2000, MarketService.order(g.server(), 1).escrow);
            assertTrue(said(g.run("/order fill 1"), "You have no plain Diamond to fill it with."));
            assertTrue(said(g.run("/order cancel 1"), "That isn't yours."));
            assertTrue(said(g.runAll("as Dev", "/order cancel 1"), "Buy order #1 cancelled."));
            assertEquals(98000, bal(g, "Dev"));                       // the unspent escrow comes back
        });
    }

    @Test
    void c3AuctionsTakeBidsAndSettleAtTheEnd(@TempDir Path dir) {
        play(dir, g -> {
            // Auction #1 sells the 5 diamonds from $20 for 2 hours; auction #2 sells the 3 gold
            // ingots from $5 for 1 hour, which empties the hand.
            g.runAll("give minecraft:diamond 5", "/auction start 20 2", "give minecraft:gold_ingot 3", "/auction start 5 1");
            assertTrue(said(g.run("/auction start 5 1"), "Hold the item in your hand."));
            assertTrue(said(g.run("/auction bid 1 50"), "You can't bid on your own auction."));
            g.run("as Bob");
            // No bids yet, so the starting price of $20 is the lowest allowed bid.
            assertTrue(said(g.run("/auction bid 1 10"), "The lowest bid now is $20.00."));
            // A bid with no amount takes the minimum of $20; raising it to $25 takes only the
            // extra $5, leaving 97500.
            g.runAll("/auction bid 1", "/auction bid 1 25");          // raising your own bid costs the difference
            assertEquals(97500, bal(g, "Bob"));
            // The next minimum is the top bid plus 5%: $25 x 1.05 = $26.25.
            assertTrue(said(g.run("/auctions"), "#1  5× Diamond  $25.00 (Bob)  min $26.25"));
            assertTrue(said(g.run("/auction cancel 2"), "That isn't yours."));
            g.runAll("as Dev", "op Dev 0");
            assertTrue(said(g.run("/auction cancel 1"), "An auction with bids can't be cancelled."));
            g.run("/auction cancel 2");
            assertEquals(3, count(g, "Dev", "minecraft:gold_ingot"));
            // Moves the end time into the past so that the 20 ticks below let the auction settle.
            MarketData.get(g.server()).auctions.get(1L).endsAt = System.currentTimeMillis() - 1;
            g.tick(20);
            assertEquals(5, count(g, "Bob", "minecraft:diamond"));
            // 100000 + 2500 - 125 (5% of 2500) = 102375.
            assertEquals(102375, bal(g, "Dev"));                    // $25 less the 5% house fee
            assertTrue(MarketData.get(g.server()).auctions().isEmpty());
        });
    }

    @Test
    void c4LandIsSoldAndLeasedBetweenPlayers(@TempDir Path dir) {
        play(dir, g -> {
            assertTrue(said(g.run("/land sell 100"), "You don't own this chunk."));
            // Dev's balance is read after the claim is bought, so only the sale is measured.
            g.runAll("/claim buy", "/land sell 40");
            long dev = bal(g, "Dev");
            assertTrue(said(g.run("/land sell 50"), "This chunk is already on the market."));
            assertTrue(said(g.run("/land market"), "#1  Chunk 0, 0 from Dev  $40.00"));
            assertTrue(said(g.runAll("as Bob", "/land unlist"), "That isn't yours."));
            // Bob pays $40 and Dev gets the full $40, so land sales carry no fee.
            g.run("/land buy 1");
            ClaimData claims = ClaimData.get(g.server());
            assertTrue(claims.owner("minecraft:overworld", new ChunkPos(0, 0)).isOwner(g.player("Bob").getUUID()));
            assertEquals(96000, bal(g, "Bob"));
            assertEquals(dev + 4000, bal(g, "Dev"));
            assertTrue(said(g.run("/land rent 30 60"), "A lease lasts 1 to 30 days."));
            // Lists the chunk as listing #2, a 7-day lease for $30, which Dev takes below; Bob
            // then reads 96000 + 3000 = 99000.
            g.run("/land rent 30 7");
            assertTrue(said(g.run("/land buy 2"), "That's your own land."));
            g.runAll("as Dev", "/land buy 2");
            assertTrue(MarketService.isTenant(g.server(), "minecraft:overworld", new ChunkPos(0, 0), g.player("Dev").getUUID()));
            assertEquals(99000, bal(g, "Bob"));
            assertTrue(said(g.run("/land buy 2"), "That listing is gone."));
            // While Dev leases the chunk, Bob can no longer sell it.
            assertTrue(said(g.runAll("as Bob", "/land sell 10"), "This land is leased on the market."));
        });
    }

    @Test
    void c5LoansAreTakenRepaidAndTickedToOverdue(@TempDir Path dir) {
        play(dir, g -> {
            assertTrue(said(g.run("/loan repay"), "You have no loan."));
            // The same credit-adjusted ceiling the loan tab offers in the first test.
            assertTrue(said(g.run("/loan take 999999"), "You can borrow at most $13,181.82."));
            assertTrue(said(g.run("/loan take 100"), "You borrowed $100.00. You owe $109.55, due in 7 days."));
            assertTrue(said(g.run("/loan take 10"), "You already have a loan."));
            // $109.55 owed less $50 repaid leaves $59.55.
            assertTrue(said(g.run("/loan repay 50"), "Repaid $50.00. Still owed: $59.55"));
            // The loan is changed in place, so moving dueDay alters what the minute job sees.
            AccountData.Account loan = LoanService.loanOf(g.player("Dev"));
            long today = PlayerEconomy.today();
            loan.dueDay = today + 1;
            minuteJobs(g);
            assertTrue(g.runAll("/loan").stream().anyMatch(l -> l.contains("due in 1 days")));
            loan.dueDay = today;
            minuteJobs(g);
            assertEquals(0, loan.debtSince);                        // the due day itself is still on time
            loan.dueDay = today - 1;
            minuteJobs(g);
            assertEquals(today - 1, loan.debtSince);                // marked overdue
            assertTrue(said(g.run("/loan"), "owe $59.55, 1 days late"));
            g.run("/loan repay");
            assertNull(LoanService.loanOf(g.player("Dev")));
            // 100000 + 10000 borrowed - 5000 - 5955 repaid = 99045.
            assertEquals(99045, bal(g, "Dev"));
            assertEquals(540, Credit.get(g.server()).score(g.player("Dev").getUUID()));   // repaid late: -60
        });
    }

    @Test
    void c5LoanTickRemindsOnceTheDayBeforeAndOnTimeRepaymentRaisesTheScore(@TempDir Path dir) {
        play(dir, g -> {
            g.run("/loan take 100");
            LoanService.loanOf(g.player("Dev")).dueDay = PlayerEconomy.today() + 1;
            List<String> out = new java.util.ArrayList<>();
            for (int i = 0; i < 2; i++) {
                // Stops one tick short of the minute job, so the one tick of the "tick" command
                // runs it and its messages land in out; the second pass repeats this a minute
                // later, showing that the reminder is not sent again.
                g.tick(Math.floorMod(299 - g.server().getTickCount(), 1200));
                out.addAll(g.run("tick"));
            }
            assertEquals(1, out.stream().filter(l -> l.contains("Your loan of $109.55 is due tomorrow.")).count());
            // Moving the due day a week ahead makes this repayment fall early in the term.
            LoanService.loanOf(g.player("Dev")).dueDay = PlayerEconomy.today() + 7;
            g.run("/loan repay");
            assertEquals(650, Credit.get(g.server()).score(g.player("Dev").getUUID()));   // within the first half of the term
        });
    }

    @Test
    void c7MailWaitsForAnOfflinePlayerAndIsDeliveredOnLogin(@TempDir Path dir) {
        play(dir, g -> {
            // Bob's order escrows 4 x $10 and he goes offline; Dev fills it with 4 of his 6 ingots
            // and pays Bob $15, all while Bob is away.
            g.runAll("as Bob", "/order place 4 10 minecraft:iron_ingot", "leave Bob", "as Dev",
                    "give minecraft:iron_ingot 6", "/order fill 1", "/wallet pay Bob 15");
            assertTrue(said(g.run("/mail"), "You have no mail."));
            List<String> out = g.run("join Bob");
            // The two pieces are the mailed ingots and the $15 payment.
            assertTrue(said(out, "You have 2 pieces of mail."));
            assertTrue(said(out, "Mail delivered: $15.00 and 1 items."));
            assertEquals(4, count(g, "Bob", "minecraft:iron_ingot"));
            // 100000 - 4000 escrow + 1500 = 97500.
            assertEquals(97500, bal(g, "Bob"));
        });
    }

    @Test
    void c8ChallengesAndBoardsAreFedByTrades(@TempDir Path dir) {
        play(dir, g -> {
            g.runAll("/claim buy", "as Bob", "/order place 2 7 minecraft:iron_ingot", "as Dev", "give minecraft:iron_ingot 2",
                    "/order fill 1");
            List<String> out = g.run("/challenges");
            assertTrue(said(out, "Weekly challenges ("));
            for (StatsData.Challenge c : StatsData.get(g.server()).challenges()) {
                long mine = c.contrib.getOrDefault(g.player("Dev").getUUID(), 0L);
                // The trade is worth 2 x $7 = 1400 cents, and the claim bought at the start counts
                // once.
                if (c.type == ChallengeService.Type.TRADE) assertEquals(1400, mine);
                if (c.type == ChallengeService.Type.CLAIMS) assertEquals(1, mine);
            }
            long dev = bal(g, "Dev");
            out = g.run("/leaderboard richest");
            // Bob has $1,000 less the $14 escrow, ahead of Dev, who paid for a claim.
            assertTrue(said(out, "1. Bob  $986.00"));
            assertTrue(said(out, "2. Dev  " + net.torletra.util.Money.format(dev)));
            assertTrue(said(g.run("/leaderboard quests"), "Nobody here yet."));
            g.run("/market leaders");
            // Row index 1 is second place on the leaders tab.
            assertEquals("#2  Dev", view(g).rows().get(1).title().getString());
        });
    }
    @Test
    void orderRulesCapAndEscrowAndStackTheMail(@TempDir Path dir) {
        play(dir, g -> {
            // Caps each player at one open buy order.
            net.torletra.config.TorleTraConfig.MAX_BUY_ORDERS.set(1);
            g.runAll("as Bob", "/order place 20 1 minecraft:ender_pearl");
            assertTrue(said(g.run("/order place 1 1 minecraft:stone"), "You can have at most 1 buy orders."));
            assertTrue(said(g.run("as Dev"), "Now acting as Dev"));
            assertTrue(said(g.run("/order place 1 5000 minecraft:stone"), "Not enough money: needs $5,000.00, you have $1,000.00."));
            assertTrue(MarketData.get(g.server()).orders().stream().noneMatch(o -> o.owner.equals(g.player("Dev").getUUID())));
            // Dev fills 3 of the 20 pearls, so $17 of Bob's $20 escrow is left.
            g.runAll("give minecraft:ender_pearl 16", "give minecraft:ender_pearl 16", "/order fill 1 3");
            assertEquals(17, MarketService.order(g.server(), 1).escrow / 100);
            // With Bob offline, the 17 pearls are mailed as stacks of at most 16.
            g.runAll("leave Bob", "/order fill 1");                  // 17 more: mailed as 16 + 1
            assertEquals(102000, bal(g, "Dev"));
            // Of 32 pearls, 3 + 17 were sold: 32 - 20 = 12.
            assertEquals(12, count(g, "Dev", "minecraft:ender_pearl"));
            assertTrue(said(g.run("join Bob"), "Mail delivered: $0.00 and 2 items."));
            assertEquals(20, count(g, "Bob", "minecraft:ender_pearl"));
            // Order #1 is filled and closed, so Bob is under the cap again; Dev's cancel of order
            // #2 returns its $6, leaving Bob at 100000 - 2000 = 98000.
            g.runAll("as Bob", "/order place 2 3 minecraft:stone", "as Dev", "/order cancel 2");   // an operator may cancel it
            assertEquals(98000, bal(g, "Bob"));
        });
    }

    @Test
    void bidRulesRaiseRefundTheOutbidAndExtendLateBids(@TempDir Path dir) {
        play(dir, g -> {
            g.runAll("join Cat", "/wallet add Cat 1000", "as Dev", "give minecraft:diamond 1");
            assertTrue(said(g.run("/auction start 10 100"), "An auction lasts 1 to 72 hours."));
            // One diamond from $10 for 1 hour; Bob's bid with no amount takes the $10 minimum.
            g.runAll("/auction start 10 1", "as Bob", "/auction bid 1", "as Cat");
            assertTrue(said(g.run("/auction bid 1 10.99"), "The lowest bid now is $11.00."));   // 5% of $10 is lifted to $1
            // Cat's $100 bid outbids Bob.
            g.run("/auction bid 1 100");
            assertEquals(100000, bal(g, "Bob"));                     // outbid: refunded at once
            // $100 x 1.05 = $105, or 10500 cents.
            assertEquals(10500, MarketService.minBid(MarketData.get(g.server()).auctions.get(1L)));
            g.run("leave Cat");
            MarketData.Auction a = MarketData.get(g.server()).auctions.get(1L);
            // Five seconds left, so Bob's bid below counts as late.
            a.endsAt = System.currentTimeMillis() + 5_000;
            g.runAll("as Bob", "/auction bid 1 105");
            assertTrue(a.endsAt - System.currentTimeMillis() > 55_000);   // a late bid keeps it open a minute
            // Cat was offline when outbid, so the refund waited in the mail.
            assertTrue(said(g.run("join Cat"), "Mail delivered: $100.00 and 0 items."));
            g.runAll("as Dev", "give minecraft:stone 4", "/auction start 1 1");
            MarketData.get(g.server()).auctions.get(2L).endsAt = 0;
            g.tick(20);
            assertEquals(4, count(g, "Dev", "minecraft:stone"));     // no bids: back to the seller
        });
    }
}
