package net.torletra.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.compat.jei.JeiHover;
import net.torletra.network.payload.BankActionPayload;

/** Tracks the item under the mouse in GUIs — from JEI's panels when JEI is loaded, and
 *  from any hovered container slot. */
public final class HoverTracker {

    private HoverTracker() {
    }

    private static ItemStack last = ItemStack.EMPTY;
    /**
     * Evaluated once when the class loads. JeiHover is only called when this is true.
     */
    private static final boolean JEI = ModList.get().isLoaded("jei");

    /** The item under the cursor right now, or empty. */
    public static ItemStack underMouse(Screen screen) {
        // A JEI panel item takes precedence over a container slot.
        try {
            if (JEI) {
                ItemStack j = JeiHover.itemUnderMouse();
                if (!j.isEmpty()) {
                    return j;
                }
            }
            if (screen instanceof AbstractContainerScreen<?> c) {
                Slot s = c.getSlotUnderMouse();
                if (s != null && s.hasItem()) {
                    // This is the slot's own stack, not a copy. Callers that keep it must copy it,
                    // as track does.
                    return s.getItem();
                }
            }
        } catch (Throwable ignored) {
            // A JEI/API hiccup must never crash a screen hook.
        }
        return ItemStack.EMPTY;
    }

    /** Remembers the hovered item, if any, as a single-count copy. */
    public static void track(Screen screen) {
        ItemStack s = underMouse(screen);
        // Hovering over nothing keeps the previous item.
        if (!s.isEmpty()) {
            // Storing a count-1 copy keeps last detached from the slot and independent of stack
            // size.
            last = s.copyWithCount(1);
        }
    }

    /** The most recently hovered item. */
    public static ItemStack last() {
        return last;
    }

    /** Stores the shop filter for the given item, if any, and asks the server to open the shop. */
    public static void openShopFor(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, nothing is stored and no request is sent.
        if (mc.player == null) {
            return;
        }
        // An empty stack still opens the shop, just without setting a search filter.
        if (!stack.isEmpty()) {
            ShopSearch.setPending(ShopSearch.forItem(stack));
        }
        PacketDistributor.sendToServer(BankActionPayload.of(BankActionPayload.Action.OPEN_SHOP));
    }
}
