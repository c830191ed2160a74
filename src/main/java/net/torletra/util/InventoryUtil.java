package net.torletra.util;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Hands items to players without ever losing them. */
public final class InventoryUtil {
    private InventoryUtil() {}

    /** True when the whole stack would go into the inventory without dropping anything. */
    public static boolean canFit(Inventory inv, ItemStack stack) {
        return CoinMath.canFitAll(inv, List.of(stack));
    }

    /**
     * Puts the stack into the player's inventory; whatever does not fit is dropped at the
     * player's feet. The stack passed in is used up.
     */
    public static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        // add shrinks the stack by what it placed, so what is left is exactly the overflow.
        player.getInventory().add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }
}
