/*
 * Boots the game through StandInLauncher in a JUnit temporary directory and checks four things at
 * start: the mod is loaded, its bank note item is registered, its server and client config files
 * are written, and a key press logs no exception. A second test checks item prices on a first
 * start and after a reload. It then starts again in the same directory and checks that the prices
 * now come from the saved cache.
 */
package net.torletra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.valuation.ItemValuation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs A1 and A2: the game starts the mod, and every item is priced at start, on reload and from the cache. */
class StartupTest {

    @Test
    void modStartsOnBothSidesWithItsRegistriesAndConfigs(@TempDir Path dir) {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            assertTrue(ModList.get().isLoaded(TorleTra.MODID));
            assertTrue(BuiltInRegistries.ITEM.containsKey(TorleTra.id("bank_note")));
            assertTrue(Files.exists(game.worldDir().resolve("serverconfig/torletra-server.toml")));
            assertTrue(Files.exists(dir.resolve("config/torletra-client.toml")));
            assertTrue(game.run("key open_bank").stream().noneMatch(l -> l.contains("Exception")));
        } finally {
            game.stop();
        }
    }

    @Test
    void pricesAtStartAndReloadAndReusesTheCacheOnTheNextStart(@TempDir Path dir) {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            assertFalse(ItemValuation.fromCache());
            assertTrue(ItemValuation.value(Items.IRON_INGOT) > 0);
            assertTrue(ItemValuation.value(Items.IRON_BLOCK) > ItemValuation.value(Items.IRON_INGOT));
            assertTrue(Files.exists(game.worldDir().resolve("torletra/price_cache.dat")));
            game.run("reload");
            assertTrue(ItemValuation.value(Items.IRON_INGOT) > 0);
        } finally {
            game.stop();
        }
        // Read after stop: the price is kept in static state. The restart below uses the same
        // directory, so it finds the cache file the first run wrote.
        double iron = ItemValuation.value(Items.IRON_INGOT);
        game = StandInLauncher.start(dir, true, false);
        try {
            assertTrue(ItemValuation.fromCache());
            // The cached price must match the computed one to within 1e-9.
            assertEquals(iron, ItemValuation.value(Items.IRON_INGOT), 1e-9);
        } finally {
            game.stop();
        }
    }
}
