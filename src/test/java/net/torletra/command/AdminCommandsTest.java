/*
 * Each test starts its own game in a temporary folder, joins an operator named Dev, sends command
 * lines as that player and checks the chat lines each command returns. The first test covers the
 * report commands and the files they write under the world's torletra folder, the paging of
 * review, and the refusal of a player who is not an operator. The second test covers price
 * overrides and checks them against ItemValuation. The third covers the freeze switch, which is
 * written to the server config file, and the demand list built from sales. Every test stops the
 * game in a finally block, so a failed assertion still shuts it down.
 */
package net.torletra.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.util.Money;
import net.torletra.valuation.ItemValuation;
import net.torletra.valuation.PriceDynamics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job A4: every /torletra admin subcommand, its chat lines and its files under <world>/torletra. */
class AdminCommandsTest {

    /**
     * Joins a whole reply into one string so it can be searched with contains or shown as an
     * assertion message.
     */
    private static String all(List<String> lines) {
        return String.join("\n", lines);
    }

    @Test
    void reportsWriteTheirFilesAndOnlyOpsMayRunThem(@TempDir Path dir) throws Exception {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            game.run("join Dev");
            Path out = game.worldDir().resolve("torletra");
            // Only the shape of the audit header is fixed; both counts depend on the item table,
            // so the regex accepts any digits.
            assertTrue(game.run("/torletra audit").get(0).matches("\\[Dev] Price audit: \\d+ of \\d+ items for sale"));
            assertTrue(Files.readString(out.resolve("audit.txt")).length() > 0);
            // The expected text uses the absolute path, so the reply must name the resolved world
            // folder rather than a relative path.
            assertEquals("[Dev] Dashboard written to " + out.resolve("dashboard.html").toAbsolutePath(), game.run("/torletra dashboard").get(0));
            assertTrue(Files.readString(out.resolve("dashboard.html")).startsWith("<!doctype html>"));
            assertEquals("[Dev] Price report exported to " + out.resolve("tuning-bundle.zip").toAbsolutePath(), game.run("/torletra export").get(0));
            // try-with-resources closes the archive before the temporary folder is deleted.
            try (ZipFile zip = new ZipFile(out.resolve("tuning-bundle.zip").toFile())) {
                assertTrue(zip.getEntry("prices.csv") != null && zip.getEntry("torletra-server.toml") != null);
            }
            List<String> self = game.run("/torletra selftest");
            assertEquals("[Dev] Self-test", self.get(0));
            // The whole self-test output is passed as the failure message, so a failing check can
            // be seen by name.
            assertTrue(self.get(self.size() - 1).endsWith(" 0 failed"), all(self));
            // In a fresh world the economy report is expected to show that no money has been
            // created yet.
            assertTrue(all(game.run("/torletra economy")).contains("[Dev] Money created: $0.00"));
            assertTrue(all(game.run("/torletra compat")).contains("JustQuests (optional): loaded"));
            // review is paged ten to a page; a page past the end shows the last one.
            String first = game.run("/torletra review").get(0);
            // Keeps only the number after the last "of" in a header ending "of N)". For example
            // "(page 1 of 7)" gives 7.
            int pages = Integer.parseInt(first.replaceAll(".* of (\\d+)\\)$", "$1"));
            // The greedy ".*\\(" strips everything up to the last bracket. A page far past the end
            // must then read "page 7 of 7)" when there are 7 pages.
            assertEquals("page " + pages + " of " + pages + ")", game.run("/torletra review 999").get(0).replaceAll(".*\\(", ""));
            // Page 0 is rejected by the argument's lower bound of 1 before the command runs, so
            // the reply is the command parser's own error text.
            assertEquals("[Dev] Value must not be less than 1, found 0", game.run("/torletra review 0").get(0));
            game.run("join Bob");
            game.run("as Bob");
            // Bob is not an operator, so the admin subcommands are not offered to him at all and
            // the parser reports them as unknown instead of giving a permission message.
            assertEquals("[Bob] Unknown or incomplete command", game.run("/torletra audit").get(0));
            assertEquals("[Bob] Unknown or incomplete command", game.run("/torletra selftest").get(0));
        } finally {
            game.stop();
        }
    }

    @Test
    void setpriceClearpriceExplainAndChanges(@TempDir Path dir) {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            game.run("join Dev");
            // With no item argument, setprice uses the main hand, and Dev holds nothing yet.
            assertEquals("[Dev] Hold an item in your main hand.", game.run("/torletra setprice 5").get(0));
            // With no argument, explain also reads the empty hand, which names air, and air has no
            // price.
            assertEquals("[Dev] Unknown item: air", game.run("/torletra explain").get(0));
            assertEquals("[Dev] Unknown item: minecraft:nosuch", game.run("/torletra explain minecraft:nosuch").get(0));
            assertEquals("[Dev] Unknown item: minecraft:nosuch", game.run("/torletra setprice minecraft:nosuch 5").get(0));
            assertEquals("[Dev] That amount isn't valid.", game.run("/torletra setprice minecraft:diamond abc").get(0));
            // Prices are capped at $1,000,000.00, so one cent more is refused.
            assertEquals("[Dev] The price can be at most $1,000,000.00.", game.run("/torletra setprice minecraft:diamond 1000000.01").get(0));
            assertEquals("[Dev] minecraft:diamond has no price override.", game.run("/torletra clearprice minecraft:diamond").get(0));

            // The trailing number changes how much is printed: 2 yields more lines than 0.
            List<String> explain = game.run("/torletra explain minecraft:iron_block 0");
            assertEquals("[Dev] How Iron Block is priced:", explain.get(0));
            assertTrue(explain.get(1).startsWith("[Dev] minecraft:iron_block = "));
            assertTrue(game.run("/torletra explain minecraft:iron_block 2").size() > explain.size());

            // Saves the computed diamond value so it can be compared once the override is removed.
            double diamond = ItemValuation.value(Items.DIAMOND);
            game.run("give diamond");
            assertEquals("[Dev] Price of minecraft:diamond set to $123.45.", game.run("/torletra setprice 123.45").get(0));
            // An override is a price, and the stored value is 80% of it: 123.45 × 0.8 = 98.76.
            // Likewise the emerald's 2.50 × 0.8 = 2.0.
            assertEquals(98.76, ItemValuation.value(Items.DIAMOND), 1e-9);
            assertEquals("[Dev] Price of minecraft:emerald set to $2.50.", game.run("/torletra setprice minecraft:emerald 2.50").get(0));
            assertEquals(2.0, ItemValuation.value(Items.EMERALD), 1e-9);
            // The price line shows the value to four decimals.
            assertTrue(game.run("/torletra price").get(0).startsWith("[Dev] Diamond: value $98.7600, buy "));
            // changes: the day of the last update, how many moved up and down, and the top 15 movers.
            List<String> changes = game.run("/torletra changes");
            // The header carries today's date and at least one item that moved up; the leading
            // [1-9] rules out "0 up".
            assertTrue(changes.get(0).matches("\\[Dev] Price changes at the last update \\("
                    + java.time.LocalDate.now() + "\\): [1-9]\\d* up, \\d+ down"), changes.get(0));
            // Sixteen lines: the header plus the top 15 movers.
            assertEquals(16, changes.size());
            // Without an argument, clearprice takes the diamond still held in the hand.
            assertEquals("[Dev] Price override for minecraft:diamond removed.", game.run("/torletra clearprice").get(0));
            assertEquals(diamond, ItemValuation.value(Items.DIAMOND), 1e-9);
            // Clearing the diamond override, and then a full revalue, both leave the emerald
            // override in force.
            assertEquals(2.0, ItemValuation.value(Items.EMERALD), 1e-9);
            assertEquals("[Dev] All item prices have been recalculated.", game.run("/torletra revalue").get(0));
            assertEquals(2.0, ItemValuation.value(Items.EMERALD), 1e-9);
        } finally {
            game.stop();
        }
    }

    @Test
    void freezeIsSavedAndDemandListsAndResets(@TempDir Path dir) throws Exception {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            game.run("join Dev");
            // With no argument, freeze only reports the current state.
            assertEquals("[Dev] Prices are not frozen.", game.run("/torletra freeze").get(0));
            assertEquals("[Dev] Prices are frozen.", game.run("/torletra freeze on").get(0));
            assertEquals("[Dev] Prices are frozen.", game.run("/torletra freeze").get(0));
            // Turning freeze on writes pricesFrozen = true into the server config file, so the
            // setting outlasts a restart.
            assertTrue(Files.readString(game.worldDir().resolve("serverconfig/torletra-server.toml")).contains("pricesFrozen = true"));
            // Prices are unfrozen so that the sales below can move demand.
            game.run("/torletra freeze off");
            // Three sales are made, but only iron ingots and bread are expected in the list, in
            // that order. The sale replies become the failure message.
            List<String> sold = new ArrayList<>(game.runAll("give iron_ingot 64", "/sell hand", "give bread 32", "/sell hand",
                    "give stone 1", "/sell hand"));
            // Each row's percentage is computed through pct from PriceDynamics.factor, so this
            // assertion does not repeat the demand math.
            assertEquals(List.of("[Dev] Market demand (2 items):", "[Dev]   " + pct(Items.IRON_INGOT) + "  Iron Ingot",
                    "[Dev]   " + pct(Items.BREAD) + "  Bread"), game.run("/torletra demand"), all(sold));
            assertEquals("[Dev] Market demand has been reset.", game.run("/torletra demand reset").get(0));
            // After a reset the header reads 0 items and no rows follow.
            assertEquals(List.of("[Dev] Market demand (0 items):"), game.run("/torletra demand"));
        } finally {
            game.stop();
        }
    }

    private static String pct(net.minecraft.world.item.Item item) {
        // Turns a demand factor into a signed whole percent: 1.05 gives "+5%" and 0.9 gives
        // "-10%". Locale.ROOT keeps the output the same on any system locale.
        return String.format(java.util.Locale.ROOT, "%+.0f%%", (PriceDynamics.factor(item) - 1) * 100);
    }
}
