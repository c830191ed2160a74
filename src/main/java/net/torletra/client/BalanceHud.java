package net.torletra.client;

import java.util.ArrayList;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.torletra.TorleTra;
import net.torletra.registry.ModItems;
import net.torletra.wallet.HudSettings;

/**
 * The balance panel on the HUD: a coin matching the balance's size, the balance (or one line per
 * wallet, the active one marked ▶), a fading "+/-amount" after a change and a blinking
 * rewards-waiting line. Anchored to the corner chosen in the HUD settings.
 */
public final class BalanceHud {
    private BalanceHud() {}

    /**
     * Stays true once set and nothing here resets it, so only the first drawing error is logged.
     */
    private static boolean hudFailed;

    /** Draws the panel; a drawing error never escapes, and only the first one is logged. */
    public static void render(GuiGraphics gfx, DeltaTracker deltaTracker) {
        try {
            renderUnsafe(gfx, deltaTracker);
        } catch (Throwable t) {
            if (!hudFailed) { hudFailed = true; TorleTra.LOGGER.error("Quest Bridge: balance HUD failed to draw", t); }
        }
    }

    private static void renderUnsafe(GuiGraphics gfx, DeltaTracker deltaTracker) {
        var mc = Minecraft.getInstance();
        // Nothing is drawn without a player, with the GUI hidden, or while the debug screen is
        // open.
        if (mc.player == null || mc.options.hideGui || mc.getDebugOverlay().showDebugScreen()) return;
        if (!ClientWalletData.hudVisible()
                || !ClientWalletData.isKnown()) return;

        var font = mc.font;
        long balance = ClientWalletData.getBalance();
        // One line per wallet (active one marked ▶, debt in red), else just the account balance.
        var lines = new ArrayList<Row>();
        var ledgers = ClientWalletData.lines();
        if (ledgers.isEmpty()) {
            var accountName = ClientWalletData.account();
            lines.add(new Row(accountName.isEmpty() ? ClientShopData.money(balance)
                    : accountName + ": " + ClientShopData.money(balance), ACTIVE_COLOR));
        } else {
            var walletDefault = Component.translatable("torletra.hud.wallet").getString();
            for (var l : ledgers) {
                var name = l.name().isEmpty() ? walletDefault : l.name();
                var amount = ClientShopData.money(l.balance());
                var text = (l.active() ? "▶ " : "   ") + name + ": " + amount;
                int color = l.balance() < 0 ? DEBT_COLOR : l.active() ? ACTIVE_COLOR : OTHER_COLOR;
                lines.add(new Row(text, color));
            }
        }
        // The change flash: shown for FLASH_MS after the balance changes, colored by direction,
        // fading out over its lifetime.
        boolean popups;
        // If the config value can't be read, change amounts stay on.
        try { popups = ClientConfig.MONEY_POPUPS.get(); }
        catch (Throwable t) { popups = true; }
        // A zero change never flashes, even right after an update.
        boolean flashing = popups
                && ClientWalletData.lastChange() != 0
                && ClientWalletData.msSinceChange() < FLASH_MS;
        // The amount with an explicit sign: +$2,500.00 / -$80.00.
        String change = flashing
                ? (ClientWalletData.lastChange() > 0 ? "+" : "-")
                        + ClientShopData.money(
                                Math.abs(ClientWalletData.lastChange()))
                : "";

        // Rewards waiting to be claimed get their own line.
        int waiting = ClientWalletData.pendingRewards();
        String waitingText = waiting > 0
                ? Component.translatable("torletra.hud.rewards_waiting", waiting).getString() : "";

        int icon = 12;
        // The panel's text width is the widest of the flash, the banner and every row.
        int textW = Math.max(flashing ? font.width(change) : 0, font.width(waitingText));
        for (Row l : lines) textW = Math.max(textW, font.width(l.text));
        // Rows are ROW apart with no gap after the last, but never shorter than the coin: one row
        // gives max(12, 9) = 12, three rows give 29.
        int rowsH = Math.max(icon, lines.size() * ROW - 1);
        int flashH = flashing ? ROW : 0;
        int bannerH = waiting > 0 ? ROW : 0;
        // PAD before the coin, between coin and text, and after the text: a 60px text gives 9 + 12
        // + 60 = 81.
        int w = PAD * 3 + icon + textW;
        int h = PAD * 2 + rowsH + flashH + bannerH;

        int sw = gfx.guiWidth(), sh = gfx.guiHeight();
        var corner = ClientWalletData.hudCorner();
        int x, y;
        switch (corner) {
            case TOP_RIGHT, BOTTOM_RIGHT -> x = sw - w - MARGIN;
            // sw / 2 - 91 is the left edge of the 182px hotbar.
            case HOTBAR -> x = sw / 2 - 91 - 29 - MARGIN - w; // just left of the hotbar
            default -> x = MARGIN; // top-left, bottom-left
        }
        switch (corner) {
            case BOTTOM_LEFT, BOTTOM_RIGHT -> y = sh - h - MARGIN;
            // Pushed down below any vanilla effect icons in that corner.
            case TOP_RIGHT -> y = MARGIN + effectRowsOffset(mc);
            case HOTBAR -> y = sh - h - 1;
            default -> y = MARGIN;
        }
        // No room left of the hotbar: sit above it instead.
        if (corner == HudSettings.Corner.HOTBAR && x < MARGIN) {
            x = Math.max(MARGIN, sw / 2 - 91);
            y = sh - 22 - 30 - h;
        }

        gfx.pose().pushPose();
        gfx.pose().translate(0, 0, 100); // above other HUD elements
        gfx.fill(x, y, x + w, y + h, 0x90000000);
        gfx.fill(x, y, x + 1, y + h, 0xFFE0A93B);

        // The coin, scaled down to the icon size.
        gfx.pose().pushPose();
        gfx.pose().translate(x + PAD, y + PAD, 0);
        // Items render at 16px, so 12 / 16 = 0.75 scales the coin to the icon size.
        gfx.pose().scale(icon / 16f, icon / 16f, 1f);
        gfx.renderItem(coinFor(balance), 0, 0);
        gfx.pose().popPose();

        int tx = x + PAD * 2 + icon;
        // A single row is nudged 2px down to sit level with the 12px coin.
        int ty = y + PAD + (lines.size() == 1 ? 2 : 0);
        for (Row l : lines) {
            gfx.drawString(font, l.text, tx, ty, l.color, true);
            ty += ROW;
        }
        // The flash and the banner stack below the rows area, not below the last row's text.
        int flashY = y + PAD + rowsH + 1;
        if (flashing) {
            float p = ClientWalletData.msSinceChange() / (float) FLASH_MS;
            // At p = 0.5 alpha is 255 * 0.75 = 191. The 0x10 floor keeps the alpha byte away from
            // near zero, which the font would draw fully opaque.
            int a = Math.max(0x10, (int)(255 * (1f - p * p))); // eased fade, never fully vanishing
            int rgb = ClientWalletData.lastChange() > 0 ? 0x7EE08A : 0xE07A7A;
            gfx.drawString(font, change, tx, flashY, (a << 24) | rgb, true);
            flashY += ROW;
        }
        if (waiting > 0) {
            // Blinks every 600 ms.
            boolean blink = (Util.getMillis() / 600) % 2 == 0;
            gfx.drawString(font, waitingText, tx, flashY,
                    blink ? 0xFFF0C060 : 0xFFE0A93B, true);
        }
        gfx.pose().popPose();
    }

