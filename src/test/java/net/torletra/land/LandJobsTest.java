/*
 * Runs chat commands as Dev, Bob and Cat in a fresh game per test and searches the joined replies.
 * The tests cover claims, trust and land flags, rent, land accounts and prices, and estates. Tests
 * backdate the live account and estate objects by setting fields such as rentDay, debtSince,
 * paidThrough and overdueSince, then use tickTo to reach a once-a-minute job: the rent test ticks
 * to remainder 600 of 1200 and the estate test to 300. Amounts are in cents, so 1000_00 is
 * $1,000.00.
 */
package net.torletra.land;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.wallet.AccountData;
import net.torletra.wallet.PlayerEconomy;
import net.torletra.wallet.WalletManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs D1-D3: chunk claims, land accounts and estates, from the console. */
class LandJobsTest {

    /** Ticks until the server's tick count is {@code rem} modulo 1200 (where the once-a-minute jobs run). */
    static String tickTo(StandInLauncher g, int rem) {
        // Counts the ticks until the tick count is rem mod 1200. At count 1250 with rem 600,
        // floorMod(-650, 1200) = 550, which reaches 1800. A result of 0 runs a full 1200 so that
        // the job is reached again.
        int n = Math.floorMod(rem - g.server().getTickCount(), 1200);
        return String.join("\n", g.run("tick " + (n == 0 ? 1200 : n)));
    }

    static String run(StandInLauncher g, String... lines) {
        return String.join("\n", g.runAll(lines));
    }

