/*
 * Shows a client-side stock market window built from the latest server snapshot, and turns clicks
 * into bank action packets sent back to the server. The snapshot, the selected stock key and its
 * arrival time are static, so they outlive any one screen instance. receive stores each new
 * payload and either opens the screen or refreshes the open one's buttons. Each frame, drawMarket
 * paints the panel and records row positions that hoverTooltip and the row hit test in clickedSafe
 * rely on. tick asks the server for a fresh snapshot every 100 ticks, which keeps the data and the
 * countdown current while the screen stays open.
 */
package net.torletra.client.screen;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.market.StockProfiles;
import net.torletra.network.payload.BankActionPayload;
import net.torletra.network.payload.StocksPayload;
import net.torletra.util.Money;

/**
 * Market-terminal layout: movers on the left, the history line chart
 * (low/high, day-change) + a quick trade ticket on the right.
 */
public class StocksScreen extends SafeScreen {
    /**
     * Panel width and height, movers column width, row height and inner padding; the list hit test
     * and the right-column x position are all derived from these.
     */
    private static final int W = 420, H = 250, LIST_W = 178, ROW = 13, PAD = 8;

    /**
     * Static so the last snapshot and selection survive closing and reopening; every screen
     * instance reads these same fields.
     */
    private static StocksPayload data;
    private static String selected = "emerald";
    /**
     * Client clock at the moment the snapshot arrived; the countdown subtracts time elapsed since
     * then from the server's nextMoveMs.
     */
    private static long receivedAt;

    private int left, top;
    private EditBox amount;
    private Button buyButton, sellButton, sellAllButton, marginButton, notifyButton, repayButton;
    /**
     * Tick counter for the periodic refresh request; it is reset to zero each time a request is
     * sent.
     */
    private int refresh;

    public StocksScreen() { super(Component.translatable("torletra.screen.stocks.title")); }

    /**
     * Always replaces the stored snapshot first, so any later draw uses the new data whichever
     * branch runs.
     */
    public static void receive(StocksPayload payload) {
        data = payload;
        receivedAt = Util.getMillis();
        Minecraft mc = Minecraft.getInstance();
        // Bit value 8 in flags asks the client to open the terminal; bit 0 is margin and bits 1 to
        // 2 are the notify mode (see margin and notifyMode).
        boolean shouldOpen = (payload.flags() & 8) != 0;
        if (shouldOpen && !(mc.screen instanceof StocksScreen)) {
            mc.setScreen(new StocksScreen());
        } else if (mc.screen instanceof StocksScreen s) {
            // An already-open screen is not rebuilt, only its button labels and enabled states are
            // refreshed.
            s.updateButtons();
        }
    }

