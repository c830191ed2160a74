/*
 * Shows the client's shopping list as a scrollable panel and can buy every line in it, then
 * returns to the screen that opened it. Each frame, rows are rebuilt from a fresh snapshot of
 * ShoppingList, and each line is priced through lineTotal at its bulk-discounted rate. The header
 * total sums only the priceable lines. Clicks and the wheel find their row through rowAt, which
 * repeats the renderer's row geometry, so both always agree on which item sits under the pointer.
 * The scroll field is changed freely by the wheel and clamped back into range by the next render.
 */
package net.torletra.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.client.ClientShopData;
import net.torletra.client.ClientWalletData;
import net.torletra.client.ShopPrefs;
import net.torletra.client.ShoppingList;
import net.torletra.network.payload.PurchasePayload;
import net.torletra.wallet.BankService;
import net.torletra.wallet.BulkDiscount;

/**
 * The shopping list. Rows can be adjusted by clicking (left adds, right removes,
 * middle clears the row) or with Ctrl+wheel, and the whole list can be bought at once.
 */
public class ShoppingListScreen extends SafeScreen {
    /**
     * Panel size in pixels; init centres it with these, and every row, help line and button is
     * placed relative to it.
     */
    private static final int W = 300;
    private static final int H = 236;
    private static final int PAD = 10;
    private static final int ROW = 18;
    /**
     * Visible row count; with more lines than this the list scrolls by whole rows.
     */
    private static final int ROWS = 9;

    private final Screen parent;
    private int left;
    private int top;
    private int scroll;

