/*
 * Checks, in one game with player Dev, how a cent amount is split into coin stacks. It also checks
 * how a fit check simulates placing them in a nearly full inventory without changing it, and how
 * giveOrDrop fills what it can and drops the rest beside the player.
 */
package net.torletra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.item.BankNoteItem;
import net.torletra.registry.ModItems;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CoinMath's change-making and fit check and InventoryUtil's give-or-drop, with the mod's coins registered. */
class CoinsTest {

    /**
     * Turns stacks into "count path" strings such as "64 coin_1000" so whole lists can be compared
     * in order.
     */
    static List<String> names(List<ItemStack> stacks) {
        return stacks.stream().map(s -> s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList();
    }

    @Test
    void changeIsLargestCoinsFirstInStacksOf64AndFitIsSimulatedInOrder(@TempDir Path dir) {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            // 15,000,289 cents is $150,002.89: 150 thousand-dollar coins split 64, 64 and 22, then
            // 2 one-dollar, 8 ten-cent and 9 one-cent coins; a denomination with a zero count
            // gives no stack.
            assertEquals(List.of("64 coin_1000", "64 coin_1000", "22 coin_1000", "2 coin_1", "8 coin_10c", "9 coin_1c"),
                    names(CoinMath.toCoins(15_000_289)));
            assertEquals(List.of(), CoinMath.toCoins(-5));
            game.run("join Dev");
            ServerPlayer p = game.player("Dev");
            Inventory inv = p.getInventory();
            // Slots 1 to 35 get full dirt and slot 0 gets 60 one-cent coins, so the fit checks
            // below find room only for 4 more of those coins.
            for (int i = 1; i < 36; i++) inv.setItem(i, new ItemStack(Items.DIRT, 64));
            inv.setItem(0, new ItemStack(ModItems.COINS.get(0).get(), 60));
            assertTrue(CoinMath.canFitAll(inv, CoinMath.toCoins(4)));          // tops up the 60 cent coins
            assertFalse(CoinMath.canFitAll(inv, CoinMath.toCoins(5)));
            assertFalse(InventoryUtil.canFit(inv, BankNoteItem.create(100)));
            inv.setItem(35, ItemStack.EMPTY);
            assertTrue(CoinMath.canFitAll(inv, CoinMath.toCoins(100)));
            assertFalse(CoinMath.canFitAll(inv, CoinMath.toCoins(1100)));      // the second coin finds the slot taken
            assertTrue(inv.getItem(35).isEmpty());                             // the simulation left the inventory alone

            inv.setItem(35, new ItemStack(Items.DIRT, 64));
            // Slot 35 is full again, so of 10 coins only 4 top slot 0 up to 64 and the other 6
            // fall as an item entity within 2 blocks of the player.
            InventoryUtil.giveOrDrop(p, new ItemStack(ModItems.COINS.get(0).get(), 10));
            assertEquals(64, inv.getItem(0).getCount());
            List<ItemStack> dropped = game.level().getAllEntities().stream()
                    .filter(e -> e instanceof ItemEntity i && i.blockPosition().closerThan(p.blockPosition(), 2)).map(e -> ((ItemEntity) e).getItem()).toList();
            assertEquals(List.of("6 coin_1c"), names(dropped));
        } finally {
            game.stop();
        }
    }
}
