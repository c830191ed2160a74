/*
 * Opens each of the mod's screens in a client game and drives it with console clicks, typing and
 * key presses at fixed GUI coordinates. It then checks the screen dump, chat output, wallet
 * balance, client preferences and payloads sent to the server. Each test starts a fresh game in
 * its own temporary directory, joins player Dev and runs its setup commands before the try block,
 * then stops the game in finally. Later steps rely on the screen state that earlier steps leave,
 * such as which field has focus or which tab is open, so the steps cannot be reordered freely.
 */
package net.torletra.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.config.TorleTraConfig;
import net.torletra.network.payload.SellPayload;
import net.torletra.network.payload.WatchlistPayload;
import net.torletra.util.Money;
import net.torletra.wallet.WalletManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs F2-F8: the mod's screens opened, clicked and typed into at the console, as a player does (GUI 480x288). */
class ScreenJobsTest {

    static String run(StandInLauncher g, String... lines) { return String.join("\n", g.runAll(lines)); }

    /**
     * Dev's balance in cents: $100 added reads as 10000.
     */
    static long cents(StandInLauncher g) { return WalletManager.getBalance(g.player("Dev")); }

    static StandInLauncher start(Path dir, String... lines) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        g.run("join Dev");
        // Setup commands run after the join, so they act on Dev.
        g.runAll(lines);
        return g;
    }

    @Test
    void f2ShopSearchesBuysSellsListsAndFavourites(@TempDir Path dir) {
        StandInLauncher g = start(dir, "/wallet add Dev 100", "give minecraft:wheat 40", "key open_shop", "type diamond -block");
        try {
            String s = run(g, "screen");
            // The search "diamond -block" keeps four items, and the "-block" term leaves out
            // diamond_block.
            assertTrue(s.contains("item \"minecraft:diamond_ore\"") && s.contains("Page 1/1 (4 items)"));
            assertFalse(s.contains("minecraft:diamond_block"));
            String bought = run(g, "click 98 82");                                            // first cell: Diamond
            assertTrue(bought.contains("Bought 1 Diamond for $"));
            // Pulls the paid amount, thousands commas included, from the chat line so the balance
            // check uses the real price.
            var paid = java.util.regex.Pattern.compile("for \\$([\\d,]+\\.\\d\\d)").matcher(bought);
            assertTrue(paid.find());
            // $100 added is 10000 cents. Money.parse turns the paid text into cents, so the
            // balance must be exactly the difference.
            assertEquals(10000 - Money.parse(paid.group(1)), cents(g));
            assertTrue(run(g, "click 380 56", "type 3x", "screen").contains("text \"3\" at 368,53")); // Qty box takes digits only
            assertTrue(run(g, "click 124 82").contains("Not enough money"));                // 3 Diamond Ore
            // The starting favourite state is read rather than assumed, so the check holds either
            // way and only the flip is tested.
            boolean fav = ShopPrefs.isFavorite(Items.DIAMOND_ORE);
            g.run("click 124 82 2");                                                         // middle click: favourite
            assertEquals(!fav, ShopPrefs.isFavorite(Items.DIAMOND_ORE));
            // reduce keeps the last WatchlistPayload sent, which is the one from this toggle.
            var watch = (WatchlistPayload) g.payloadsToServer().stream().filter(p -> p instanceof WatchlistPayload).reduce((a, b) -> b).orElseThrow();
            assertEquals(!fav, watch.toString().contains("diamond_ore"));
            ShoppingList.clear();
            g.runAll("press backspace", "press down");                                       // Qty emptied, focus leaves it
            assertTrue(run(g, "hover 150 82", "press l", "screen").contains("List (1)"));   // L over Diamond Pickaxe
            assertTrue(run(g, "click 200 36", "screen").contains("ShoppingListScreen"));
            g.runAll("press escape", "click 190 265");                                      // Sell mode
            g.run("click 130 57");
            // 14 backspaces clear "diamond -block": 7 letters, a space and 6 more.
            g.runAll(java.util.Collections.nCopies(14, "press backspace").toArray(String[]::new));   // search emptied
            s = run(g, "screen");
            assertTrue(s.contains("\"Sell mode\"") && s.contains("item \"minecraft:wheat\" at 116,74"));
            assertTrue(run(g, "click 124 82 1").contains("Sold 16 Wheat"));                 // right click: 16
            assertTrue(run(g, "tick 5", "click 315 265", "screen").contains("SellAllScreen"));
            Minecraft mc = Minecraft.getInstance();
            // The first Button child of SellAllScreen gives the spot to sample in the rendered
            // frame.
            AbstractWidget button = (AbstractWidget) mc.screen.children().stream().filter(w -> w instanceof Button).findFirst().orElseThrow();
            // Frame pixels are at twice the GUI coordinates, so 2*x+4 lands inside the button. The
            // colour found there must be exactly 0xFF6F6F6F.
            assertEquals(0xFF6F6F6F, mc.renderFrame(DeltaTracker.ONE).image().getRGB(2 * button.getX() + 4, 2 * button.getY() + 4));   // over the panel
            g.run("click 180 247");                                                          // "Sell for $..."
            // The newest payload to the server must be the sell request from that click.
            assertTrue(g.payloadsToServer().get(g.payloadsToServer().size() - 1) instanceof SellPayload);
            // The 24 wheat left after selling 16 of the 40 must all be gone.
            assertFalse(run(g, "inv").contains("Wheat"));
        } finally {
            g.stop();
        }
    }

    @Test
    void f3PriceExplorerOpensForTheHeldItemAndKeepsAPriceAlert(@TempDir Path dir) {
        StandInLauncher g = start(dir, "/wallet add Dev 100", "key price_explorer");
        try {
            assertTrue(run(g, "screen").contains("No screen open"));                        // empty hand: nothing to explore
            g.runAll("give minecraft:diamond", "key price_explorer");
            assertTrue(run(g, "screen").contains("PriceExplorerScreen \"Price Explorer\""));
            g.runAll("click 240 246", "type 50", "click 300 246");                          // price alert $50
            // Alert targets are kept in cents: $50 becomes 5000.
            assertEquals(5000, ShopPrefs.target(Items.DIAMOND));
            assertTrue(run(g, "click 184 269").contains("Bought 1 Diamond"));               // Buy 1
            g.run("click 345 246");                                                          // ✕ clears the alert
            assertEquals(0, ShopPrefs.target(Items.DIAMOND));
            // In "x1.234" the letter is dropped and the third decimal cut, leaving 1.23 in the
            // field.
            assertTrue(run(g, "click 240 246", "type x1.234", "screen").contains("text \"1.23\" at 222,242"));  // money digits only
            assertTrue(run(g, "click 240 224", "type 50", "click 300 224").contains("Diamond now costs"));  // an op's price editor
            // After op level 0, the reopened explorer must hide the op price editor.
            assertFalse(run(g, "op Dev 0", "press escape", "key price_explorer", "screen").contains("Set price (op)"));
        } finally {
            g.stop();
        }
    }

    @Test
    void f4BankTabsAccountScreenAndGuide(@TempDir Path dir) {
        StandInLauncher g = start(dir, "/wallet add Dev 100", "/account create Team", "key open_bank");
        try {
            assertTrue(run(g, "screen").contains("GuideScreen"));                           // first visit: the guide
            g.runAll("press escape", "click 136 45");                                       // Money tab: the bank keeps the last tab
            assertTrue(run(g, "click 295 121").contains("That amount isn't valid."));       // Withdraw with no amount
            assertTrue(run(g, "click 150 121", "type 12.5", "click 295 121").contains("Withdrew $12.50 in coins."));
            g.runAll("click 187 45", "click 150 125", "click 200 191", "type 40");           // Accounts: Team, amount
            assertTrue(run(g, "click 270 191").contains("Deposited $40.00 into Team."));
            // $100 is 10000 cents. Withdrawing $12.50 (1250) and depositing $40 (4000) into Team
            // leaves 4750.
            assertEquals(10000 - 1250 - 4000, cents(g));
            assertTrue(run(g, "click 240 213", "screen").contains("AccountScreen \"Team\""));  // Manage
            g.run("press escape");
            assertTrue(run(g, "click 238 45", "screen").contains("Claim this chunk ($100.00)\" at 112,102 size 256x18 (inactive)"));
            assertTrue(run(g, "click 289 45", "screen").contains("Protect held item"));
            assertTrue(run(g, "click 294 260", "screen").contains("GuideScreen"));
        } finally {
            g.stop();
        }
    }

    @Test
    void f5MarketOrdersAndStocks(@TempDir Path dir) {
        StandInLauncher g = start(dir, "/wallet add Dev 1000", "give minecraft:diamond", "/market");
        try {
            assertTrue(run(g, "screen").contains("MarketScreen \"Market\""));
            // With the quantity field empty, the order is refused with the allowed range of 1 to
            // 2304.
            assertTrue(run(g, "click 309 198").contains("Quantity must be 1 to 2304."));    // no quantity typed
            // 4 at $10.00 holds $40.00 of the $1000 added.
            assertTrue(run(g, "click 122 198", "type 4", "click 181 198", "type 10", "click 309 198")
                    .contains("Buy order #1 placed: 4 Diamond at $10.00 each ($40.00 held)."));
            assertTrue(run(g, "click 267 39", "screen").contains("\"Borrow\""));            // Loan tab
            // Backspace clears the shares field, then "-3x" leaves only 3, since the field takes
            // digits only.
            g.runAll("/stocks", "click 250 195", "press backspace", "type -3x");            // shares: digits only
            assertTrue(run(g, "click 300 195").contains("Bought 3 shares of Emerald"));
            // Selecting Diamond, of which Dev holds no shares, leaves the Sell button inactive.
            assertTrue(run(g, "click 100 73", "screen").contains("widget Button \"Sell\" at 324,185 size 44x20 (inactive)")); // Diamond: none held
            // Back on Emerald, the 3 shares bought above are sold.
            assertTrue(run(g, "click 100 47", "click 398 195").contains("Sold 3 shares of Emerald"));
        } finally {
            g.stop();
        }
    }

    @Test
    void f6RewardChoiceLootRevealAndLootScreen(@TempDir Path dir) {
        // The reward command opens RewardChoiceScreen straight away. The steps below take a coin
        // reward from it and then a bag.
        StandInLauncher g = start(dir, "/torletra reward Dev 1 1 2");
        try {
            assertTrue(run(g, "screen").contains("RewardChoiceScreen \"Quest Reward\""));
            String coins = run(g, "click 240 188");                                          // coins
            assertTrue(coins.contains("You got $") && run(g, "inv").contains("1 Dollar Coin"));   // coins go to the inventory
            assertTrue(run(g, "click 240 140", "screen").contains("LootRevealScreen \"Loot Bag\""));   // the second: a bag
            g.runAll("press escape", "key inventory", "click 306 238");                     // inventory's Loot button
            String loot = run(g, "screen");
            assertTrue(loot.contains("LootScreen") && loot.contains("Nether Star"));
            // Typing zzz into the loot search matches no item, so the count reads 0.
            assertTrue(run(g, "click 100 62", "type zzz", "screen").contains("0 items"));
        } finally {
            g.stop();
        }
    }

    @Test
    void f7StallScreenAndDirectory(@TempDir Path dir) {
        StandInLauncher g = start(dir, "give minecraft:diamond 5", "place 2 -60 2 torletra:shop_stall", "useon 2 -60 2");
        try {
            assertTrue(run(g, "screen").contains("StallScreen \"Dev's Stall\""));
            g.runAll("click 185 193", "menu 54", "menu close", "useon 2 -60 2", "click 150 77");   // stock 5 Diamond, pick it
            // Setting a price with the field empty takes the item off sale instead of failing.
            assertTrue(run(g, "click 247 168").contains("Diamond is no longer for sale."));  // Set price, none typed
            g.runAll("click 170 168", "type 7", "click 247 168");
            assertTrue(run(g, "screen").contains("$7.00"));
            g.runAll("press escape", "key open_shop", "click 258 265");                     // the shop's Stalls button
            String dirScreen = run(g, "screen");
            assertTrue(dirScreen.contains("StallDirectoryScreen") && dirScreen.contains("Dev's Stall"));
        } finally {
            g.stop();
        }
    }

    @Test
    void f8TestScreenCompletesAQuestAtTheChosenLevel(@TempDir Path dir) {
        StandInLauncher g = start(dir, "gamemode creative", "key test_menu");
        try {
            assertTrue(run(g, "screen").contains("No screen open"));                        // off in the config
            // The config flag is set directly and reset in finally, so later tests see the menu
            // off again.
            TorleTraConfig.TEST_MENU.set(true);
            assertTrue(run(g, "key test_menu", "screen").contains("TestScreen \"Test Menu\""));
            String done = run(g, "click 311 98", "click 340 188", "screen");                 // Lv2, Complete
            assertTrue(done.contains("RewardChoiceScreen") && done.contains("Level 2"));
        } finally {
            TorleTraConfig.TEST_MENU.set(false);
            g.stop();
        }
    }
}
