package net.torletra.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredItem;
import net.torletra.item.CoinItem;
import net.torletra.registry.ModItems;

/**
 * Splits a cent total into the largest coins available, then hands them out.
 */
public final class CoinMath {
    private CoinMath() {}

    /** A cent total as the largest coins available. */
    public static List<ItemStack> toCoins(long cents) {
        List<ItemStack> out = new ArrayList<>();
        // Negative totals count as zero and give an empty list.
        long left = Math.max(0, cents);
        // COINS is walked from the end, so it must be ordered smallest value first. A remainder
        // below the smallest coin's value is not turned into coins.
        List<DeferredItem<CoinItem>> coins = ModItems.COINS;
        // Largest first: whatever remains after a denomination carries to the
        // next one down.
        for (int i = coins.size() - 1; i >= 0 && left > 0; i--) {
            CoinItem coin = coins.get(i).get();
            long n = left / coin.cents();
            left -= n * coin.cents();
            while (n > 0) {
                // Stacks are split at 64, so 150 coins of one kind become stacks of 64, 64 and 22.
                int stack = (int) Math.min(64, n);
                out.add(new ItemStack(coin, stack));
                n -= stack;
            }
        }
        return out;
    }

    /** True when {@code stacks} would place cleanly into the player's inventory. */
    public static boolean canFitAll(Inventory inv, List<ItemStack> stacks) {
        // Simulate placement on copies of the main inventory slots.
        List<ItemStack> slots = new ArrayList<>();
        // Only the main inventory list is simulated, and working on copies leaves the real
        // inventory untouched.
        for (ItemStack s : inv.items) slots.add(s.copy());
        // Stacks are placed in list order, so earlier ones take space before later ones are tried.
        // The first stack that cannot be fully placed fails the whole check.
        for (ItemStack want : stacks) {
            int remaining = want.getCount();
            int max = want.getMaxStackSize();
            for (int i = 0; i < slots.size() && remaining > 0; i++) {
                ItemStack slot = slots.get(i);
                if (slot.isEmpty()) {
                    int put = Math.min(max, remaining);
                    slots.set(i, want.copyWithCount(put));
                    remaining -= put;
                } else if (ItemStack.isSameItemSameComponents(slot, want)
                        && slot.getCount() < max) {
                    int put = Math.min(max - slot.getCount(), remaining);
                    slot.grow(put);
                    remaining -= put;
                }
            }
            if (remaining > 0) return false;
        }
        return true;
    }

    /** Give coins to a player, dropping anything that does not fit. */
    public static void give(ServerPlayer player, List<ItemStack> coins) {
        for (ItemStack s : coins) InventoryUtil.giveOrDrop(player, s);
    }
}