    public ShoppingListScreen(Screen parent) {
        super(Component.translatable("torletra.screen.list.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        fit(W, H);
        left = (width - W) / 2;
        top = (height - H) / 2;
        // Button row top, 26 px above the panel's bottom edge so 20 px buttons leave a 6 px
        // margin.
        int by = top + H - 26;

        var buy = addRenderableWidget(Button.builder(Component.translatable("torletra.screen.list.buy_all"),
                b -> buyAll())
                .bounds(left + PAD, by, 80, 20).build());
        // Read once per init, so edits that empty the list must call rebuildWidgets to grey this
        // button out again.
        buy.active = ShoppingList.size() > 0;
        addRenderableWidget(Button.builder(Component.translatable("torletra.screen.list.clear"), b -> {
            ShoppingList.clear();
            rebuildWidgets();
        }).bounds(left + PAD + 84, by, 50, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("torletra.screen.explorer.shop"),
                b -> onClose())
                .bounds(left + W - PAD - 50, by, 50, 20).build());
    }

    private void buyAll() {
        // Iterates a snapshot of the entries; the list itself is cleared only after every line has
        // been sent.
        for (var e : new ArrayList<>(ShoppingList.items().entrySet())) {
            // Remaining quantity of this line still to send; it shadows the panel's x position
            // field.
            int left = e.getValue();
            // Split each line into purchases of at most a full inventory of stacks.
            while (left > 0) {
                // Per-packet cap is the item's stack size times the bank's stack limit; e.g. with
                // a cap of 64, a quantity of 150 is sent as 64, 64 and 22.
                int n = Math.min(left, new ItemStack(e.getKey()).getMaxStackSize() * BankService.MAX_PURCHASE_STACKS);
                PacketDistributor.sendToServer(new PurchasePayload(e.getKey(), n, ""));
                left -= n;
            }
            ShopPrefs.bought(e.getKey());
        }
        ShoppingList.clear();
        onClose();
    }

    /** Line total at the current quantity, or -1 if the item has no buy price. */
    private static long lineTotal(Item item, int qty) {
        var p = ClientShopData.price(item);
        // A missing price and a non-positive buy price are both treated as unpriceable.
        if (p == null || p.buy() <= 0) return -1;
        return BulkDiscount.total(p.buy(), qty,
                BulkDiscount.fraction(ClientShopData.bulkTiers(), qty));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        ScreenStyle.drawPanel(g, left, top, W, H);
    }

    /** The list rows. */
    private List<Map.Entry<Item, Integer>> lines() {
        return new ArrayList<>(ShoppingList.items().entrySet());
    }

    @Override
    protected void renderSafe(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderSafe(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, left + PAD, top + 8, 0xFFF2E3B8, false);

        var lines = lines();
        // Clamp scroll to 0..lines-ROWS, e.g. 12 lines gives at most 3; with 9 or fewer lines it
        // is always 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, lines.size() - ROWS)));

        long total = 0;
        boolean missing = false;
        for (var e : lines) {
            long t = lineTotal(e.getKey(), e.getValue());
            // Unpriced lines are left out of the sum and only switch the label to its
            // partial-total form.
            if (t < 0) missing = true;
            else total += t;
        }

        if (lines.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("torletra.screen.list.empty"),
                    left + W / 2, top + 80, 0xFFA4ACBA);
        }

        int hovered = -1;
        for (int i = 0; i < ROWS && scroll + i < lines.size(); i++) {
            var e = lines.get(scroll + i);
            int y = top + 24 + i * ROW;
            // The hit box stops 1 px short of the next row, leaving a gap; rowAt uses the same
            // bounds.
            boolean over = mouseX >= left + PAD && mouseX < left + W - PAD
                    && mouseY >= y && mouseY < y + ROW - 1;
            if (over) hovered = scroll + i;
            g.fill(left + PAD, y, left + W - PAD, y + ROW - 1, over ? 0xFF3C4352 : 0xFF262A33);
            var s = new ItemStack(e.getKey());
            ScreenStyle.renderItem(g, s, left + PAD + 1, y);
            g.drawString(font, font.plainSubstrByWidth(ScreenStyle.name(s), 130),
                    left + PAD + 20, y + 5, 0xFFE4E7EE, false);

            String qty = "×" + e.getValue();
            g.drawString(font, qty, left + PAD + 156, y + 5, 0xFFA4ACBA, false);

            long t = lineTotal(e.getKey(), e.getValue());
            String price = t < 0 ? "—" : ClientShopData.money(t);
            // Show the bulk discount this quantity gets next to the price.
            double off = BulkDiscount.fraction(ClientShopData.bulkTiers(), e.getValue());
            // Rounds to one decimal place, e.g. a fraction of 0.125 gives 125 / 10.0 = "-12.5% ".
            if (t >= 0 && off > 0) price = "-" + Math.round(off * 1000) / 10.0 + "% " + price;
            g.drawString(font, price, left + W - PAD - 4 - font.width(price), y + 5,
                    t < 0 ? 0xFFE07A7A : 0xFF7EE08A, false);
        }

        // The total turns red when it exceeds the wallet balance.
        long bal = ClientWalletData.getBalance();
        Component tot = Component.translatable(missing
                        ? "torletra.screen.list.total_some" : "torletra.screen.list.total",
                ClientShopData.money(total));
        g.drawString(font, tot, left + W - PAD - font.width(tot), top + 8,
                total <= bal ? 0xFF7EE08A : 0xFFE07A7A, false);

        // Keep the help line clear of the button row below it.
        List<FormattedCharSequence> help = font.split(Component.translatable("torletra.screen.list.help"), 280);
        // At most two wrapped lines, at H-50 and H-40, which ends above the buttons at H-26.
        for (int i = 0; i < help.size() && i < 2; i++)
            g.drawString(font, help.get(i), left + PAD, top + H - 50 + i * 10, 0xFFA4ACBA, false);

        // Tooltip is drawn last so it lies over every row.
        if (hovered >= 0) {
            var e = lines.get(hovered);
            g.renderComponentTooltip(font,
                    ScreenStyle.tooltip(minecraft, new ItemStack(e.getKey())),
                    mouseX, mouseY);
        }
    }

    /** The item of the list row under the pointer, or null. */
    private Item rowAt(double mx, double my) {
        var lines = lines();
        for (int i = 0; i < ROWS && scroll + i < lines.size(); i++) {
            int y = top + 24 + i * ROW;
            if (mx >= left + PAD && mx < left + W - PAD && my >= y && my < y + ROW - 1)
                return lines.get(scroll + i).getKey();
        }
        return null;
    }

    @Override
    protected boolean clickedSafe(double mx, double my, int button) {
        Item it = rowAt(mx, my);
        if (it != null) {
            int q = ShoppingList.items().getOrDefault(it, 0);
            int step = hasShiftDown() ? 16 : 1;
            // Shift makes each click step by 16 instead of 1; middle click sets the line to 0.
            if (button == 0) ShoppingList.set(it, q + step);
            else if (button == 1) ShoppingList.set(it, q - step);
            else if (button == 2) ShoppingList.set(it, 0);
            // rebuildWidgets re-runs init, which recomputes whether Buy all is active.
            if (ShoppingList.size() == 0) rebuildWidgets(); // list is empty — disable Buy-all
            return true;
        }
        return super.clickedSafe(mx, my, button);
    }

    /** Ctrl+wheel adjusts the row's quantity (plain wheel scrolls the list). */
    @Override
    protected boolean scrolledSafe(double mx, double my, double sx, double sy) {
        Item it = rowAt(mx, my);
        if (it != null && sy != 0 && hasControlDown()) {
            int q = ShoppingList.items().getOrDefault(it, 0);
            // Floors the quantity at 1, so Ctrl+wheel never drops a line to zero; wheel up adds.
            ShoppingList.set(it, Math.max(1, q + (sy > 0 ? 1 : -1) * (hasShiftDown() ? 16 : 1)));
            return true;
        }
        if (sy != 0) {
            // Wheel up lowers scroll to move the view up; renderSafe clamps any overshoot.
            scroll += sy > 0 ? -1 : 1;
            return true;
        }
        return super.scrolledSafe(mx, my, sx, sy);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
