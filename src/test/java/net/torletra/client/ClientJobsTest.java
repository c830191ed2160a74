/*
 * Drives a client game at the console with text commands, then checks the screen dump, chat
 * output, registries and files. The areas covered are the HUD, keybinds, inventory buttons,
 * tooltips, statement export, the JEI and FTB Chunks screens, and the renderers. Each test starts
 * its own game in a temporary directory with player Dev joined, and stops it in finally so a
 * failed assertion still shuts the game down. Output from several commands is joined into one
 * string, so a single contains check can span them. The last test runs a whole game in a separate
 * JVM and reads its log and screenshots.
 */
package net.torletra.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.registry.ModBlocks;
import net.torletra.registry.ModEntities;
import net.torletra.sellbin.SellBinBlockEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs F1 and F9-F12: the HUD, keys, inventory buttons, tooltips, statement, JEI, claim-mod screens, renderers, smoke walk. */
class ClientJobsTest {

    static String run(StandInLauncher g, String... lines) { return String.join("\n", g.runAll(lines)); }

    static StandInLauncher start(Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        g.run("join Dev");
        return g;
    }

    /** The item drawn at x,y in a `screen` dump. */
    static String itemAt(String screen, int x, int y) {
        // A newline is appended to the dump so the item on its last line still ends in the \n the
        // pattern needs. The literal "at " before x and the \n after y make the coordinates match
        // whole, so 33,31 cannot match inside 333,31.
        Matcher m = Pattern.compile("item \"([^\"]+)\" at " + x + "," + y + "\\n").matcher(screen + "\n");
        // Fails the test at once when no item is drawn at that spot, instead of returning nothing.
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void f1BalanceHudFollowsTheWalletAndItsSettings(@TempDir Path dir) {
        StandInLauncher g = start(dir);
        try {
            // $25 added to an empty wallet must show both as the balance and as a +$25.00 change
            // line.
            String hud = run(g, "/wallet add Dev 25", "screen");
            assertTrue(hud.contains("text \"$25.00\" at 75,264") && hud.contains("text \"+$25.00\" at 75,275"));   // by the hotbar
            assertTrue(run(g, "/wallet hud corner top_left", "screen").contains("text \"$25.00\" at 22,9"));
            assertFalse(run(g, "/wallet hud off", "screen").contains("$25.00"));
        } finally {
            g.stop();
        }
    }

    @Test
    void f9KeysInventoryButtonsTooltipsAndStatement(@TempDir Path dir) throws Exception {
        StandInLauncher g = start(dir);
        try {
            g.runAll("/wallet add Dev 30", "give minecraft:wheat 20", "bind open_shop o", "press o");
            assertTrue(run(g, "screen").contains("ShopScreen"));
            g.runAll("press escape", "bind find_in_shop f", "press f");                      // held wheat
            assertTrue(run(g, "screen").contains("item \"minecraft:wheat\" at 90,74"));   // the shop, searching for it
            g.runAll("press escape", "key open_bank", "press escape");
            assertTrue(run(g, "screen").contains("BankScreen"));
            String inv = run(g, "press escape", "key inventory", "hover 168 211", "screen");
            assertTrue(inv.contains("widget Button \"Bank\" at 153,231") && inv.contains("widget Button \"Loot\" at 285,231"));
            assertTrue(inv.contains("tooltip \"Wheat\"") && inv.contains("tooltip \"Stack of 20 sells for $"));   // price lines
            assertTrue(run(g, "click 262 238", "screen").contains("MarketScreen"));          // the Market button
            g.runAll("press escape", "slot 0", "/own", "key inventory");
            assertTrue(run(g, "hover 168 211", "screen").contains("tooltip \"Owned by you (Dev)\" at 180,211"));
            assertTrue(run(g, "press escape", "/wallet statement").contains("Statement saved (2 lines)"));
            // try-with-resources closes the Files.list stream; findFirst takes whichever file the
            // listing yields first.
            try (var files = Files.list(dir.resolve("torletra/statements"))) {
                List<String> csv = Files.readAllLines(files.findFirst().orElseThrow());
                assertEquals("Date,Change,Balance,What", csv.get(0));
                // A header row plus the two lines the chat message counted.
                assertEquals(3, csv.size());
            }
        } finally {
            g.stop();
        }
    }

    @Test
    void f10JeiHoverAndRecipeShopButtonAndClaimModScreen(@TempDir Path dir) {
        // The old value is saved so finally can restore it once this game is stopped. A null old
        // value is cleared rather than set, because System.setProperty rejects a null value.
        String mods = System.getProperty("standin.mods");
        System.setProperty("standin.mods", "justquests,jei,ftbchunks");
        StandInLauncher g = start(dir);
        try {
            String inv = run(g, "bind find_in_shop f", "key inventory", "hover 340 38", "screen");
            // The two items are read from the JEI list at run time rather than fixed, so the
            // checks hold whatever the list happens to show.
            String first = itemAt(inv, 333, 31), second = itemAt(inv, 351, 49);             // JEI's item list
            assertTrue(inv.contains("widget IngredientListOverlay"));
            assertTrue(run(g, "press f", "screen").contains("item \"" + first + "\" at 90,74"));    // find in shop over a JEI item
            String recipes = run(g, "press escape", "key inventory", "click 358 56", "hover 147 37", "screen");
            assertTrue(recipes.contains("Screen: RecipesGui") && recipes.contains("widget Button \"Shop: "));
            assertTrue(run(g, "click 10 10", "screen").contains("item \"" + second + "\" at 90,74"));
            g.runAll("press escape", "/wallet add Dev 300", "key open_bank", "press escape", "click 238 45");
            assertTrue(run(g, "screen").contains("\"Claim with FTB Chunks\""));
            assertTrue(run(g, "click 240 111", "screen").contains("ChunkScreen \"FTB Chunks: Claim Map\""));
            // The claim costs $100.00, against the $300 added above.
            assertTrue(run(g, "click 200 40").contains("Claimed chunk 0, -2 for $100.00."));
        } finally {
            g.stop();
            if (mods == null) System.clearProperty("standin.mods"); else System.setProperty("standin.mods", mods);
        }
    }

    @Test
    void f11RenderersAndModelsAreRegisteredAndBuilt(@TempDir Path dir) {
        StandInLauncher g = start(dir);
        try {
            // Renderers are looked up by the registered entity types, so a missing registration
            // gives null and fails the type check.
            assertInstanceOf(DebtCollectorRenderer.class, g.entityRenderers().get(ModEntities.DEBT_COLLECTOR.get()));
            assertTrue(g.entityRenderers().containsKey(ModEntities.THROWN_COIN.get()) && g.entityRenderers().containsKey(ModEntities.BIG_COIN.get()));
            // Baking through the model's own LAYER key needs that layer definition to exist, and
            // the part tree built from it must hold root and right_leg.
            var model = new DebtCollectorModel(g.entityModels().bakeLayer(DebtCollectorModel.LAYER));
            assertTrue(model.root().getChild("root").hasChild("right_leg"));
            var bins = (SellBinRenderer) g.blockEntityRenderers().get(ModBlocks.SELL_BIN_BE.get());
            g.run("place 3 -60 3 torletra:sell_bin");
            var buffers = new MultiBufferSource.Counting();
            // Renders the sell bin placed above straight into a counting buffer source, so the
            // check below can see whether any buffer was requested.
            bins.render((SellBinBlockEntity) g.level().getBlockEntity(new BlockPos(3, -60, 3)), 0f, new PoseStack(), buffers, 0xF000F0, 0);
            assertFalse(buffers.buffers.isEmpty());                                           // the lid was drawn
        } finally {
            g.stop();
        }
    }

    @Test
    void f12ClientSmokeTestWalksTheScreensInItsOwnGame(@TempDir Path dir) throws Exception {
        // Runs a full game in a child JVM with the test's own classpath, headless, with the client
        // smoke test turned on by a system property. stderr is merged into stdout, so one stream
        // carries the whole log.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.awt.headless=true",
                "-Dtorletra.clientSmokeTest=true", "-cp", System.getProperty("java.class.path"),
                "net.neoforged.fml.loading.StandInLauncher", dir.toString()).redirectErrorStream(true).start();
        p.getOutputStream().write("tick 1500\nstop\n".getBytes());
        // Closing stdin after the tick and stop commands gives the child end of input once they
        // are sent.
        p.getOutputStream().close();
        // The output is read to its end before waiting, so the child cannot stall on a full pipe
        // while the test waits for it to exit.
        String log = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertTrue(log.contains("QB-SMOKE: done"), log);
        // File.length is 0 for a missing file, so each screen must have written a non-empty
        // screenshot. The screen's name is the failure message.
        for (String shot : new String[]{"hud", "shop", "shop_search", "bank", "loot", "market", "stalls", "stocks"})
            assertTrue(new File(dir.toFile(), "screenshots/qb-smoke-" + shot + ".png").length() > 0, shot);
    }
}
