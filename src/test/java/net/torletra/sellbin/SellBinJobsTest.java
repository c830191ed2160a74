/*
 * Game checks of the sell bin, a placed chest-menu block that sells its owner's stock for wallet
 * money once a day at a configured hour. Each check starts a world with Dev and Bob online, lets
 * fill place and stock a bin, then moves the day clock with time and tick commands to cross the
 * sale hour. Expected sums come from BankService.sellValueOfOne, so the assertions follow current
 * prices, and items the shop won't buy stay in the bin.
 */
package net.torletra.sellbin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.config.TorleTraConfig;
import net.torletra.registry.ModBlocks;
import net.torletra.registry.ModItems;
import net.torletra.wallet.BankService;
import net.torletra.wallet.WalletManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job B13: the sell bin placed, opened and filled from the console, selling at the configured hour, and broken. */
class SellBinJobsTest {

    /**
     * Every check begins in daytime, acting as Dev, with Bob online as a second player.
     */
    static void play(Path dir, java.util.function.Consumer<StandInLauncher> body) {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            game.runAll("join Dev", "join Bob", "as Dev", "time day");
            body.accept(game);
        } finally {
            game.stop();
        }
    }

    /** The owner places a bin on the ground at (x, z) from their hand and fills it through its chest menu. */
    static SellBinBlockEntity fill(StandInLauncher g, int x, int z) {
        // The heightmap gives the first free block above the ground, so the first useon targets
        // the block below to place the bin at y, and the second opens it; menu 55 to 57 move the
        // iron, dirt and note into bin slots 0 to 2.
        int y = g.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        g.runAll("give torletra:sell_bin", "give minecraft:iron_ingot 10", "give minecraft:dirt 5", "give torletra:bank_note",
                "useon " + x + " " + (y - 1) + " " + z, "useon " + x + " " + y + " " + z, "menu 55", "menu 56", "menu 57", "menu close");
        return (SellBinBlockEntity) g.level().getBlockEntity(new BlockPos(x, y, z));
    }

    /**
     * The sell value of a single item, in cents, at current prices.
     */
    static long one(Item item) { return BankService.sellValueOfOne(new ItemStack(item)); }

    static long bal(StandInLauncher g, String name) { return WalletManager.getBalance(g.player(name)); }

    static boolean said(List<String> out, String text) { return out.stream().anyMatch(l -> l.contains(text)); }

    @Test
    void b13PlaceProtectOpenFillSellAtTheHourAndBreak(@TempDir Path dir) {
        play(dir, g -> {
            SellBinBlockEntity bin = fill(g, 2, 2);
            BlockPos pos = bin.getBlockPos();
            assertEquals(g.player("Dev").getUUID(), bin.owner());
            assertEquals(0, g.player("Dev").getInventory().countItem(ModItems.SELL_BIN.get()));
            assertEquals(10, bin.getItem(0).getCount());
            String at = pos.getX() + " " + pos.getY() + " " + pos.getZ();
            // Bob is not the owner: he is told the block is Dev's, opens nothing, and can't break
            // it.
            assertTrue(said(g.runAll("as Bob", "useon " + at, "break " + at), "This block belongs to Dev."));
            assertSame(g.player("Bob").inventoryMenu, g.player("Bob").containerMenu);
            assertTrue(g.level().getBlockState(pos).is(ModBlocks.SELL_BIN.get()));
            g.runAll("as Dev", "useon " + at);
            assertSame(bin, ((ChestMenu) g.player("Dev").containerMenu).getContainer());
            g.run("menu close");
            // 10 iron and 5 dirt, valued before the sale.
            long worth = 10 * one(Items.IRON_INGOT) + 5 * one(Items.DIRT);
            // 11990 plus 5 ticks is still short of 12000, which is 18:00 on the game clock; the
            // next 10 ticks cross it, and all 15 items sell.
            g.runAll("time 11990", "tick 5");
            assertEquals(0, bal(g, "Dev"));                                   // not before 18:00
            assertTrue(said(g.run("tick 10"), "Sell bin sold 15 items"));
            assertEquals(worth, bal(g, "Dev"));
            assertTrue(bin.getItem(2).is(ModItems.BANK_NOTE.get()));          // what the shop won't take stays
            g.run("break " + at);
            assertTrue(g.level().getBlockState(pos).isAir());
            // Breaking the bin drops the bin itself and the unsold note, and nothing else.
            List<Item> drops = g.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1)).stream()
                    .map(e -> e.getItem().getItem()).toList();
            assertTrue(drops.containsAll(List.of(ModItems.SELL_BIN.get(), ModItems.BANK_NOTE.get())) && drops.size() == 2);
        });
    }

    @Test
    void sellsOnceADayAtTheConfiguredHourAndWaitsForAnOfflineOwner(@TempDir Path dir) {
        play(dir, g -> {
            SellBinBlockEntity mine = fill(g, 2, 2);
            g.run("as Bob");
            // Bob fills his own bin elsewhere, so bins of two owners meet the same sale hour.
            SellBinBlockEntity bobs = fill(g, -2, -2);
            assertEquals(g.player("Bob").getUUID(), bobs.owner());
            long worth = 10 * one(Items.IRON_INGOT) + 5 * one(Items.DIRT);
            // At 12000, with Bob offline, only Dev's bin sells.
            g.runAll("leave Bob", "time 12000", "tick 3");
            assertEquals(worth, bal(g, "Dev"));
            assertEquals(10, bobs.getItem(0).getCount());                    // Bob is away: his bin waits
            mine.setItem(0, new ItemStack(Items.IRON_INGOT, 2));
            // Moving the hour to 6 puts the next sale at tick 24000, 6:00 the next morning; at
            // 23995 the 2 iron are still there, and they sell within the next 20 ticks.
            TorleTraConfig.SELL_BIN_HOUR.set(6);
            g.runAll("time 23990", "tick 5");
            assertEquals(2, mine.getItem(0).getCount());                     // once a day: no second sale before 6:00
            g.run("tick 20");
            assertTrue(mine.getItem(0).isEmpty());
            worth = 10 * one(Items.IRON_INGOT) + 5 * one(Items.DIRT);           // prices may have moved meanwhile
            // Once Bob rejoins, his waiting bin sells within 2 ticks and pays him.
            g.runAll("join Bob", "tick 2");
            assertTrue(bobs.getItem(0).isEmpty());
            assertEquals(worth, bal(g, "Bob"));
        });
    }
}
