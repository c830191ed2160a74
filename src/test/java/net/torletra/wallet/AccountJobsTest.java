/*
 * Plays shared-account commands at the console as two or more players, switching speaker with
 * "as". It checks both the chat replies and the stored balances, members, invites, limits and
 * schedules. play() gives every test the same start: Dev and Bob joined, Dev speaking with a $200
 * wallet, and an empty account Farm owned by Dev. Balances are read in cents.
 */
package net.torletra.wallet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.config.TorleTraConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job B10: shared accounts typed at the console by two players, with the rules on access and limits. */
class AccountJobsTest {

    static void play(Path dir, java.util.function.Consumer<StandInLauncher> body) {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            game.runAll("join Dev", "join Bob", "as Dev", "/wallet set Dev 200", "/account create Farm");
            body.accept(game);
        } finally {
            game.stop();
        }
    }

    /**
     * Reads the player's personal wallet, not the account they have chosen to spend from.
     */
    static long bal(StandInLauncher g, String name) { return WalletManager.getPersonal(g.player(name)); }

    /**
     * Returns null once no account has that name, which the delete and creation-limit checks rely
     * on.
     */
    static AccountData.Account acc(StandInLauncher g, String name) { return AccountData.get(g.server()).get(name); }

    static boolean said(List<String> out, String text) { return out.stream().anyMatch(l -> l.contains(text)); }

    @Test
    void b10EverySubcommandWithASecondPlayer(@TempDir Path dir) {
        play(dir, g -> {
            // Quotes let an account name hold a space.
            assertTrue(said(g.runAll("/account create \"Big Farm\"", "/account list"), "Big Farm: $0.00, owner Dev, 1 members"));
            assertTrue(said(g.run("/account invite Farm Bob"), "[Bob] Dev invited you to the shared account Farm."));
            assertTrue(said(g.runAll("as Bob", "/account invites"), "[Bob] Dev invited you to the shared account Farm."));
            assertTrue(said(g.run("/account accept Farm"), "[Dev] Bob joined Farm."));
            assertTrue(said(g.runAll("as Dev", "/account add \"Big Farm\" Bob"), "[Bob] You were added to the account Big Farm by Dev."));
            assertTrue(said(g.run("/account info Farm"), "Members: Dev, Bob"));
            g.runAll("/account deposit Farm 150", "/account limit Farm 10", "/account access Farm Bob full");
            // Dev's $200 less the $150 deposit is $50, 5000 cents.
            assertEquals(5000, bal(g, "Dev"));
            g.runAll("as Bob", "/account withdraw Farm 8", "/account use Farm");
            assertEquals(800, bal(g, "Bob"));
            assertEquals("Farm", WalletManager.activeName(g.player("Bob")));
            // With Farm in use the balance read is Farm's: 15000 less the 800 Bob took out.
            assertEquals(14200, WalletManager.getBalance(g.player("Bob")));   // spending from Farm now
            assertTrue(said(g.run("/account history Farm"), "Bob withdrew $8.00"));
            assertTrue(said(g.run("/account leave \"Big Farm\""), "You left the account Big Farm."));
            g.runAll("as Dev", "/account invite \"Big Farm\" Bob", "/account uninvite \"Big Farm\" Bob", "/account invite \"Big Farm\" Bob");
            g.runAll("as Bob", "/account decline \"Big Farm\"", "as Dev", "/account remove Farm Bob");
            assertTrue(acc(g, "Big Farm").invites.isEmpty());
            assertFalse(acc(g, "Farm").isMember(g.player("Bob").getUUID()));
            // A removed member's chosen account is cleared, so an empty active name is expected.
            assertEquals("", WalletManager.activeName(g.player("Bob")));     // a removed member spends from the wallet again
            g.runAll("/account withdraw Farm 20", "/account delete Farm");
            assertNull(acc(g, "Farm"));
            // Dev gets 2000 from the withdrawal, then the 12200 still in Farm when it is deleted:
            // 14200 less 2000.
            assertEquals(5000 + 2000 + 12200, bal(g, "Dev"));                  // the rest came back on delete
        });
    }

    @Test
    void b10ScheduleAddPaysAtOnceAndTheTickPaysWhatFallsDue(@TempDir Path dir) {
        play(dir, g -> {
            g.run("/account deposit Farm 150");
            // Adding a schedule pays the first $40 at once, leaving Farm 11000 cents; a $500
            // payment is refused because Farm lacks the money.
            assertTrue(said(g.run("/account schedule add Farm Bob 40 7 rent for the barn"), "[Bob] You received $40.00 from Farm (rent for the barn)."));
            assertTrue(said(g.run("/account schedule add Farm Bob 500 1"), "Farm doesn't have enough."));
            assertTrue(said(g.run("/account schedule list Farm"), "#1: $40.00 to Bob every 7 days, next in 7 days rent for the barn"));
            assertEquals(11000, acc(g, "Farm").balance);
            // a week later: the first payment is due again, and the server's minute job pays it
            List<AccountData.Schedule> s = acc(g, "Farm").schedules;
            // Writes a copy due today back into the account's own list, so the minute job run by
            // tick(1200) finds it due.
            s.set(0, s.get(0).next(PlayerEconomy.today()));
            g.tick(1200);
            // A second $40 leaves Farm 7000 and Bob 8000, and the next due day moves 7 days past
            // today.
            assertEquals(7000, acc(g, "Farm").balance);
            assertEquals(8000, bal(g, "Bob"));
            assertEquals(PlayerEconomy.today() + 7, s.get(0).nextDay());
            assertTrue(said(g.runAll("/account schedule remove Farm 9", "/account schedule remove Farm 1"), "No scheduled payment #9."));
            assertEquals(1, acc(g, "Farm").schedules.size());
            // Bob never joined Farm in this test, so his schedule is refused and the count stays
            // 1.
            assertTrue(said(g.runAll("as Bob", "/account schedule add Farm Dev 1 1", "/account schedule list Farm"), "Bob is not a member of Farm."));
            assertEquals(1, acc(g, "Farm").schedules.size());
        });
    }

    @Test
    void accessLevelsDecideWhatAMemberMayDoAndOnlyTheOwnerManages(@TempDir Path dir) {
        play(dir, g -> {
            g.runAll("/account add Farm Bob", "/account deposit Farm 100", "/account access Farm Bob deposit", "/wallet set Bob 30");
            List<String> out = g.runAll("as Bob", "/account withdraw Farm 5", "/account use Farm", "/account deposit Farm 10");
            // At deposit level Bob can neither withdraw nor choose Farm for spending; his $10
            // deposit still goes through, bringing Farm to 11000.
            assertTrue(said(out, "You may not withdraw from Farm.") && said(out, "You may only deposit into Farm."));
            assertEquals(11000, acc(g, "Farm").balance);
            g.runAll("as Dev", "/account access Farm Bob spend", "as Bob", "/account withdraw Farm 5", "/account use Farm");
            assertEquals("Farm", WalletManager.activeName(g.player("Bob")));   // spend: may pay with it, not take out
            assertEquals(2000, bal(g, "Bob"));
            g.runAll("as Dev", "/account access Farm Bob full", "/account limit Farm 10", "as Bob", "/account withdraw Farm 8");
            // After 8 of the $10 daily limit, a request for 3 is refused with $2 still allowed;
            // Bob's wallet stays at 2000 plus 800.
            assertTrue(said(g.run("/account withdraw Farm 3"), "Daily withdrawal limit on Farm is $10.00. You can still take $2.00 today."));
            assertEquals(2800, bal(g, "Bob"));
            // nothing an owner does is open to a member
            out = g.runAll("/account add Farm Dev", "/account remove Farm Dev", "/account invite Farm Dev", "/account limit Farm 0",
                    "/account access Farm Dev deposit", "/account delete Farm");
            // Each of the six owner commands must be refused in the same words, and Farm's limit
            // stays $10, 1000 cents.
            assertEquals(6, out.stream().filter(l -> l.contains("You don't own an account named Farm.")).count());
            assertEquals(1000, acc(g, "Farm").dailyLimit);
            assertTrue(said(g.runAll("as Dev", "/account withdraw Farm 50", "/account access Farm Bob boss"), "Unknown permission level."));
            // Dev's $100 plus the $50 taken out is 15000, past the $10 limit.
            assertEquals(15000, bal(g, "Dev"));                                  // the owner has no daily limit
            assertTrue(said(g.run("/account leave Farm"), "The owner can't leave"));
        });
    }

    @Test
    void limitsOnAccountsMembersAndNamesAndWhoMayAnswerAnInvite(@TempDir Path dir) {
        play(dir, g -> {
            TorleTraConfig.MAX_ACCOUNT_MEMBERS.set(2);
            g.runAll("join Cid", "as Dev", "/account invite Farm Bob");
            // With the limit at 2, Dev plus Bob's pending invite already fill Farm, so Cid cannot
            // be invited.
            assertTrue(said(g.run("/account invite Farm Cid"), "at most 2 members"));   // a pending invite holds a place
            assertTrue(said(g.runAll("/account invite Farm Nobody", "/account create x", "/account create personal", "/account create Farm"),
                    "No player named Nobody is known."));
            // The names x, personal and Farm are all refused here, so Dev still owns one account.
            assertEquals(1, AccountData.get(g.server()).ownedCount(g.player("Dev").getUUID()));
            assertTrue(said(g.runAll("as Cid", "/account accept Farm"), "You have no invite to Farm."));
            g.runAll("as Bob", "/account accept Farm");
            assertTrue(acc(g, "Farm").isMember(g.player("Bob").getUUID()));
            assertTrue(said(g.runAll("as Dev", "/account add Farm Cid"), "at most 2 members"));
            for (int i = 2; i <= 6; i++) g.run("/account create Farm" + i);
            // Farm2 to Farm5 are made and Farm6 is refused, for five owned in all.
            assertNull(acc(g, "Farm6"));                                       // five owned at most
            assertEquals(5, AccountData.get(g.server()).ownedCount(g.player("Dev").getUUID()));
            assertTrue(said(g.runAll("/account deposit Farm 300", "/account withdraw Farm 1", "/account deposit Farm -1"), "Not enough money"));
            // None of the three money commands changed Dev's $200.
            assertEquals(20000, bal(g, "Dev"));
        });
    }
}