    @Override
    protected void init() {
        fit(W, H);
        // Centres the fixed 420x250 panel in the window; the widgets and every drawn element are
        // offset from left and top.
        left = (width - W) / 2;
        top = (height - H) / 2;

        // Right column starts after the list plus two paddings: left + 178 + 16.
        int rx = left + LIST_W + PAD * 2;
        int ry = top + 168;
        amount = new EditBox(font, rx, ry, 50, 16, Component.translatable("torletra.screen.stocks.shares"));
        amount.setValue("1");
        // Accepts only an empty box or up to nine digits, so the text always parses into a long
        // unless it is empty.
        amount.setFilter(s -> s.isEmpty() || (s.chars().allMatch(Character::isDigit) && s.length() <= 9));
        addRenderableWidget(amount);

        buyButton = addRenderableWidget(Button.builder(Component.translatable("torletra.screen.stocks.buy"),
                b -> trade(BankActionPayload.Action.STOCK_BUY, shares())).bounds(rx + 54, ry - 2, 44, 20).build());
        sellButton = addRenderableWidget(Button.builder(Component.translatable("torletra.screen.stocks.sell"),
                b -> trade(BankActionPayload.Action.STOCK_SELL, shares())).bounds(rx + 100, ry - 2, 44, 20).build());
        // Sell-all sends a share count of 0 instead of a number from the box.
        sellAllButton = addRenderableWidget(Button.builder(Component.translatable("torletra.screen.stocks.sell_all"),
                b -> trade(BankActionPayload.Action.STOCK_SELL, 0)).bounds(rx + 146, ry - 2, 56, 20).build());

        int by = top + H - PAD - 18;
        // The label is empty here and filled in by updateButtons; the click sends 0 when margin is
        // currently on and 1 when it is off, requesting the opposite state.
        marginButton = addRenderableWidget(Button.builder(Component.empty(),
                b -> PacketDistributor.sendToServer(new BankActionPayload(BankActionPayload.Action.STOCK_MARGIN,
                        "", margin() ? 0 : 1))).bounds(rx, by, 70, 20)
                .tooltip(Tooltip.create(Component.translatable("torletra.screen.stocks.margin.tooltip"))).build());
        repayButton = addRenderableWidget(Button.builder(Component.translatable("torletra.screen.stocks.repay"),
                b -> PacketDistributor.sendToServer(new BankActionPayload(BankActionPayload.Action.STOCK_REPAY, "", 0))).bounds(rx + 72, by, 56, 20).build());
        // Sends the current notify mode plus one, so modes 0 to 3 go out as 1 to 4.
        notifyButton = addRenderableWidget(Button.builder(Component.empty(),
                b -> PacketDistributor.sendToServer(new BankActionPayload(BankActionPayload.Action.STOCK_NOTIFY, "", notifyMode() + 1)))
                .bounds(rx + 130, by, 72, 20)
                .tooltip(Tooltip.create(Component.translatable("torletra.screen.stocks.notify.tooltip"))).build());
        updateButtons();
    }

    /**
     * Bit 0 of flags; false while no snapshot has arrived.
     */
    private boolean margin() { return data != null && (data.flags() & 1) != 0; }
    /**
     * Two-bit field from bits 1 and 2, giving 0 to 3; for example flags 0b1101 yields 2.
     */
    private int notifyMode() { return data == null ? 0 : (data.flags() >> 1) & 0b11; }

