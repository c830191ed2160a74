/*
 * Shows a player's stall as a 9 by 3 grid built from a server-sent StallViewPayload, and lets the
 * owner price, unlist, stock or collect, or lets anyone else buy from the selected slot. setView
 * files each entry into bySlot by its slot number and picks a selection. init then builds buttons
 * from that selection, and each button sends a StallActionPayload carrying the selected slot.
 * Server updates and grid clicks change the view or the selection and then call rebuildWidgets,
 * which runs init again. priceText carries the owner's typed price across those rebuilds.
 */
package net.torletra.client.screen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.client.ShopPrefs;
import net.torletra.network.payload.StallActionPayload;
import net.torletra.network.payload.StallViewPayload;
import net.torletra.util.Money;

import org.jetbrains.annotations.Nullable;

/**
 * A player's stall: a listed-item grid (with prices) for buyers, plus an
 * owner panel to set each slot's price, open the stocking menu, or collect
 * earnings. Actions are sent to the server.
 */
public class StallScreen extends SafeScreen {
    /**
     * The grid cells are 22 pixels square, so slot index = row * 9 + column, covering 0 to 26.
     */
    private static final int COLS = 9, ROWS = 3, CELL = 22;
    private static final int PANEL_W = 222, PANEL_H = 214;

    private StallViewPayload view;
    /**
     * A null element means an empty slot. setView drops entries whose slot falls outside 0 to 26.
     */
    private final StallViewPayload.Entry[] bySlot = new StallViewPayload.Entry[COLS * ROWS];
    /**
     * -1 means nothing is selected, and then sel() returns null.
     */
    private int selected = -1;
    private int left, top;
    private EditBox priceBox;
    /**
     * init creates a fresh EditBox on every rebuild, so the text is kept here in between.
     */
    private String priceText = "";

    public StallScreen(StallViewPayload view) {
        super(Component.translatable("torletra.stall.title", view.ownerName()));
        setView(view);
    }

    public BlockPos pos() { return view.pos(); }

    /** Live update from the server. */
    public void update(StallViewPayload p) {
        // Save the typed price before rebuilding, so a server update doesn't wipe an unsent edit.
        if (priceBox != null) priceText = priceBox.getValue();
        setView(p);
        rebuildWidgets();
    }

    private void setView(StallViewPayload p) {
        this.view = p;
        Arrays.fill(bySlot, null);
        for (StallViewPayload.Entry e : p.entries()) if (e.slot() >= 0 && e.slot() < bySlot.length) bySlot[e.slot()] = e;
        // If the selected slot has just been emptied, clear the selection so a new slot is picked
        // below.
        if (selected >= 0 && bySlot[selected] == null) selected = -1;
        if (selected < 0) {
            // Picks the first filled slot, but for non-owners only a listed one (price above 0).
            // If slot 0 is unlisted and slot 3 costs 5, the owner gets slot 0 and a buyer gets
            // slot 3.
            for (int i = 0; i < bySlot.length; i++) if (bySlot[i] != null && (view.owner() || bySlot[i].price() > 0)) { selected = i; break; }
        }
    }

    private StallViewPayload.@Nullable Entry sel() {
        return selected < 0 ? null : bySlot[selected];
    }

