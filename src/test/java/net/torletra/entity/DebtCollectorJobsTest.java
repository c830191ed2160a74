/*
 * Covers the debt collector entity using three helpers. landInDebt gives Dev a claimed chunk whose
 * land account is pushed negative and backdated. collections advances the server to the next run
 * of LandService.tickCollections. collectors finds DebtCollector entities in a fixed box around
 * the origin. The tests cover paying by right-click, a fight in which coin projectiles take wallet
 * money towards the debt and a bounty is paid on the kill, foreclosure and loan default when Dev
 * cannot pay, and the Final Notice after five defeats. The later scenarios of the last test start
 * fresh worlds in subfolders.
 */
package net.torletra.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.land.LandService;
import net.torletra.wallet.AccountData;
import net.torletra.wallet.LoanService;
import net.torletra.wallet.PlayerEconomy;
import net.torletra.wallet.WalletManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job D6: the debt collector, summoned by LandService.tickCollections for an overdue land or loan. */
class DebtCollectorJobsTest {

    /** Ticks until LandService.tickCollections has run (every 100 ticks, at 50). */
    static String collections(StandInLauncher g) {
        // Counts the ticks until the tick count is 50 mod 100. At count 120, floorMod(-70, 100) =
        // 30, which reaches 150. When the result is 0 the count is already on 50, so a full 100
        // ticks is run to reach the next run.
        int n = Math.floorMod(50 - g.server().getTickCount(), 100);
        return String.join("\n", g.run("tick " + (n == 0 ? 100 : n)));
    }

    static List<DebtCollector> collectors(StandInLauncher g) {
        // The box spans 1000 blocks in x and z around the origin, which covers the claimed chunk
        // near spawn and wherever the collector follows Dev in these tests.
        return g.level().getEntitiesOfClass(DebtCollector.class, new AABB(-500, -100, -500, 500, 300, 500));
    }

    /** Dev owns a chunk whose land owes {@code debt} cents, overdue once {@code daysInDebt} reaches the 3 days of grace. */
    static AccountData.Account landInDebt(StandInLauncher g, long debt, int daysInDebt) {
        // Dev starts with $500 and pays $100 for the chunk he stands in, which leaves $400 in the
        // wallet; later assertions count from that.
        g.runAll("join Dev", "/wallet add Dev 500", "/claim");
        AccountData.Account land = LandService.landOf(g.player("Dev"));
        // The account balance is set to minus the debt in cents.
        WalletManager.setAccount(g.server(), land, -debt);
        // debtSince is a day number from PlayerEconomy.today(), so subtracting days backdates the
        // debt.
        land.debtSince = PlayerEconomy.today() - daysInDebt;
        return land;
    }

