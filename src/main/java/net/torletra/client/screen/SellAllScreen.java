/*
 * Lists sellable stacks given by the caller as a ticked checklist and sells the ticked ones.
 * Clicking a row flips its Row.on flag. Each change re-labels the sell button with the sum of the
 * ticked rows' pays. Selling sends one SellPayload per ticked row and then returns to the parent
 * screen, as cancel and close also do. The row list is kept by reference, so toggles change the
 * caller's Row objects. A window of 10 rows scrolls over it with the mouse wheel.
 */
package net.torletra.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.network.payload.SellPayload;

/**
 * Checklist of sellable stacks. Every row starts ticked and a click toggles it; the
 * sell button shows the total of the ticked rows and sends one sell request per ticked row.
 */
public class SellAllScreen extends Screen {

    /** One sellable stack. */
    public static final class Row {
        /**
         * Item, count and variant are what SellPayload carries; display is used only for the icon
         * and name.
         */
        final Item item;
        final String variant;
        final ItemStack display;
        final int count;
        /**
         * Payout for this row; total() sums it for ticked rows.
         */
        final long pays;
        /**
         * Rows start ticked, which is why the toggle button first reads "none".
         */
        boolean on = true;

        public Row(Item item, String variant, ItemStack display, int count, long pays) {
            this.item = item;
            this.variant = variant;
            this.display = display;
            this.count = count;
            this.pays = pays;
        }
    }

    private static final int ROW_H = 18;
    private static final int W = 260;
    /**
     * Rows shown at once; the panel height and the click area both use it.
     */
    private static final int VISIBLE = 10;

    private final Screen parent;
    private final List<Row> rows;
    /**
     * Index of the first visible row, kept within 0..max(0, size - 10).
     */
    private int scroll;
    /**
     * Kept so row toggles and the all/none button can refresh its total.
     */
    private Button sellButton;

    public SellAllScreen(Screen parent, List<Row> rows) {
        super(Component.translatable("torletra.screen.sell_all.title"));
        this.parent = parent;
        this.rows = rows;
    }

    private int left() {
        return (width - W) / 2;
    }

    private int top() {
        // Panel height is 30 header + 10 × 18 rows + 40 footer = 250, centred vertically.
        return (height - (30 + VISIBLE * ROW_H + 40)) / 2;
    }

    /** Payout of the ticked rows. */
    private long total() {
        long t = 0;
        for (Row r : rows) {
            if (r.on) t += r.pays;
        }
        return t;
    }

    @Override
    protected void init() {
        // The footer button row sits 8 px below the last row slot.
        int y = top() + 30 + VISIBLE * ROW_H + 8;
        sellButton = addRenderableWidget(Button.builder(sellLabel(), b -> sell())
                .bounds(left(), y, 140, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("torletra.screen.sell_all.none"), b -> {
            //Untick everything if anything is ticked, otherwise tick everything
            boolean any = rows.stream().anyMatch(r -> r.on);
            // If anything is ticked, everything is unticked, otherwise everything is ticked; the
            // label then names the opposite action.
            for (Row r : rows) r.on = !any;
            b.setMessage(Component.translatable(
                    any ? "torletra.screen.sell_all.all" : "torletra.screen.sell_all.none"));
            sellButton.setMessage(sellLabel());
        }).bounds(left() + W - 116, y, 56, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
                b -> onClose()).bounds(left() + W - 56, y, 56, 20).build());
    }

    private Component sellLabel() {
        return Component.translatable("torletra.screen.sell_all.sell", ScreenStyle.formatMoney(total()));
    }

    private void sell() {
        for (Row r : rows) {
            // With nothing ticked no packet is sent, yet the screen still returns to the parent.
            if (r.on) PacketDistributor.sendToServer(new SellPayload(r.item, r.count, r.variant));
        }
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.renderBackground(g, mouseX, mouseY, partial); //menu blur
        int x = left(), y = top();
        // The backdrop extends 6 px beyond the panel on every side.
        g.fill(x - 6, y - 6, x + W + 6, y + 30 + VISIBLE * ROW_H + 34, 0xE0101018);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        int x = left(), y = top();
        g.drawString(font, title, x, y, ScreenStyle.TITLE, false);
        List<FormattedCharSequence> hint = font.split(
                Component.translatable("torletra.screen.sell_all.hint"), W);
        // At most two wrapped hint lines are drawn; the rest is dropped to keep the header at 30
        // px.
        for (int i = 0; i < Math.min(2, hint.size()); i++) {
            g.drawString(font, hint.get(i), x, y + 10 + i * 9, ScreenStyle.MUTED, false);
        }
        if (rows.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("torletra.screen.shop.nothing_sellable"),
                    x + W / 2, y + 30 + VISIBLE * ROW_H / 2, ScreenStyle.MUTED);
        }
        for (int i = 0; i < VISIBLE && scroll + i < rows.size(); i++) {
            Row r = rows.get(scroll + i);
            int ry = y + 30 + i * ROW_H;
            boolean over = mouseX >= x && mouseX < x + W && mouseY >= ry && mouseY < ry + ROW_H;
            if (over) g.fill(x, ry, x + W, ry + ROW_H, 0x30FFFFFF);
            g.drawString(font, r.on ? "☑" : "☐", x + 2, ry + 5,
                    r.on ? 0xFF55FF55 : 0xFF888888, false);
            g.renderItem(r.display, x + 14, ry + 1);
            String name = r.count + " × " + r.display.getHoverName().getString();
            //Clamped to the row so a long name never prints over the price
            int maxName = W - 104;
            if (font.width(name) > maxName) {
                name = font.plainSubstrByWidth(name, maxName - 6) + "…";
            }
            g.drawString(font, name, x + 34, ry + 5, r.on ? 0xFFFFFFFF : 0xFF888888, false);
            String pay = ScreenStyle.formatMoney(r.pays);
            g.drawString(font, pay, x + W - 2 - font.width(pay), ry + 5,
                    r.on ? ScreenStyle.SELL_PRICE : 0xFF888888, false);
        }
        if (rows.size() > VISIBLE) {
            // Visible range label, 1-based: scroll 5 with 23 rows gives "6-15 / 23".
            String more = (scroll + 1) + "-" + Math.min(rows.size(), scroll + VISIBLE) + " / " + rows.size();
            g.drawString(font, more, x + W - font.width(more), y, ScreenStyle.MUTED, false);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int x = left(), y = top() + 30;
        if (mx >= x && mx < x + W && my >= y && my < y + VISIBLE * ROW_H) {
            // Row from the pixel offset: 40 px below the row top is row 2, plus scroll. Clicks
            // below the last row fall through to the buttons.
            int i = scroll + (int) ((my - y) / ROW_H);
            if (i < rows.size()) {
                rows.get(i).on = !rows.get(i).on;
                sellButton.setMessage(sellLabel()); //live total under every tick
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // One row per wheel notch, direction from the sign of dy. With 10 or fewer rows scroll
        // stays 0.
        scroll = Math.max(0, Math.min(Math.max(0, rows.size() - VISIBLE), scroll - (int) Math.signum(dy)));
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the opening screen instead of closing every screen.
        if (minecraft != null) minecraft.setScreen(parent); //back to the screen that opened this one
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