    @Override
    protected void init() {
        fit(PANEL_W, PANEL_H);
        ShopPrefs.tip("stall");
        left = (width - PANEL_W) / 2;
        top = (height - PANEL_H) / 2;

        int x = left + 12;
        // The controls sit under the grid: 30 for the title row, 66 for three rows of cells, and
        // 26 for the summary line, so y = top + 122.
        int y = top + 30 + ROWS * CELL + 26;
        StallViewPayload.Entry e = sel();

        if (view.owner()) {
            priceBox = new EditBox(this.font, x, y, 70, 18, Component.translatable("torletra.stall.price_hint"));
            priceBox.setMaxLength(16);
            // "12.5" and "" pass the filter, but "123456789" and "1.234" are refused as they are
            // typed.
            priceBox.setFilter(s -> s.matches("\\d{0,8}(\\.\\d{0,2})?")); // up to 8 digits, optional 2-digit fraction
            priceBox.setValue(priceText);
            priceBox.setHint(Component.translatable("torletra.stall.price_hint"));
            addRenderableWidget(priceBox);
            // An empty box is parsed as "0", so Set sends the same price as Unlist. Any negative
            // parse result is raised to 0.
            Button set = Button.builder(Component.translatable("torletra.stall.set_price"), b ->
                    send(StallActionPayload.Action.SET_PRICE, Math.max(0, Money.parse(priceBox.getValue().isEmpty() ? "0" : priceBox.getValue()))))
                    .bounds(x + 74, y - 1, 64, 20).build();
            // Set needs a selected slot. Unlist additionally needs the slot to be listed already.
            set.active = e != null;
            addRenderableWidget(set);
            Button unlist = Button.builder(Component.translatable("torletra.stall.unlist"),
                    b -> send(StallActionPayload.Action.SET_PRICE, 0)).bounds(x + 74 + 66, y - 1, 58, 20).build();
            unlist.active = e != null && e.price() > 0;
            addRenderableWidget(unlist);

            addRenderableWidget(Button.builder(Component.translatable("torletra.stall.stock"),
                    b -> send(StallActionPayload.Action.OPEN_STOCK, 0)).bounds(x, y + 24, 90, 20).build());
            Button collect = Button.builder(Component.translatable("torletra.stall.collect", Money.format(view.earnings())),
                    b -> send(StallActionPayload.Action.COLLECT, 0)).bounds(x + 94, y + 24, 104, 20).build();
            // Collect is enabled only when the payload reports earnings above 0.
            collect.active = view.earnings() > 0;
            addRenderableWidget(collect);
        } else {
            boolean can = e != null && e.price() > 0;
            Button one = Button.builder(Component.translatable("torletra.stall.buy_one",
                    can ? Money.format(e.price()) : "-"), b -> send(StallActionPayload.Action.BUY, 1))
                    .bounds(x, y + 12, 96, 20).build();
            // Buy-one is enabled only when the balance covers one unit at the listed price.
            one.active = can && view.balance() >= e.price();
            addRenderableWidget(one);
            // n is the item count in the selected slot. The label shows its total cost via
            // Money.times.
            int n = e == null ? 0 : e.stack().getCount();
            Button stack = Button.builder(Component.translatable("torletra.stall.buy_stack",
                    n, can ? Money.format(Money.times(e.price(), n)) : "-"), b -> send(StallActionPayload.Action.BUY, 64))
                    .bounds(x + 100, y + 12, 98, 20).build();
            // This button sends an amount of 64. It is enabled when the slot holds more than one
            // item and the balance covers at least two units.
            stack.active = can && n > 1 && view.balance() >= e.price() * 2;
            addRenderableWidget(stack);
        }

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> this.onClose())
                .bounds(left + PANEL_W / 2 - 40, top + PANEL_H - 26, 80, 20).build());
    }

    private void send(StallActionPayload.Action action, long amount) {
        // With no selection, the slot sent is 0 instead of -1. Every action button except Stock
        // and Collect is disabled in that case.
        PacketDistributor.sendToServer(new StallActionPayload(view.pos(), action, Math.max(0, selected), amount));
    }

    @Override
    protected boolean clickedSafe(double mx, double my, int button) {
        int slot = slotAt(mx, my);
        // Clicks on empty cells or outside the grid fall through to the default handling.
        if (slot >= 0 && bySlot[slot] != null) {
            selected = slot;
            // For the owner, clicking a slot loads its price into the box. An unlisted slot leaves
            // the box empty so the hint shows.
            if (view.owner() && priceBox != null) {
                long p = bySlot[slot].price();
                priceText = p > 0 ? Money.plain(p) : "";
                priceBox.setValue(priceText);
            }
            // Sync priceText from the box before rebuildWidgets replaces it with a new one.
            if (priceBox != null) priceText = priceBox.getValue();
            rebuildWidgets();
            return true;
        }
        return super.clickedSafe(mx, my, button);
    }

    private int slotAt(double mx, double my) {
        int gx = left + 12, gy = top + 30;
        // This check is needed because the int cast truncates toward zero: without it, -0.5 would
        // map to cell 0. Points in the 2-pixel gap between cells still count as the cell to their
        // left or above.
        if (mx < gx || my < gy) return -1;
        int c = (int) ((mx - gx) / CELL), r = (int) ((my - gy) / CELL);
        return (c < COLS && r < ROWS) ? r * COLS + c : -1;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // The panel is drawn as background so the widgets render on top of it.
        ScreenStyle.drawPanel(g, left, top, PANEL_W, PANEL_H, 0xFF4FB3A5);
    }

    @Override
    protected void renderSafe(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderSafe(g, mouseX, mouseY, partialTick);

        g.drawString(font, title, left + 12, top + 10, 0xFFF2E3B8, false);
        Component bal = Component.translatable("torletra.screen.balance", Money.format(view.balance()));
        g.drawString(font, bal, left + PANEL_W - 12 - font.width(bal), top + 10, 0xFF7EE08A, false);

        int gx = left + 12, gy = top + 30;
        int hovered = slotAt(mouseX, mouseY);
        for (int i = 0; i < COLS * ROWS; i++) {
            int cx = gx + (i % COLS) * CELL, cy = gy + (i / COLS) * CELL;
            StallViewPayload.Entry e = bySlot[i];
            // The selected cell is filled gold, and the inset fill below it leaves a 1-pixel gold
            // border.
            int bg = (i == selected) ? 0xFFE0A93B
                    : (i == hovered && e != null) ? 0xFF3C4352 : 0xFF262A33;
            g.fill(cx, cy, cx + CELL - 2, cy + CELL - 2, bg);
            if (i == selected) g.fill(cx + 1, cy + 1, cx + CELL - 3, cy + CELL - 3, 0xFF3C4352);
            if (e != null) {
                ScreenStyle.renderItem(g, e.stack(), cx + 2, cy + 2);
                ScreenStyle.renderDecorations(g, font, e.stack(), cx + 2, cy + 2);
                // Unlisted items get a translucent black overlay.
                if (e.price() <= 0) g.fill(cx, cy, cx + CELL - 2, cy + CELL - 2, 0x99000000); // unlisted = dimmed
            }
        }

        // selected-slot summary: name and price
        int y = gy + ROWS * CELL + 4;
        StallViewPayload.Entry e = sel();
        if (e == null) {
            // The "empty" text appears when the stall has no entries at all; otherwise the player
            // is prompted to pick a slot.
            g.drawString(font, Component.translatable(view.entries().isEmpty()
                    ? "torletra.stall.empty" : "torletra.stall.pick"), left + 12, y, 0xFFA4ACBA, false);
        } else {
            g.drawString(font, e.stack().getHoverName(), left + 12, y, 0xFFE4E7EE, false);
            Component price = e.price() > 0
                    ? Component.translatable("torletra.stall.each", Money.format(e.price()))
                    : Component.translatable("torletra.stall.not_listed");
            // Grey if unlisted, gold if the balance covers the price, red if it doesn't.
            g.drawString(font, price, left + PANEL_W - 12 - font.width(price), y,
                    e.price() <= 0 ? 0xFFA4ACBA : (view.balance() >= e.price() ? 0xFFF0C060 : 0xFFE07A7A), false);
        }

        if (view.owner()) {
            g.drawString(font, Component.translatable("torletra.stall.owner_help").withStyle(ChatFormatting.ITALIC),
                    left + 12, top + PANEL_H - 40, 0xFFA4ACBA, false);
        }

        if (hovered >= 0 && bySlot[hovered] != null) {
            StallViewPayload.Entry h = bySlot[hovered];
            // The tooltip lines are copied into a new list so the price line can be appended.
            List<Component> lines = new ArrayList<>(ScreenStyle.tooltip(minecraft, h.stack()));
            lines.add(h.price() > 0
                    ? Component.translatable("torletra.stall.each", Money.format(h.price())).withStyle(ChatFormatting.GOLD)
                    : Component.translatable("torletra.stall.not_listed").withStyle(ChatFormatting.DARK_GRAY));
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the stall is open.
        return false;
    }
}