    @Test
    void d1ClaimTrustFlagsShowBypassAndBorderMessages(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            run(g, "join Dev", "/wallet add Dev 1000", "join Bob", "/wallet add Bob 1000");
            // The first chunk costs $100 and sets the rent to $5 a day.
            assertTrue(run(g, "/claim").contains("Claimed chunk 0, 0 for $100.00. Rent is now $5.00 a day."));
            assertTrue(run(g, "/claim info").contains("Chunk 0, 0 is claimed by Dev."));
            assertTrue(run(g, "as Bob", "/claim").contains("This chunk is already claimed by Dev."));
            // Bob, now acting, is stopped from breaking a block in Dev's chunk.
            assertTrue(run(g, "break 3 -61 3").contains("was cancelled"));
            // Dev cannot list himself as trusted on his own land.
            assertTrue(run(g, "as Dev", "/claim trust Dev").contains("You can't trust the owner of this land."));
            run(g, "/claim trust Bob access");
            // Access trust lets Bob use a block (PASS), but he still cannot break one.
            assertTrue(run(g, "as Bob", "useon 3 -61 3").contains(": PASS"));
            assertTrue(run(g, "break 3 -61 3").contains("was cancelled"));
            // With no level given, Bob gets build trust, which the trusted list shows as Build.
            run(g, "as Dev", "/claim trust Bob");
            assertTrue(run(g, "/claim trusted").contains("Bob: Build"));
            assertTrue(run(g, "as Bob", "break 3 -61 3").contains("Broke minecraft:grass_block"));
            run(g, "as Dev", "/claim untrust Bob");
            assertTrue(run(g, "as Bob", "break 4 -61 3").contains("was cancelled"));
            assertTrue(run(g, "/claim bypass", "break 4 -61 3").contains("was cancelled"));      // not an operator
            // Once Bob is an operator at level 2, bypass lets him break blocks on Dev's land.
            assertTrue(run(g, "op Bob 2", "/claim bypass", "break 4 -61 3").contains("Broke minecraft:grass_block"));
            // Running bypass again turns it back off.
            run(g, "/claim bypass");
            // Manage trust lets Bob hand out build trust on Dev's land, but never manage.
            run(g, "join Cat", "as Dev", "/claim trust Bob manage");
            assertTrue(run(g, "/claim trust Bob boss").contains("Unknown trust level. Use access, build or manage."));
            assertTrue(run(g, "as Bob", "/claim trust Cat manage").contains("Only the owner can grant manage trust."));
            // Bob uses his manage trust to give Cat build trust, and Cat can then break blocks.
            assertTrue(run(g, "/claim trust Cat build", "as Cat", "break 5 -61 3").contains("Broke"));

            // Flags: a bad one is refused; a good one is set for the owner's land.
            assertTrue(run(g, "as Dev", "/claim flag nope on").contains("Unknown land setting."));
            // A valid flag is set for the land Dev owns, and the flags list shows it.
            assertTrue(run(g, "/claim flag pvp off").contains("PvP: OFF"));
            assertTrue(run(g, "/claim flags").contains("PvP OFF"));

            // The border shows as dust particles drawn by the server tick.
            assertTrue(run(g, "/claim show").contains("Showing claim borders for 30 seconds."));
            // Clearing first ensures only the particles from the next 10 ticks are counted.
            g.level().sentParticles().clear();
            run(g, "tick 10");
            // The count expected over 10 ticks is 4 × 9 × 3 = 108.
            assertEquals(4 * 9 * 3, g.level().sentParticles().size());
            assertTrue(g.level().sentParticles().get(0).type() instanceof DustParticleOptions);

            // Walking out of the claim and into Bob's.
            run(g, "as Bob", "tp 20 -60 5", "/claim", "as Dev", "tick 10");
            // Leaving and entering land are reported on the action bar, and those lines appear in
            // the walk replies.
            String walk = run(g, "walk 8 -20", "walk 20 5");
            assertTrue(walk.contains("(action bar) Leaving claimed land"), walk);
            assertTrue(walk.contains("(action bar) Entering land of Bob"), walk);
            assertTrue(run(g, "/claim list").contains("Your claims (1)"));
            // After the walk Dev stands in Bob's chunk, so unclaiming there is refused.
            assertTrue(run(g, "/claim unclaim").contains("You don't own this chunk."));
        } finally {
            g.stop();
        }
    }

    @Test
    void d1RentTickChargesMissedDaysUpToTheCapThenGraceAndPayOff(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            // Two chunks cost $100 and then $112, and $7 goes into the land, which puts the rent
            // at $10 a day.
            run(g, "join Dev", "/wallet add Dev 1000", "/claim", "tp 20 -60 5", "/claim", "/land deposit 7");
            AccountData.Account land = LandService.landOf(g.player("Dev"));
            long today = PlayerEconomy.today();
            // Two days unbilled: 2 × $10 = $20 charged against $7, leaving $13 of debt.
            land.rentDay = today - 2;
            assertTrue(tickTo(g, 600).contains("Rent of $20.00 charged to Dev's Land. It is $13.00 in debt: pay within 3 days."));
            // debtSince is set to today when the balance first goes negative.
            assertEquals(today, land.debtSince);
            assertTrue(run(g, "/land").contains("Dev's Land: $13.00 in debt, 2 chunks, rent $10.00 a day. 3 days of grace left."));
            // Only 7 of the 30 days are charged: 7 × $10 = $70 more, and −13 − 70 = −83 dollars,
            // so the balance is −8300 cents.
            land.rentDay = today - 30;   // a long downtime: at most 7 days are charged
            tickTo(g, 600);
            assertEquals(-8300, land.balance);
            land.debtSince = today - 1;
            // The debt began a day ago, so 2 of the 3 grace days are left and the land is not yet
            // overdue.
            assertEquals(2, LandService.graceDaysLeft(land));
            assertFalse(LandService.isOverdue(land));
            assertTrue(run(g, "/land pay").contains("Paid $83.00 towards Dev's Land. Debt left: $0.00"));
            assertEquals(0, land.debtSince);
            // Wallet: $1000 minus the two claims, the $7 deposit and the $83 payment.
            assertEquals(1000_00 - 100_00 - 112_00 - 7_00 - 83_00, WalletManager.getBalance(g.player("Dev")));
        } finally {
            g.stop();
        }
    }

    @Test
    void d2LandPriceScansOresAndTheAccountTakesDepositsWithdrawalsAndPayments(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            run(g, "join Dev", "/wallet add Dev 5000");
            assertTrue(run(g, "/land").contains("You have no land. A chunk costs $100.00 to claim and $5.00 a day in rent."));
            // Diamond ore and iron ore are placed inside chunk 1, 0 (x 20 and 21), and Dev moves
            // there so it becomes the chunk priced and claimed.
            run(g, "/claim", "setblock 20 -62 5 minecraft:diamond_ore", "setblock 21 -63 5 minecraft:iron_ore", "tp 20 -60 5");
            // The ore worth is read straight from LandResources so the test does not depend on ore
            // prices.
            long ore = LandResources.priceCents(g.server(), "minecraft:overworld", 1, 0);
            assertTrue(ore > 0);
            // The second chunk's base price of $112 is shown apart from the two ores.
            assertTrue(run(g, "/land price").contains("land $112.00 plus 2 ores worth " + net.torletra.util.Money.format(ore)));
            run(g, "/claim");
            // Claiming charges the base price plus the ore worth.
            assertEquals(5000_00 - 100_00 - 112_00 - ore, WalletManager.getBalance(g.player("Dev")));

            assertTrue(run(g, "/land deposit 50").contains("Deposited $50.00 into Dev's Land. Balance: $50.00"));
            run(g, "/land withdraw 20");
            AccountData.Account land = LandService.landOf(g.player("Dev"));
            // $50 deposited and $20 withdrawn leaves 3000 cents.
            assertEquals(30_00, land.balance);
            assertTrue(run(g, "/land deposit -5").contains("That amount isn't valid."));
            // The error names the land balance, not the wallet.
            assertTrue(run(g, "/land withdraw 999").contains("Not enough money: needs $999.00, you have $30.00."));
            assertTrue(run(g, "/land pay").contains("Dev's Land has no debt."));
            // A quoted name that matches no land gives exactly one error line.
            assertEquals(1, g.run("/land deposit 5 \"Nope Land\"").stream().filter(l -> l.contains("No land named Nope Land.")).count());
            WalletManager.setAccount(g.server(), land, -40_00);
            // A land can also be named in quotes, and paying clears the whole $40 debt from the
            // wallet.
            assertTrue(run(g, "/land pay \"Dev's Land\"").contains("Paid $40.00 towards Dev's Land. Debt left: $0.00"));
            assertEquals(0, land.balance);
        } finally {
            g.stop();
        }
    }

    @Test
    void d3EstatesOfferRentGuestsRentChangesAndBilling(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            // Dev owns two chunks; Bob gets $100 to rent with.
            run(g, "join Dev", "/wallet add Dev 1000", "/claim", "tp 20 -60 5", "/claim", "join Bob", "join Cat",
                    "/wallet add Bob 100");
            // The first offer becomes estate #1, and a second offer on the same land is refused.
            assertTrue(run(g, "/estate offer 10 plot").contains("#1"));
            assertTrue(run(g, "/estate offer 10").contains("already"));
            // Only the owner can change an estate's rent.
            assertTrue(run(g, "as Bob", "/estate setrent 1 5").contains("No estate #1 of yours."));
            // Moving in pays the first $10 day to Dev at once.
            String moved = run(g, "/estate rent 1");
            assertTrue(moved.contains("You moved into estate #1 (2 chunks) from Dev for $10.00 a day."), moved);
            assertTrue(moved.contains("[Dev] You received $10.00 from Bob (rent for estate #1)."), moved);
            assertTrue(run(g, "as Cat", "/estate rent 1").contains("Estate #1 is already rented."));

            // The tenant and his guests may build; the landlord and others may not.
            assertTrue(run(g, "break 3 -61 3").contains("was cancelled"));
            // While the estate is rented, even the landlord cannot break blocks in it.
            assertTrue(run(g, "as Dev", "break 3 -61 3").contains("was cancelled"));
            assertTrue(run(g, "as Bob", "/estate guest add Cat", "as Cat", "break 3 -61 3").contains("Broke"));
            assertTrue(run(g, "as Bob", "/estate guest add Nobody").contains("No player named Nobody is known."));
            // While rented, the rent may go down but not up, and a cut is announced to the tenant.
            assertTrue(run(g, "as Dev", "/estate setrent 1 20").contains("The rent can only be lowered while the estate is rented."));
            assertTrue(run(g, "/estate setrent 1 8").contains("[Bob] The rent of estate #1 was lowered to $8.00 a day."));

            // The daily billing: two missed days are paid, then an unpaid day puts the tenant in arrears.
            Estates.Estate e = Estates.get(g.server()).all().get(0);
            long today = PlayerEconomy.today();
            // Two days unpaid: two payments of $8 are expected. Splitting with limit −1 gives one
            // piece more than the number of matches.
            e.paidThrough = today - 2;
            String bill = tickTo(g, 300);
            assertEquals(2, bill.split("Paid rent for estate #1: \\$8.00", -1).length - 1, bill);
            // $100 minus the first $10 day minus 2 × $8.
            assertEquals(100_00 - 10_00 - 16_00, WalletManager.getBalance(g.player("Bob")));
            run(g, "/wallet set Bob 0");
            e.paidThrough = today - 1;
            // An empty wallet and an unpaid day start the 2-day arrears warning.
            assertTrue(tickTo(g, 300).contains("Rent for estate #1 ($8.00) is overdue. Pay within 2 days or lose it."));
            e.overdueSince = today - 2;
            // Overdue for two days, the lease ends and the tenant is cleared.
            assertTrue(tickTo(g, 300).contains("Your lease of estate #1 ended: unpaid rent."));
            assertNull(e.tenant);

            // Notice and leaving.
            run(g, "/wallet add Cat 100", "as Cat", "/estate rent 1", "as Dev");
            // Notice gives the tenant 3 days to leave.
            assertTrue(run(g, "/estate notice 1").contains("[Cat] Dev gave you notice on estate #1. You must leave in 3 days."));
            assertTrue(run(g, "as Bob", "/estate leave").contains("You are not renting any estate."));
            assertTrue(run(g, "as Cat", "/estate leave").contains("You are leaving estate #1."));
            // A lease ending today is closed at the next billing run.
            e.endsOn = today;
            assertTrue(tickTo(g, 300).contains("Your lease of estate #1 ended"));
        } finally {
            g.stop();
        }
    }
}
