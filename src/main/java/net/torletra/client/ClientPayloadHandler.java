/*
 * Each public method handles one server-to-client payload: it stores the data in a client cache
 * (ClientWalletData, ClientShopData, Statement), opens or refreshes a screen, or does both,
 * choosing by which screen is open now. Two pieces of static state carry across calls. SHOP_BUFFER
 * gathers catalog chunks from a first chunk to a last one. waitingOffer holds a single reward
 * offer until tickWaitingOffer finds the player in game with no screen, or until clearWaitingOffer
 * drops it.
 */
package net.torletra.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.torletra.client.screen.RewardChoiceScreen;
import net.torletra.client.screen.ShopScreen;
import net.torletra.network.payload.AccountDetailPayload;
import net.torletra.network.payload.BankInfoPayload;
import net.torletra.network.payload.ExplorerPayload;
import net.torletra.network.payload.LootRevealPayload;
import net.torletra.network.payload.MarketPayload;
import net.torletra.network.payload.PriceHistoryPayload;
import net.torletra.network.payload.RewardOfferPayload;
import net.torletra.network.payload.SellMarksPayload;
import net.torletra.network.payload.ShopCatalogPayload;
import net.torletra.network.payload.StallViewPayload;
import net.torletra.network.payload.StatementPayload;
import net.torletra.network.payload.WalletSyncPayload;

/** Client-side payload handlers. */
public final class ClientPayloadHandler {

    /**
     * Gathers catalog entries across chunks; it is cleared by a first chunk and again after the
     * last chunk's entries are copied out.
     */
    private static final List<ShopCatalogPayload.Entry> SHOP_BUFFER = new ArrayList<>();

    private ClientPayloadHandler() {
    }

    /**
     * Stores the wallet fields only; unlike bankInfo or market, it never opens or refreshes a
     * screen.
     */
    public static void walletSync(WalletSyncPayload p) {
        ClientWalletData.setBalance(p.balance());
        ClientWalletData.setHud(p.hudVisible(), p.hudCorner());
        ClientWalletData.setPendingRewards(p.pendingRewards());
        ClientWalletData.setAccount(p.account());
        ClientWalletData.setLines(p.lines());
    }