    private void updateButtons() {
        // receive can call this on a screen whose widgets do not exist yet; returning early avoids
        // dereferencing null buttons.
        if (marginButton == null) return;
        marginButton.setMessage(Component.translatable(margin() ? "torletra.screen.stocks.margin_on"
                : "torletra.screen.stocks.margin_off").withStyle(margin() ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        notifyButton.setMessage(Component.translatable("torletra.screen.stocks.notify." + notifyMode()));
        repayButton.active = data != null && data.debt() > 0;
        StocksPayload.Owned o = owned(selected);
        // Selling needs a holding of at least one share of the selected stock; buying needs a line
        // in state 0, which the list draws as the normal, non-bankrupt case.
        sellButton.active = sellAllButton.active = o != null && o.shares() > 0;
        StocksPayload.Line l = line(selected);
        buyButton.active = l != null && l.state() == 0;
    }

    /**
     * Empty text throws and gives 1, and "0" is raised to 1, so Buy and Sell always request at
     * least one share.
     */
    private long shares() { try { return Math.max(1, Long.parseLong(amount.getValue())); } catch (NumberFormatException e) { return 1; } }
    private void trade(BankActionPayload.Action action, long shares) {
        PacketDistributor.sendToServer(new BankActionPayload(action, selected, shares));
    }

    @Override public void tick() {
        super.tick();
        // At the game's 20 ticks per second this requests a new snapshot about every 5 seconds.
        if (++refresh >= 100) { refresh = 0;
            PacketDistributor.sendToServer(new BankActionPayload(BankActionPayload.Action.STOCKS, "", 0)); }
    }

    /**
     * Linear search by key; null when there is no snapshot or no matching stock, and callers check
     * for that.
     */
    private static StocksPayload.Line line(String key) {
        if (data == null) return null;
        for (StocksPayload.Line l : data.stocks()) if (l.key().equals(key)) return l;
        return null;
    }
    private static StocksPayload.Owned owned(String key) {
        if (data == null) return null;
        for (StocksPayload.Owned o : data.owned()) if (o.key().equals(key)) return o;
        return null;
    }
    private static Component name(String key) { return Component.translatable("torletra.stock." + key); }
    /**
     * Takes a fraction and prints it as a signed percent with two decimals: 0.0123 gives "+1.23%",
     * -0.05 gives "-5.00%", and zero gets a plus sign.
     */
    private static String pct(double v) { return String.format(Locale.ROOT, "%s%.2f%%", v >= 0 ? "+" : "", v * 100); }

    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The whole market is drawn as background, beneath the widgets added in init.
        renderTransparentBackground(g); drawMarket(g, mouseX, mouseY);
    }

    /** Top y of each mover row by stock key, gathered during render for the hover tooltip. */
    private final Map<String, Integer> rows = new HashMap<>();

    @Override
    protected void renderSafe(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The tooltip is drawn after the parent's rendering, using the row positions the latest
        // drawMarket pass stored.
        super.renderSafe(g, mouseX, mouseY, partial);
        hoverTooltip(g, mouseX, mouseY);
    }

    private void drawMarket(GuiGraphics g, int mouseX, int mouseY) {
        ScreenStyle.drawPanel(g, left, top, W, H, 0xFFE0A93B);
        g.drawString(font, title, left + PAD, top + 7, 0xFFF2E3B8, false);
        if (data == null) {
            g.drawCenteredString(font, Component.translatable("torletra.screen.stocks.loading"),
                    left + W / 2, top + 125, 0xFFA4ACBA);
            return;
        }

        long value = 0, cost = 0;
        for (StocksPayload.Owned o : data.owned()) {
            StocksPayload.Line l = line(o.key());
            // Only state 0 lines add market value, while cost counts every holding, so a bankrupt
            // holding shows as a full loss in the total.
            if (l != null && l.state() == 0) value += Money.times(l.price(), o.shares());
            cost += o.cost();
        }
        Component sum = Component.translatable("torletra.screen.stocks.portfolio",
                Money.format(value), (value - cost >= 0 ? "+" : "−") + Money.format(Math.abs(value - cost)));
        g.drawString(font, sum, left + W - PAD - font.width(sum), top + 7,
                value >= cost ? 0xFF7EE08A : 0xFFE07A7A, false);

        // Movers list.
        int y = top + 22;
        // Cleared every frame so hover never finds a key from a stock list that has since changed.
        rows.clear();
        for (StocksPayload.Line l : data.stocks()) {
            boolean sel = l.key().equals(selected);
            boolean over = mouseX >= left + PAD && mouseX < left + PAD + LIST_W
                    && mouseY >= y && mouseY < y + ROW;
            // Each background stops one pixel short of ROW, leaving a gap line; selection takes
            // priority over hover for the shade.
            g.fill(left + PAD, y, left + PAD + LIST_W, y + ROW - 1,
                    sel ? 0xFF3C4352 : (over ? 0xFF30353F : 0xFF262A33));
            // A two-pixel gold stripe marks any stock that has an entry in owned, even one with
            // zero shares.
            if (owned(l.key()) != null)
                g.fill(left + PAD, y, left + PAD + 2, y + ROW - 1, 0xFFE0A93B);

            // Day change as a fraction of the open price: price 105 over open 100 gives 0.05. An
            // open of 0 or less gives 0 to avoid dividing by zero.
            double ch = l.open() > 0 ? (double) l.price() / l.open() - 1 : 0;
            String nm = name(l.key()).getString();
            // Names wider than 82 pixels are cut to 78 plus an ellipsis, so they stay clear of the
            // price column.
            if (font.width(nm) > 82) nm = font.plainSubstrByWidth(nm, 78) + "…";
            g.drawString(font, nm, left + PAD + 4, y + 2, l.state() == 0 ? 0xFFE4E7EE : 0xFF808080, false);
            if (l.state() == 0) {
                String pr = Money.compact(l.price());
                g.drawString(font, pr, left + PAD + 122 - font.width(pr), y + 2, 0xFFE4E7EE, false);
                g.pose().pushPose();
                g.pose().scale(0.75F, 0.75F, 1F);
                String c = pct(ch);
                // Under the 0.75 scale, positions are divided by 0.75 so they land at the intended
                // screen pixel: 150 becomes 200, drawn back at 150. Width is subtracted in scaled
                // units, so the text ends at that x.
                g.drawString(font, c, (int) ((left + PAD + 150) / 0.75F) - font.width(c), (int) ((y + 3) / 0.75F),
                        ch >= 0 ? 0xFF6EE07A : 0xFFFF6E6E, false);
                g.pose().popPose();
                spark(g, l.history(), left + PAD + 152, y + 1, 24, 10, ch >= 0 ? 0xFF6EE07A : 0xFFFF6E6E);
            } else {
                g.drawString(font, Component.translatable("torletra.screen.stocks.bankrupt"),
                        left + PAD + 90, y + 2, 0xFFFF5555, false);
            }
            rows.put(l.key(), y);
            y += ROW;
        }

        // Right panel: chart + ticket.
        StocksPayload.Line l = line(selected);
        int rx = left + LIST_W + PAD * 2;
        // Right column width: 420 - 178 - 24 = 218 pixels.
        int rw = W - LIST_W - PAD * 3;
        if (l != null) {
            g.drawString(font, name(l.key()), rx, top + 22, 0xFFF2E3B8, false);
            // Modeled-on tag, drawn small under the name.
            StockProfiles.Profile prof = StockProfiles.get(l.key());
            if (prof != null) {
                g.pose().pushPose();
                g.pose().scale(0.75F, 0.75F, 1F);
                String mod = Component.translatable("torletra.screen.stocks.modeled",
                        Component.translatable("torletra.stock.model." + prof.modeledOn())).getString();
                // Clamp to the room left of the price column, in scaled pixels.
                int room = (int) ((rw - 62) / 0.75F);
                if (font.width(mod) > room) mod = font.plainSubstrByWidth(mod, room - 6) + "…";
                g.drawString(font, mod, (int) (rx / 0.75F), (int) ((top + 33) / 0.75F), 0xFFA4ACBA, false);
                g.pose().popPose();
            }
            double ch = l.open() > 0 ? (double) l.price() / l.open() - 1 : 0;
            String price = Money.format(l.price());
            g.drawString(font, price, rx + rw - font.width(price), top + 22, 0xFFE4E7EE, false);
            String today = Component.translatable("torletra.screen.stocks.today", pct(ch)).getString();
            g.drawString(font, today, rx + rw - font.width(today), top + 32,
                    ch >= 0 ? 0xFF6EE07A : 0xFFFF6E6E, false);
            chart(g, l.history(), rx, top + 44, rw, 80);

            StocksPayload.Owned o = owned(l.key());
            int hy = top + 130;
            if (o != null && o.shares() > 0) {
                long val = Money.times(l.price(), o.shares());
                long pl = val - o.cost();
                g.drawString(font, Component.translatable("torletra.screen.stocks.you_hold", o.shares(), Money.format(val)), rx, hy, 0xFFE4E7EE, false);
                g.drawString(font, Component.translatable("torletra.screen.stocks.gain",
                        (pl >= 0 ? "+" : "−") + Money.format(Math.abs(pl)),
                        o.cost() > 0 ? pct((double) pl / o.cost()) : "0%"), rx, hy + 11, pl >= 0 ? 0xFF6EE07A : 0xFFFF6E6E, false);
            } else {
                g.drawString(font, Component.translatable("torletra.screen.stocks.none"), rx, hy, 0xFFA4ACBA, false);
            }
            long n = shares();
            // Order estimate rounds n times price times 1.005 up: 10 shares at 250 gives 2512.5,
            // shown as 2513. It turns red when it exceeds buying power.
            long orderCost = (long) Math.ceil(n * l.price() * 1.005);
            g.pose().pushPose();
            g.pose().scale(0.75F, 0.75F, 1F);
            g.drawString(font, Component.translatable("torletra.screen.stocks.order",
                    n, Money.format(orderCost), Money.format(data.buyingPower())), (int) (rx / 0.75F), (int) ((top + 190) / 0.75F),
                    orderCost <= data.buyingPower() ? 0xFFA4ACBA : 0xFFFF8080, false);
            if (data.debt() > 0)
                g.drawString(font, Component.translatable("torletra.screen.stocks.debt", Money.format(data.debt())),
                        (int) (rx / 0.75F), (int) ((top + 200) / 0.75F), 0xFFFF8080, false);
            // Counts down locally between snapshots and clamps at zero. With nextMoveMs 90000 and
            // 30000 ms elapsed, 60000 remains and shows as 1 minute 0 seconds.
            long next = Math.max(0, data.nextMoveMs() - (Util.getMillis() - receivedAt));
            g.drawString(font, Component.translatable("torletra.screen.stocks.next",
                    next / 60000, next / 1000 % 60), (int) (rx / 0.75F), (int) ((top + 210) / 0.75F), 0xFFA4ACBA, false);
            g.pose().popPose();
        }
    }

    /** Modeled-on blurb and risk figures for the hovered mover row. */
    private void hoverTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // Uses the row tops stored during drawMarket, so the hit area matches the drawn rows
        // exactly.
        for (Map.Entry<String, Integer> e : rows.entrySet()) {
            if (mouseX >= left + PAD && mouseX < left + PAD + LIST_W
                    && mouseY >= e.getValue() && mouseY < e.getValue() + ROW) {
                StocksPayload.Line h = line(e.getKey());
                StockProfiles.Profile p = StockProfiles.get(e.getKey());
                // A stock with no profile gets no tooltip.
                if (h != null && p != null) {
                    g.renderComponentTooltip(font, List.of(
                            name(h.key()),
                            Component.translatable("torletra.screen.stocks.modeled",
                                    Component.translatable("torletra.stock.model." + p.modeledOn()))
                                    .withStyle(ChatFormatting.GRAY),
                            Component.translatable("torletra.screen.stocks.risk",
                                    Math.round(p.sigma() * 100.0), Math.round(p.mu() * 100.0))
                                    .withStyle(ChatFormatting.DARK_GRAY)), mouseX, mouseY);
                }
            }
        }
    }