    /** Height of one text row. */
    private static final int ROW = 10;

    /** One HUD line: its text and color. */
    private record Row(String text, int color) {}
    private static final int PAD = 3;
    private static final int MARGIN = 4;
    private static final long FLASH_MS = 3000;

    private static final int ACTIVE_COLOR = 0xFF7EE08A;   // active wallet / single balance: green
    private static final int OTHER_COLOR = 0xFFD0D4DC;   // other wallets: light grey
    private static final int DEBT_COLOR = 0xFFE07A7A;   // negative balance: red

    /** The coin tier matching the balance's order of magnitude. */
    private static ItemStack coinFor(long cents) {
        // Balances are in cents: 100 (1.00) picks tier 2, 100,000 and up tier 5, zero or negative
        // tier 0. COINS needs at least six entries.
        int idx = cents >= 100_000 ? 5 : cents >= 10_000 ? 4 : cents >= 1_000 ? 3 : cents >= 100 ? 2
                : cents >= 10 ? 1 : 0;
        return new ItemStack(
                ModItems.COINS.get(idx).get());
    }

    /** Room for the vanilla effect icons in the top-right corner: beneficial icons use the first
     *  26px row, harmful ones always the second. */
    private static int effectRowsOffset(Minecraft mc) {
        if (mc.player.getActiveEffects().isEmpty()) return 0;
        boolean beneficial = false, harmful = false;
        for (var e : mc.player.getActiveEffects()) {
            // Effects without an icon don't move the panel.
            if (!e.showIcon()) continue;
            if (e.getEffect().value().isBeneficial()) beneficial = true; else harmful = true;
        }
        return harmful ? 52 : beneficial ? 26 : 0;
    }
}