    /** Opens the reward choice screen when forced or when no other screen is in the way;
     *  otherwise the offer is parked until the current screen closes. */
    public static void rewardOffer(RewardOfferPayload p) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // The screen counts as free with no screen, the quest book, a loot reveal, or an older
        // reward screen, which the new one then replaces.
        boolean free = mc.screen == null || isQuestBook(mc.screen)
                || mc.screen instanceof RewardChoiceScreen
                || mc.screen instanceof net.torletra.client.screen.LootRevealScreen;
        if (p.force() || free) {
            // Dropped here so that an offer parked earlier is not shown again after this one.
            waitingOffer = null;
            mc.setScreen(new RewardChoiceScreen(p));
        } else {
            // Park it; one slot, a newer offer replaces it.
            waitingOffer = p;
        }
    }

    /** The parked offer waiting for the screen to clear. */
    private static RewardOfferPayload waitingOffer;

    /** Client tick: open a parked offer once in game with no screen open. */
    static void tickWaitingOffer(net.minecraft.client.Minecraft mc) {
        // Needing a player means an offer parked while not in a world waits until one is joined.
        if (waitingOffer != null && mc.player != null && mc.screen == null) {
            RewardOfferPayload p = waitingOffer;
            // Cleared before opening so the next tick does not open the same offer again.
            waitingOffer = null;
            mc.setScreen(new RewardChoiceScreen(p));
        }
    }
    static void clearWaitingOffer() { waitingOffer = null; }

    /** Matched by class name, so the quest mod need not be present. */
    private static boolean isQuestBook(net.minecraft.client.gui.screens.Screen screen) {
        // Only this exact class name matches; a subclass has a different name and counts as
        // blocking.
        return screen.getClass().getName().equals("com.erikedits.justquests.client.QuestScreen");
    }

    /** Shows the loot reveal when no screen or only the reward choice screen is open. */
    public static void lootReveal(LootRevealPayload p) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Under any other screen the reveal is dropped, not parked as reward offers are.
        if (mc.screen == null || mc.screen instanceof RewardChoiceScreen) {
            mc.setScreen(new net.torletra.client.screen.LootRevealScreen(p));
        }
    }

    /** The catalog may arrive in chunks: buffer until the last one, then store the prices
     *  and, if asked, open the shop. */
    public static void shopCatalog(ShopCatalogPayload p) {
        if (p.first()) SHOP_BUFFER.clear();
        // Set on every chunk, so the last chunk's tiers win; null is stored as "".
        net.torletra.client.ClientShopData.bulk(p.bulk());
        SHOP_BUFFER.addAll(p.entries());
        // Until the last chunk arrives, the cached prices keep their previous contents.
        if (!p.last()) return;
        // For example, chunks of 3 and then 2 entries give 5 entries here; the copy lets the
        // buffer be cleared while the cache and screen keep the list.
        List<ShopCatalogPayload.Entry> entries = List.copyOf(SHOP_BUFFER);
        SHOP_BUFFER.clear();
        // Clears and rebuilds both the plain and the variant price maps from these entries.
        net.torletra.client.ClientShopData.prices(entries);
        if (!p.open()) return; // data only
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        try {
            mc.setScreen(new ShopScreen(entries));
        } catch (Throwable t) {
            net.torletra.TorleTra.LOGGER.error(
                    "Quest Bridge: could not open the shop ({} listings)", entries.size(), t);
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.translatable(
                        "torletra.msg.shop_error", t.toString()).withStyle(ChatFormatting.RED), false);
            }
        }
    }

    public static void sellMarks(SellMarksPayload p) {
        // Replaces the junk and locked sets entirely with the payload's lists.
        net.torletra.client.ClientShopData.marks(p);
    }

    public static void priceHistory(PriceHistoryPayload p) {
        // Stores the prices as an array for the item, replacing any earlier history for that item.
        net.torletra.client.ClientShopData.history(p);
    }

    public static void explorer(ExplorerPayload p) {
        net.torletra.client.screen.PriceExplorerScreen.show(p);
    }

    public static void statement(StatementPayload p) {
        Statement.save(p);
    }

    public static void bankInfo(BankInfoPayload p) {
        ClientWalletData.setBalance(p.balance());
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // An open bank screen is refreshed even when open is false; a new one is opened only when
        // open is true.
        if (mc.screen instanceof net.torletra.client.screen.BankScreen b) {
            b.update(p); // refresh in place
        } else if (p.open()) {
            mc.setScreen(new net.torletra.client.screen.BankScreen(p));
        }
    }

    public static void stallView(StallViewPayload p) {
        ClientWalletData.setBalance(p.balance());
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Refreshed only for the same position; otherwise a new stall screen replaces whatever is
        // open, a stall screen at another position included.
        if (mc.screen instanceof net.torletra.client.screen.StallScreen s && s.pos().equals(p.pos())) {
            s.update(p);
        } else {
            mc.setScreen(new net.torletra.client.screen.StallScreen(p));
        }
    }

    /** Refreshes an open screen for the same account; otherwise opens the account screen
     *  over the bank screen or when no screen is open. */
    public static void accountDetails(AccountDetailPayload p) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Account names match ignoring case, so "Alice" and "alice" refresh the same screen.
        if (mc.screen instanceof net.torletra.client.screen.AccountScreen a
                && a.accountName().equalsIgnoreCase(p.name())) {
            a.update(p);
            return;
        }
        // The current screen, the bank screen or null, becomes the parent; under any other screen
        // the payload is ignored.
        if (mc.screen instanceof net.torletra.client.screen.BankScreen || mc.screen == null) {
            mc.setScreen(new net.torletra.client.screen.AccountScreen(mc.screen, p));
        }
    }

    public static void market(MarketPayload p) {
        ClientWalletData.setBalance(p.balance());
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.screen instanceof net.torletra.client.screen.MarketScreen m) {
            m.update(p);
        } else if (p.open()) {
            mc.setScreen(new net.torletra.client.screen.MarketScreen(
                    mc.screen instanceof net.torletra.client.screen.BankScreen ? mc.screen : null, p));
        }
    }

    public static void lootInfo(net.torletra.network.payload.LootInfoPayload p) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.gui.screens.Screen parent =
                mc.screen instanceof net.torletra.client.screen.LootScreen ? null : mc.screen;
        mc.setScreen(new net.torletra.client.screen.LootScreen(parent, p));
    }

    public static void testMenu(net.torletra.network.payload.TestMenuPayload p) {
        // Opens in every case, replacing any open screen.
        net.minecraft.client.Minecraft.getInstance()
                .setScreen(new net.torletra.client.screen.TestScreen(p));
    }

    public static void stallDirectory(net.torletra.network.payload.StallDirectoryPayload p) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // The current screen, possibly null, becomes the directory's parent.
        mc.setScreen(new net.torletra.client.screen.StallDirectoryScreen(mc.screen, p));
    }
}