    /** Tiny unlabelled line for the movers list. */
    private void spark(GuiGraphics g, List<Float> h, int x, int y, int w, int hgt, int color) {
        // At least two points are needed to draw a line; a shorter history leaves the cell blank.
        if (h.size() < 2) return;
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (float f : h) { lo = Math.min(lo, f); hi = Math.max(hi, f); }
        // A flat history would give zero span; the 1e-4 floor prevents dividing by zero and places
        // the line at the bottom row.
        float span = Math.max(1e-4f, hi - lo);
        int prevY = -1;
        for (int i = 0; i < w; i++) {
            // Takes the nearest earlier sample per column using integer division. With 24 columns
            // and 48 points, column 23 maps to 23*47/23 = 47, the last sample.
            float v = h.get(Math.min(h.size() - 1, i * (h.size() - 1) / Math.max(1, w - 1)));
            // Screen y grows downward, so the low value sits on the bottom pixel row and the high
            // value on the top one.
            int py = y + hgt - 1 - Math.round((v - lo) / span * (hgt - 1));
            if (prevY < 0) prevY = py;
            // Fills from the previous column's y to this one, so steep moves draw as a connected
            // vertical stroke and not as separate dots.
            g.fill(x + i, Math.min(py, prevY), x + i + 1, Math.max(py, prevY) + 1, color);
            prevY = py;
        }
    }

