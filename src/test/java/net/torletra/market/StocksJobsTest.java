/*
 * Tests the stock market from the console: fixed prices are set through test hooks, and checks
 * follow buying at the ask, selling at the bid, margin buying, debt repayment and a margin call.
 * Each test starts its own game with Dev alone and stops it in finally. Money is in cents and the
 * assertions trace exact amounts through the spread.
 */
package net.torletra.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.network.payload.StocksPayload;
import net.torletra.wallet.AccountData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job C6: the stock market typed at the console, with its prices, margin and margin call. */
class StocksJobsTest {

    static boolean said(List<String> out, String text) { return out.stream().anyMatch(l -> l.contains(text)); }

    @Test
    void c6StocksAreListedBoughtSoldAndBoughtOnMargin(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            g.runAll("join Dev", "/wallet add Dev 1000");
            StockMarket m = StockMarket.get(g.server());
            // Fixed prices make every cost below exact: diamond at $50, iron at $10.
            m.setPriceForTest("diamond", 50.0);
            m.setPriceForTest("iron", 10.0);
            UUID dev = g.player("Dev").getUUID();
            g.run("/stocks");
            // The newest payload to Dev is cast to StocksPayload, so it must be the reply to
            // /stocks.
            StocksPayload p = (StocksPayload) g.payloadsTo("Dev").get(g.payloadsTo("Dev").size() - 1);
            assertEquals(16, p.stocks().size());
            // Flag bit 8 is set.
            assertEquals(8, p.flags() & 8);                                  // opens the screen
            assertTrue(said(g.run("/stocks list"), "diamond      Diamond $50.00"));
            // 2 x $50 = $100, plus 0.5% = $100.50.
            assertTrue(said(g.run("/stocks buy diamond 2"), "Bought 2 shares of Diamond for $100.50."));   // at the ask, +0.5%
            assertTrue(said(g.run("/stocks buy nothing 2"), "That trade isn't possible."));
            assertTrue(said(g.run("/stocks sell iron"), "You hold no Iron shares."));
            assertTrue(said(g.run("/stocks sell diamond 1"), "Sold 1 shares of Diamond for $49.75 (−$0.50)."));   // at the bid, -0.5%      // at the bid, -0.5%, rounded down
            // The wallet holds 100000 - 10050 + 4975 = 94925 cents, short of 1000 x $10.05.
            assertTrue(said(g.run("/stocks buy iron 1000"), "1000 shares of Iron cost $10,050.00, but you can spend only $949.25."));
            g.run("/stocks margin on");                                      // buying power: 2 x wallet + holdings
            // The one diamond share counts at its bid of 4975 cents.
            assertEquals(94925 * 2 + 4975, m.buyingPower(g.player("Dev")));
            // 100 x $10.05 = $1,005 against the $949.25 wallet, so $55.75 is borrowed.
            assertTrue(said(g.run("/stocks buy iron 100"), "Bought 100 shares of Iron for $1,005.00 ($55.75 borrowed)."));
            assertEquals(5575, m.account(dev).debt);
            // The margin buy emptied the wallet.
            assertTrue(said(g.run("/stocks repay"), "You have no money to repay with."));
            // The $20 added goes to the debt: 5575 - 2000 = 3575.
            g.runAll("/wallet add Dev 20", "/stocks repay");
            assertEquals(3575, m.account(dev).debt);
            g.run("/stocks sell iron 1");                                    // repays the debt first: 9.95 rounds down to 994 cents
            assertEquals(3575 - 994, m.account(dev).debt);
            // All of the sale's proceeds went to the debt, so nothing reaches the wallet.
            assertEquals(0, net.torletra.wallet.WalletManager.getBalance(g.player("Dev")));
            assertTrue(said(g.run("/stocks notify off"), "Stock alerts set to: off"));
            assertEquals(StockMarket.Notify.OFF, m.account(dev).notify);
        } finally {
            g.stop();
        }
    }

    @Test
    void marginCallSellsEverythingAndTheShortfallBecomesALoan(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            g.runAll("join Dev", "/wallet add Dev 1600");
            net.torletra.config.TorleTraConfig.STOCK_SPREAD.set(0.125);      // exact in binary: ask = 9/8, bid = 7/8 of the price
            StockMarket m = StockMarket.get(g.server());
            m.setPriceForTest("iron", 128.0);
            m.setPriceForTest("gold", 128.0);
            // At ask 144: 10 x 144 + 5 x 144 = $2,160, which is $560 more than the $1,600 wallet.
            g.runAll("/stocks margin on", "/stocks buy iron 10", "/stocks buy gold 5");   // $1,440 + $720: $560 borrowed
            UUID dev = g.player("Dev").getUUID();
            assertEquals(56000, m.account(dev).debt);
            m.setPriceForTest("iron", 64.0);                                 // debt 56000 <= 75% of 56000 + 56000: no call
            m.stepForTest(g.server(), 1, 0);
            assertEquals(2, m.account(dev).holdings.size());
            m.setPriceForTest("iron", 32.0);
            // At the bid of 7/8 of price: iron 10 x 28 = 28000 cents and gold 5 x 14 = 7000, far
            // short of the 56000 debt.
            m.setPriceForTest("gold", 16.0);                                 // holdings 28000 + 7000 against debt 56000
            m.stepForTest(g.server(), 1, 0);
            assertTrue(m.account(dev).holdings.isEmpty());
            assertEquals(0, m.account(dev).debt);
            AccountData.Account loan = AccountData.get(g.server()).loanOf(dev);
            assertEquals(56000 - 28000 - 7000, loan.principal);                 // both sold at the bid, the rest became a loan
            // The new loan's balance starts at minus its principal.
            assertEquals(-loan.principal, loan.balance);
        } finally {
            g.stop();
        }
    }
}
