/*
 * Tests the client rules without opening screens. It checks the shop search parser against two
 * hand-built targets, the caps on the shopping list, and the favourites, price alerts and
 * recent-purchase order kept by ShopPrefs. It also checks the CSV written by Statement. Only the
 * last test starts a game; it joins Dev and finds the CSV under the game directory.
 */
package net.torletra.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.network.payload.StatementPayload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client rules the screens rest on: the shop's search grammar, the shopping list, shop memory and the statement CSV. */
class ShopSearchTest {

    static final ShopSearch.Target PICK = new ShopSearch.Target(ItemStack.EMPTY, "netherite pickaxe", "minecraft:netherite_pickaxe", "minecraft", "minecraft");
    static final ShopSearch.Target GEAR = new ShopSearch.Target(ItemStack.EMPTY, "brass gear", "create:brass_gear", "create", "create mod");

    /**
     * Parses the query fresh each time and tests it against one target.
     */
    static boolean hit(String q, ShopSearch.Target t) { return ShopSearch.parse(q).matches(t); }

    @Test
    void searchGrammarAndOrNotPrefixesAndQuotes() {
        // A query of only spaces and a bar parses to empty, and the empty query matches any
        // target.
        assertTrue(ShopSearch.parse("  |  ").isEmpty() && hit("", GEAR));               // nothing to match: everything
        assertTrue(hit("NETHERITE pick", PICK) && !hit("netherite gear", PICK));        // lowercased; a space is "and"
        assertTrue(hit("gear|pickaxe", PICK) && hit("gear|pickaxe", GEAR));              // | is "or"
        assertTrue(hit("-gear", PICK) && !hit("-gear", GEAR) && !hit("-", GEAR));        // a lone "-" is text, not "not nothing"
        assertTrue(hit("@create", GEAR) && hit("@mod", GEAR) && !hit("@create", PICK) && hit("-@create", PICK));
        assertTrue(hit("&create:brass", GEAR) && !hit("&mod", GEAR) && !hit("&brass gear", PICK));   // & is the id only
        assertTrue(hit("\"brass gear\"", GEAR) && !hit("\"gear brass\"", GEAR) && !hit("\"@create\"", GEAR));   // quoted: plain text
        // Bar binds looser than space, so this reads as "pick -@create" or "@create gear": PICK
        // hits the first branch and GEAR the second. If bar bound tighter, PICK would also need
        // "gear" and fail.
        assertTrue(hit("pick -@create|@create gear", PICK) && hit("pick -@create|@create gear", GEAR));
        assertEquals("&minecraft:diamond", ShopSearch.forItem(new ItemStack(Items.DIAMOND)));
        ShopSearch.setPending("x");
        assertEquals("x", ShopSearch.takePending());
        assertEquals(null, ShopSearch.takePending());                                    // used once
    }

    @Test
    void shoppingListCapsLinesAndAmounts() {
        ShoppingList.clear();
        ShoppingList.add(Items.DIAMOND, 0);
        assertEquals(0, ShoppingList.size());
        ShoppingList.add(Items.DIAMOND, 90_000);
        ShoppingList.add(Items.DIAMOND, 20_000);
        // 90,000 plus 20,000 is 110,000, which is cut to the 99,999 cap.
        assertEquals(99_999, ShoppingList.items().get(Items.DIAMOND));
        var items = net.minecraft.core.registries.BuiltInRegistries.ITEM.stream().filter(i -> i != Items.DIAMOND && i != Items.AIR).limit(60).toList();
        items.forEach(i -> ShoppingList.add(i, 1));
        assertEquals(ShoppingList.MAX_LINES, ShoppingList.size());                       // new lines stop at 54
        // After a negative add, setting the amount to 0 must remove the line entirely.
        ShoppingList.add(Items.DIAMOND, -5);
        ShoppingList.set(Items.DIAMOND, 0);
        assertFalse(ShoppingList.items().containsKey(Items.DIAMOND));
        ShoppingList.clear();
    }

    @Test
    void shopMemoryAndStatementCsv(@TempDir Path dir) throws Exception {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            g.run("join Dev");
            boolean fav = ShopPrefs.isFavorite(Items.EMERALD);
            // toggleFavorite returns the new state, so two toggles restore the starting one.
            assertEquals(!fav, ShopPrefs.toggleFavorite(Items.EMERALD));
            assertEquals(fav, ShopPrefs.toggleFavorite(Items.EMERALD));
            ShopPrefs.setTarget(Items.EMERALD, 1234);
            assertEquals(1234L, ShopPrefs.targets().get(Items.EMERALD));
            // A target of 0 removes the entry instead of storing zero.
            ShopPrefs.setTarget(Items.EMERALD, 0);
            assertFalse(ShopPrefs.targets().containsKey(Items.EMERALD));
            ShopPrefs.bought(Items.EMERALD);
            ShopPrefs.bought(Items.DIAMOND);
            ShopPrefs.bought(Items.EMERALD);                                              // moves to the front, no duplicate
            // Buying Emerald, Diamond, Emerald leaves the order Emerald then Diamond, because the
            // repeat moves to index 0.
            assertEquals(0, ShopPrefs.recentIndex(Items.EMERALD));
            assertEquals(1, ShopPrefs.recentIndex(Items.DIAMOND));

            // tell queues Statement.save on the client's executor. The tick that follows returns
            // the chat output it produced.
            g.minecraft().tell(() -> Statement.save(new StatementPayload(List.of())));
            assertTrue(String.join("\n", g.run("tick")).contains("There is nothing in your statement yet."));
            // An empty statement writes no file, and not even the statements folder.
            assertFalse(Files.exists(dir.resolve("torletra/statements")));
            g.minecraft().tell(() -> Statement.save(new StatementPayload(List.of(
                    new StatementPayload.Line(0, -1250, 123456, "=SUM(A1)"),
                    new StatementPayload.Line(0, 5, 5, "say \"hi\""),
                    new StatementPayload.Line(0, 0, 0, "")))));
            assertTrue(String.join("\n", g.run("tick")).contains("Statement saved (3 lines)"));
            try (var files = Files.list(dir.resolve("torletra/statements"))) {
                List<String> csv = Files.readAllLines(files.findFirst().orElseThrow());
                // -1250 and 123456 cents print as -12.50 and 1234.56 without thousands separators.
                // A text starting with = gets a leading apostrophe inside quotes.
                assertTrue(csv.get(1).endsWith(",-12.50,1234.56,\"'=SUM(A1)\""));        // formula guard, plain amounts
                // Quotes inside the text are doubled, CSV style.
                assertTrue(csv.get(2).endsWith(",0.05,0.05,\"say \"\"hi\"\"\""));
                // An empty text leaves the last field empty and unquoted.
                assertTrue(csv.get(3).endsWith(",0.00,0.00,"));
            }
        } finally {
            g.stop();
        }
    }
}