    /** Interpolated line chart over the history, range labels top/bottom. */
    private void chart(GuiGraphics g, List<Float> h, int x, int y, int w, int hgt) {
        g.fill(x, y, x + w, y + hgt, 0xFF14171C);
        // Three grid lines at one quarter, one half and three quarters of the height.
        for (int i = 1; i < 4; i++) g.fill(x, y + hgt * i / 4, x + w, y + hgt * i / 4 + 1, 0xFF262B33);
        if (h.size() < 2) return;
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (float f : h) { lo = Math.min(lo, f); hi = Math.max(hi, f); }
        // Pads the range by 8 percent of its width, with at least 0.001, so the line never touches
        // the edges and a flat history still has a nonzero span.
        float pad = Math.max(0.001f, (hi - lo) * 0.08f);
        lo -= pad; hi += pad;
        float span = hi - lo;
        // The colour reflects only the last sample against the first, not the day change shown
        // above the chart.
        boolean up = h.get(h.size() - 1) >= h.get(0);
        int line = up ? 0xFF6EE07A : 0xFFFF6E6E;
        int fill = up ? 0x406EE07A : 0x40FF6E6E;

        int prevY = -1;
        for (int i = 0; i < w; i++) {
            // Fractional index into the history; the value is interpolated between sample a and
            // the next one, and a+1 is clamped at the end.
            float pos = (float) (i * (h.size() - 1)) / Math.max(1, w - 1);
            int a = (int) pos; float f = pos - a;
            float v = h.get(a) * (1 - f) + h.get(Math.min(h.size() - 1, a + 1)) * f;
            int py = y + hgt - 1 - Math.round((v - lo) / span * (hgt - 1));
            // A translucent fill from the line down to the chart's bottom shades the area beneath
            // the curve.
            g.fill(x + i, py, x + i + 1, y + hgt, fill);
            if (prevY < 0) prevY = py;
            g.fill(x + i, Math.min(py, prevY), x + i + 1, Math.max(py, prevY) + 1, line);
            prevY = py;
        }

        g.pose().pushPose();
        g.pose().scale(0.7F, 0.7F, 1F);
        // The labels show the padded bounds, not the raw extremes, multiplied by 100 and rounded
        // before Money.compact.
        String hiS = Money.compact(Math.round(hi * 100)), loS = Money.compact(Math.round(lo * 100));
        g.drawString(font, hiS, (int) ((x + 2) / 0.7F), (int) ((y + 2) / 0.7F), 0xFFA4ACBA, false);
        g.drawString(font, loS, (int) ((x + 2) / 0.7F), (int) ((y + hgt - 8) / 0.7F), 0xFFA4ACBA, false);
        g.drawString(font, Component.translatable("torletra.screen.stocks.span"),
                (int) ((x + w - 2) / 0.7F) - font.width(Component.translatable("torletra.screen.stocks.span")),
                (int) ((y + hgt - 8) / 0.7F), 0xFFA4ACBA, false);
        g.pose().popPose();
    }

    @Override protected boolean clickedSafe(double mx, double my, int button) {
        if (data != null && mx >= left + PAD && mx < left + PAD + LIST_W) {
            // Row index from the list's top at top + 22; a click at top + 48 gives 26 / 13 = 2,
            // the third stock.
            int i = (int) ((my - (top + 22)) / ROW);
            // The separate my check is needed because the int cast truncates toward zero: a click
            // above the list gives -0.5, which becomes row 0.
            if (my >= top + 22 && i >= 0 && i < data.stocks().size()) {
                selected = data.stocks().get(i).key();
                updateButtons();
                return true;
            }
        }
        return super.clickedSafe(mx, my, button);
    }

    /**
     * Returning false keeps the game running while the terminal is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * True once any snapshot has been received.
     */
    public static boolean ready() { return data != null; }
}