    @Test
    void d6ComesForAnOverdueLandFollowsCountsDownAndIsPaidByRightClick(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            AccountData.Account land = landInDebt(g, 300_00, 2);
            collections(g);
            assertTrue(collectors(g).isEmpty());          // a day of grace is left
            // One more day back reaches the 3 days of grace, so the next run summons the
            // collector.
            land.debtSince--;
            assertTrue(collections(g).contains("You owe $300.00 on Dev's Land. The Debt Collector arrives in 60 seconds!"));
            DebtCollector c = collectors(g).get(0);
            ServerPlayer dev = g.player("Dev");
            assertEquals(1500, c.purse() / 10);            // half the debt
            // 200 ticks is 10 seconds, so the countdown goes from 60 to 50.
            String wait = String.join("\n", g.run("tick 200"));
            assertTrue(wait.contains("50 seconds to pay $300.00. Right-click the collector to pay."), wait);
            assertTrue(c.distanceTo(dev) < 3.5);
            // Dev is teleported away and the collector gets 100 ticks to close back within 3.5
            // blocks.
            g.runAll("tp 20 -60 20", "tick 100");
            assertTrue(c.distanceTo(dev) < 3.5);           // he follows
            // Bob's right-click is turned away because the collector belongs to Dev's debt.
            assertTrue(String.join("\n", g.runAll("join Bob", "as Bob", "interact torletra:debt_collector")).contains("He is not here for you."));
            // Paying takes $300 of Dev's $400, leaving $100. The extra tick lets the collector
            // leave.
            String paid = String.join("\n", g.runAll("as Dev", "interact torletra:debt_collector", "tick"));
            assertTrue(paid.contains("Paid $300.00 towards Dev's Land. Debt left: $0.00"), paid);
            assertTrue(paid.contains("The debt is paid. The collector leaves."));
            // A fully paid debt resets both the balance and debtSince to 0.
            assertTrue(c.isRemoved() && land.balance == 0 && land.debtSince == 0);
            assertEquals(100_00, WalletManager.getBalance(dev));
        } finally {
            g.stop();
        }
    }

    @Test
    void d6FightsWithCoinsThatGarnishAndPaysItsBountyWhenKilled(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            // Three days in debt already meets the grace, so the first collections run brings him.
            AccountData.Account land = landInDebt(g, 3000_00, 3);
            collections(g);
            DebtCollector c = collectors(g).get(0);
            ServerPlayer dev = g.player("Dev");
            dev.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1024);   // armour enough to last the fight
            dev.setHealth(1024);
            assertTrue(String.join("\n", g.run("attack torletra:debt_collector")).contains("You attacked the collector. Now he fights!"));
            assertTrue(c.isHostileNow());
            boolean coins = false;
            // Runs in 5-tick steps, at most 300 times, until a coin hit changes the wallet from
            // $400. Health is restored each step, and any CoinProjectile seen along the way is
            // recorded.
            for (int i = 0; i < 300 && WalletManager.getBalance(dev) == 400_00; i++) {
                g.run("tick 5");
                dev.setHealth(1024);
                coins |= !g.level().getEntitiesOfClass(CoinProjectile.class, new AABB(-500, -100, -500, 500, 300, 500)).isEmpty();
            }
            assertTrue(coins);
            long took = 400_00 - WalletManager.getBalance(dev);               // each coin that hit took its value
            assertTrue(took > 0);
            // The money the coins took is credited to the land, so its balance moves from -300000
            // cents by the same amount.
            assertEquals(-3000_00 + took, land.balance);

            // At 1 health, the next player attack kills him.
            c.setHealth(1f);
            g.run("tick 20");
            String kill = String.join("\n", g.run("attack torletra:debt_collector"));
            // The bounty is $1,500, half of the $3,000 debt.
            assertTrue(kill.contains("Bounty: $1,500.00"), kill);
            // He returns once the debt reaches $4,500, which is 1.5 × the $3,000 owed when he was
            // beaten.
            assertTrue(kill.contains("The Debt Collector for Dev's Land was beaten. He comes back if the debt reaches $4,500.00."), kill);
            // Dev keeps what the coins left and gains the bounty.
            assertEquals(400_00 - took + 1500_00, WalletManager.getBalance(dev));
            assertEquals(1, land.collectorDefeats);
            collections(g);
            // No living collector appears while the debt stays below the $4,500 mark.
            assertTrue(collectors(g).stream().noneMatch(DebtCollector::isAlive));   // not back until the debt grows
            WalletManager.setAccount(g.server(), land, -4500_00);
            // At exactly $4,500 he comes back, one level higher for the one defeat.
            assertTrue(collections(g).contains("He is stronger this time: level 2 after 1 defeats."));
        } finally {
            g.stop();
        }
    }

    @Test
    void d6ForeclosesWhenItWinsDefaultsALoanAndTheFinalNoticeTakesEverything(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            AccountData.Account land = landInDebt(g, 300_00, 3);
            // Taking all $400 leaves Dev unable to pay.
            g.run("/wallet take Dev 400");
            collections(g);
            assertTrue(String.join("\n", g.run("interact torletra:debt_collector")).contains("You can't pay. The collector attacks!"));
            // 60 ticks gives the attacking collector time to win.
            String lost = String.join("\n", g.run("tick 60"));
            assertTrue(lost.contains("Dev's Land was foreclosed: 1 chunks released and $250.00 of debt written off."), lost);
            assertTrue(lost.contains("The collector took your land instead and left."));
            assertEquals(0, land.balance);
            // After foreclosure the chunk is unclaimed again.
            assertTrue(String.join("\n", g.run("/claim info")).contains("is free"));

            // A loan past its due day is overdue after the same grace; losing to the collector defaults it.
            g.stop();
            // A separate world folder, so the loan scenario starts with no land and no debt.
            g = StandInLauncher.start(dir.resolve("loan"), true, false);
            g.runAll("join Dev", "/loan take 100");
            ServerPlayer dev = g.player("Dev");
            AccountData.Account loan = LoanService.loanOf(dev);
            // A due day three days back matches the same 3-day grace.
            loan.dueDay = PlayerEconomy.today() - 3;
            g.run("/wallet set Dev 0");
            // Counts ticks up to 300 mod 1200. Subtracting 1 and then adding 1 keeps the result in
            // 1..1200, so a count already on 300 ticks a full 1200. At count 250, floorMod(49,
            // 1200) + 1 = 50, which reaches 300.
            g.run("tick " + (Math.floorMod(300 - g.server().getTickCount() - 1, 1200) + 1));   // the loan tick
            assertTrue(collections(g).contains("on Dev's Loan. The Debt Collector arrives"));
            // With an empty wallet, the right-click starts the fight, and 60 ticks lets the
            // collector win.
            String def = String.join("\n", g.runAll("interact torletra:debt_collector", "tick 60"));
            assertTrue(def.contains("The loan Dev's Loan defaulted: $0.00 was seized and"), def);
            // A defaulted loan no longer exists for Dev.
            assertNull(LoanService.loanOf(dev));

            // After five defeats the next visit is the Final Notice: it can't be hurt and takes everything.
            g.stop();
            g = StandInLauncher.start(dir.resolve("final"), true, false);
            land = landInDebt(g, 300_00, 3);
            // Five recorded defeats make the next visit the Final Notice.
            land.collectorDefeats = 5;
            // Dev has no wallet money but carries three coin items.
            g.runAll("/wallet set Dev 0", "give torletra:coin_10 3");
            String come = collections(g);
            assertTrue(come.contains("The Final Notice has come for you!"), come);
            DebtCollector c = collectors(g).get(0);
            // The Final Notice brings an empty purse.
            assertTrue(c.isFinalNotice() && c.purse() == 0);
            // hurt returns false for a 100-point player attack, so the damage is refused.
            assertFalse(c.hurt(g.player("Dev").damageSources().playerAttack(g.player("Dev")), 100f));
            String taken = String.join("\n", g.run("tick 60"));
            assertTrue(taken.contains("The Final Notice took everything"), taken);
            assertEquals(0, WalletManager.getBalance(g.player("Dev")));
            // Taking everything also kills Dev.
            assertFalse(g.player("Dev").isAlive());
            assertTrue(taken.contains("Dev's Land was foreclosed: 1 chunks released and $220.00"), taken);   // the death names the collector
        } finally {
            g.stop();
        }
    }
}
