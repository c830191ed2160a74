/*
 * Shows a server-composed list of market rows for one tab, builds that tab's inputs and buttons,
 * and sends each choice to the server as a MarketActionPayload. The screen never changes its data
 * itself: the server answers with a new payload, and update swaps it in, clamps the scroll and
 * rebuilds every widget. Because init recreates the edit boxes on each rebuild, typed text is
 * copied into the static TEXT table by remember before any rebuild, screen switch or send, and
 * init reads it back. The selection is held as a row id, not a list index, so it is matched again
 * against each fresh list.
 */
package net.torletra.client.screen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.client.ShopPrefs;
import net.torletra.network.payload.MarketActionPayload;
import net.torletra.network.payload.MarketPayload;
import net.torletra.util.Money;

import org.jetbrains.annotations.Nullable;

/**
 * The Market screen. The server composes rows for the open tab
 * ({@link net.torletra.network.payload.MarketPayload}); this screen
 * only lays them out and sends the player's choices back.
 */
public class MarketScreen extends SafeScreen {
    /**
     * Panel size in GUI pixels; init centres the panel, and every control and list position is an
     * offset from its left/top corner.
     */
    private static final int PANEL_W = 340;
    private static final int PANEL_H = 270;
    private static final int PAD = 12;
    /**
     * Vertical step per list row. With six rows the list covers top+42 to top+174, so the controls
     * at top+180 sit just below it.
     */
    private static final int ROW_H = 22;
    private static final int LIST_Y = 42;

    /**
     * The index doubles as the tab number: tab button i sends OPEN with i, and the empty-list text
     * looks up TAB_KEYS[info.tab()], so the order must match the payload's tab numbers. TEXT has
     * one row per entry here.
     */
    private static final String[] TAB_KEYS = {"orders", "auctions", "land", "loan", "leaders", "challenges"};
    /**
     * The index is the board number: it is sent as the board argument of OPEN and compared with
     * info.board() to grey out the open board.
     */
    private static final String[] BOARDS = {"richest", "quests", "streaks"};

    /**
     * Screen that onClose returns to; null leaves no screen open when this one closes.
     */
    private final @Nullable Screen parent;
    /**
     * Replaced whole by update; everything drawn and every button state comes from it.
     */
    private MarketPayload info;
    private int left;
    private int top;
    /**
     * Index of the first visible row, kept between 0 and the row count minus the visible rows.
     */
    private int scroll;
    /**
     * Id of the chosen row, -1 for none; selected() treats any negative id as no selection.
     */
    private long selectedId = -1;

    /** The inputs are rebuilt on every re-layout, so their values live in TEXT. */
    private EditBox box1;
    /**
     * Left null on tabs that don't use them; remember, parseMoney and parseInt all skip a null
     * box.
     */
    private EditBox box2;
    private EditBox box3;
    /** [tab][slot] - text the player typed on each tab, survives re-layouts. */
    private static final String[][] TEXT = new String[6][3];

    public MarketScreen(@Nullable Screen parent, MarketPayload info) {
        super(Component.translatable("torletra.screen.market.title"));
        this.parent = parent;
        this.info = info;
    }

    /** A freshly composed tab arrives: keep the player's typed text, and on a tab
     *  change reset the scroll and drop the selection. */
    public void update(MarketPayload p) {
        // Must run before info is replaced, because remember picks the TEXT row by the current
        // tab, so the text is saved under the tab it was typed on.
        remember();
        boolean tabChanged = p.tab() != info.tab();
        info = p;
        if (tabChanged) {
            scroll = 0;
            selectedId = -1;
        }
        // Clamps the scroll to the new list, e.g. 10 rows with 6 shown and scroll 7 gives min(7,
        // 4) = 4; a list of 3 rows gives max(0, -3) = 0.
        scroll = Math.min(scroll, Math.max(0, info.rows().size() - rows()));
        // Re-runs init, which recreates the boxes from TEXT and recomputes each button's active
        // state from the new rows.
        rebuildWidgets();
    }

    private void remember() {
        // A null box leaves the earlier text in its slot untouched.
        String[] t = TEXT[info.tab()];
        if (box1 != null) t[0] = box1.getValue();
        if (box2 != null) t[1] = box2.getValue();
        if (box3 != null) t[2] = box3.getValue();
    }

    private int rows() {
        // The land tab shows one row fewer, so the list ends at top+152 and leaves room for the
        // line about the current plot drawn at top+160.
        return info.tab() == MarketPayload.LAND ? 5 : 6;
    }

    private @Nullable MarketPayload.Row selected() {
        // Linear search by id; it returns null when nothing is selected or the selected row is
        // missing from the newest list, which turns the row buttons off.
        for (MarketPayload.Row r : info.rows()) if (r.id() == selectedId && selectedId >= 0) return r;
        return null;
    }

    @Override
    protected void init() {
        fit(PANEL_W, PANEL_H);
        ShopPrefs.tip("market");
        // Centres the panel in the window; these corners are also used by rowAt and renderSafe.
        left = (width - PANEL_W) / 2;
        top = (height - PANEL_H) / 2;
        // Cleared first so a tab that builds no box leaves null rather than a box from the
        // previous layout.
        box1 = box2 = box3 = null;
        int x = left + PAD;
        int inner = PANEL_W - PAD * 2;

        // ---- Tabs ------------------------------------------------------
        int gap = 3;
        // Splits the inner width evenly: inner is 340 - 24 = 316, minus 5 gaps of 3 leaves 301,
        // and 301 / 6 = 50 pixels per tab.
        int tw = (inner - gap * (TAB_KEYS.length - 1)) / TAB_KEYS.length;
        for (int i = 0; i < TAB_KEYS.length; i++) {
            final int tab = i;
            // The click only asks the server for that tab, keeping the current board; the screen
            // switches when the answer arrives through update.
            Button b = Button.builder(Component.translatable("torletra.screen.market.tab." + TAB_KEYS[i]),
                            btn -> send(MarketActionPayload.Action.OPEN, tab, info.board(), 0))
                    .bounds(x + i * (tw + gap), top + 22, tw, 16).build();
            b.active = info.tab() != i; // the open tab greys out
            addRenderableWidget(b);
        }

        // ---- The tab's controls, below the list ------------------------
        String[] t = TEXT[info.tab()];
        // Read once per layout and captured by the button lambdas; every selection change rebuilds
        // the widgets, so the captured row matches the current one.
        MarketPayload.Row sel = selected();
        // The two control rows sit at top+180 and top+202, below the six-row list.
        int c1 = top + 180;
        int c2 = c1 + 22;

        switch (info.tab()) {
            case MarketPayload.ORDERS -> { // Orders: post a wanted note, or fill the selected one from the
                // cursor stack
                box1 = intBox(x + 20, c1, 40, t[0], "torletra.screen.market.qty");
                box2 = moneyBox(x + 64, c1, 70, t[1], "torletra.screen.market.each");
                // Sends quantity as the first number and the price per item as the second; the id
                // is unused.
                addRenderableWidget(Button.builder(Component.translatable("torletra.screen.market.order_held"),
                                b -> send(MarketActionPayload.Action.ORDER_PLACE, 0, parseInt(box1), parseMoney(box2)))
                        .bounds(x + 138, c1, inner - 138, 18)
                        .tooltip(Tooltip.create(Component.translatable("torletra.screen.market.order_held.tooltip")))
                        .build());
                // The label shows the selected row's suggested value, or 0 with nothing selected.
                Button fill = Button.builder(Component.translatable("torletra.screen.market.fill",
                                sel == null ? 0 : sel.suggest()),
                        b -> send(MarketActionPayload.Action.ORDER_FILL, selectedId, 0, 0))
                        .bounds(x, c2, inner / 2 - 2, 18)
                        .tooltip(Tooltip.create(Component.translatable("torletra.screen.market.fill.tooltip")))
                        .build();
                // The server's ACTION flag on the row decides whether the player may act on it;
                // without a selection the button stays off.
                fill.active = sel != null && (sel.flags() & MarketPayload.ACTION) != 0;
                addRenderableWidget(fill);
                cancelButton(sel, MarketActionPayload.Action.ORDER_CANCEL, x + inner / 2 + 2, c2, inner / 2 - 2);
            }
            case MarketPayload.AUCTIONS -> { // Auctions: start one from the stack, or bid on the selected one
                // AUCTION_START sends the start price as the first number and the hours as the
                // second.
                box1 = moneyBox(x + 20, c1, 70, t[0], "torletra.screen.market.start_price");
                box2 = intBox(x + 94, c1, 40, t[1], "torletra.screen.market.hours");
                addRenderableWidget(Button.builder(Component.translatable("torletra.screen.market.auction_held"),
                                b -> send(MarketActionPayload.Action.AUCTION_START, 0, parseMoney(box1), parseInt(box2)))
                        .bounds(x + 138, c1, inner - 138, 18).build());
                // Pre-fills the bid box with the row's suggested amount only when an actionable
                // row is selected and the player has typed nothing; clickedSafe empties this slot
                // on choosing another row, so each new lot gets its own suggestion.
                box3 = moneyBox(x, c2, 90,
                        sel != null && (sel.flags() & MarketPayload.ACTION) != 0 && (t[2] == null || t[2].isEmpty())
                                ? Money.plain(sel.suggest()) : t[2],
                        "torletra.screen.market.bid_amount");
                Button bid = Button.builder(Component.translatable("torletra.screen.market.bid"),
                                b -> send(MarketActionPayload.Action.AUCTION_BID, selectedId, parseMoney(box3), 0))
                        .bounds(x + 94, c2, 110, 18).build();
                bid.active = sel != null && (sel.flags() & MarketPayload.ACTION) != 0;
                addRenderableWidget(bid);
                cancelButton(sel, MarketActionPayload.Action.AUCTION_CANCEL, x + 208, c2, inner - 208);
            }
            case MarketPayload.LAND -> { // Land: buy/take the selected plot; sell or lease the one you're in
                // Land controls sit higher, at top+172 and top+194, because the five-row list ends
                // at top+152.
                int cy1 = top + 172;
                int cy2 = top + 194;
                // What may be done here depends on the plot the player stands on: HERE_MINE offers
                // sell and rent, HERE_MINE_LISTED offers unlist, and any other state neither.
                if (info.hereState() == MarketPayload.HERE_MINE) { // standing on your lot: put it on the market
                    box1 = moneyBox(x, cy1, 80, t[0], "torletra.screen.market.price");
                    box2 = intBox(x + 84, cy1, 44, t[1], "torletra.screen.market.days");
                    // Selling sends 0 as the second number; the rent button below sends at least 1
                    // day, so an empty or zero days box still sends 1.
                    addRenderableWidget(Button.builder(Component.translatable("torletra.screen.market.land_sell"),
                                    b -> send(MarketActionPayload.Action.LAND_LIST, 0, parseMoney(box1), 0))
                            .bounds(x + 132, cy1, (inner - 132) / 2 - 2, 18)
                            .tooltip(Tooltip.create(Component.translatable("torletra.screen.market.land_sell.tooltip")))
                            .build());
                    addRenderableWidget(Button.builder(Component.translatable("torletra.screen.market.land_rent"),
                                    b -> send(MarketActionPayload.Action.LAND_LIST, 0, parseMoney(box1),
                                            Math.max(1, parseInt(box2))))
                            .bounds(x + 132 + (inner - 132) / 2 + 2, cy1, (inner - 132) / 2 - 2, 18)
                            .tooltip(Tooltip.create(Component.translatable("torletra.screen.market.land_rent.tooltip")))
                            .build());
                } else if (info.hereState() == MarketPayload.HERE_MINE_LISTED) { // yours and already for sale
                    // Unlists the plot the player stands on by hereId, not the row chosen in the
                    // list.
                    addRenderableWidget(Button.builder(Component.translatable("torletra.screen.market.land_unlist"),
                                    b -> send(MarketActionPayload.Action.LAND_UNLIST, info.hereId(), 0, 0))
                            .bounds(x, cy1, inner, 18).build());
                }
                // The LEASE flag on the selected row picks the button text; the purchase is only
                // sent after the player accepts the confirmation naming the plot and its price.
                Button buy = Button.builder(Component.translatable(
                                sel != null && (sel.flags() & MarketPayload.LEASE) != 0
                                        ? "torletra.screen.market.land_take_lease"
                                        : "torletra.screen.market.land_buy"),
                        b -> confirm(
                                Component.translatable("torletra.screen.market.land_confirm",
                                        sel == null ? "" : sel.title(),
                                        sel == null ? "" : Money.format(sel.suggest())),
                                () -> send(MarketActionPayload.Action.LAND_BUY, selectedId, 0, 0)))
                        .bounds(x, cy2, inner / 2 - 2, 18).build();
                buy.active = sel != null && (sel.flags() & MarketPayload.ACTION) != 0;
                addRenderableWidget(buy);
                // Here the cancel button withdraws the selected listing with LAND_UNLIST, unlike
                // the unlist button above, which acts on the plot underfoot.
                cancelButton(sel, MarketActionPayload.Action.LAND_UNLIST, x + inner / 2 + 2, cy2, inner / 2 - 2);
            }
            case MarketPayload.LOAN -> { // Loan: one box, borrow or repay
                // An empty slot falls back to the server's suggested amount, so the box never
                // opens blank on this tab.
                box1 = moneyBox(x, c1, 110, t[0] != null && !t[0].isEmpty()
                                ? t[0] : Money.plain(info.suggest()),
                        "torletra.screen.bank.amount");
                addRenderableWidget(Button.builder(Component.translatable("torletra.screen.market.borrow"),
                                b -> {
                                    // The amount is read once at click time, so the value sent
                                    // after confirming is the one shown in the message.
                                    long amt = parseMoney(box1);
                                    confirm(Component.translatable("torletra.screen.market.borrow_confirm",
                                                    Money.format(amt)),
                                            () -> send(MarketActionPayload.Action.LOAN_TAKE, 0, amt, 0));
                                })
                        .bounds(x + 114, c1, (inner - 114) / 2 - 2, 18).build());
                // Repaying goes straight to the server without a confirmation step.
                addRenderableWidget(Button.builder(Component.translatable("torletra.screen.market.repay"),
                                b -> send(MarketActionPayload.Action.LOAN_REPAY, 0, parseMoney(box1), 0))
                        .bounds(x + 114 + (inner - 114) / 2 + 2, c1, (inner - 114) / 2 - 2, 18).build());
            }
            case MarketPayload.LEADERS -> { // Leaders: which board to look at
                // Three equal buttons with 3-pixel gaps: (316 - 6) / 3 = 103 pixels each.
                int bw = (inner - 6) / 3;
                for (int i = 0; i < BOARDS.length; i++) {
                    final int board = i;
                    Button b = Button.builder(Component.translatable(
                                    "torletra.screen.market.board." + BOARDS[i]),
                            btn -> send(MarketActionPayload.Action.OPEN, 4, board, 0))
                            .bounds(x + i * (bw + 3), c1, bw, 18).build();
                    b.active = info.board() != i;
                    addRenderableWidget(b);
                }
            }
            default -> { } // challenges: the list is everything on this tab
        }

        // ---- Mail ------------------------------------------------------
        Button mail = Button.builder(Component.translatable("torletra.screen.market.mail", info.mail()),
                        b -> send(MarketActionPayload.Action.COLLECT_MAIL, 0, 0, 0))
                .bounds(x, top + PANEL_H - 26, 90, 20)
                .tooltip(Tooltip.create(Component.translatable("torletra.screen.market.mail.tooltip")))
                .build();
        // Greyed out when the mail count is zero.
        mail.active = info.mail() > 0;
        addRenderableWidget(mail);

        addRenderableWidget(Button.builder(Component.translatable("torletra.screen.account.back"),
                        b -> onClose())
                .bounds(left + PANEL_W / 2 - 40, top + PANEL_H - 26, 80, 20).build());
    }

    private void confirm(Component message, Runnable yes) {
        // Saves the text first, because returning with setScreen(this) runs init again and
        // rebuilds the boxes from TEXT.
        remember();
        minecraft.setScreen(new ConfirmScreen(ok -> {
            minecraft.setScreen(this);
            // The action runs only after this screen is back, so the server's answer updates this
            // screen rather than the confirmation.
            if (ok) yes.run();
        }, title, message));
    }

    private void cancelButton(@Nullable MarketPayload.Row sel, MarketActionPayload.Action cancel, int x, int y, int w) {
        Button b = Button.builder(Component.translatable("torletra.screen.market.cancel"),
                        btn -> send(cancel, selectedId, 0, 0))
                .bounds(x, y, w, 18).build();
        // The server's CANCEL flag on the selected row decides whether it can be withdrawn.
        b.active = sel != null && (sel.flags() & MarketPayload.CANCEL) != 0;
        addRenderableWidget(b);
    }

    private EditBox moneyBox(int x, int y, int w, String value, String hintKey) {
        EditBox box = new EditBox(font, x, y, w, 18, Component.translatable(hintKey));
        box.setMaxLength(16);
        // Accepts up to 12 whole digits and at most two decimals, e.g. "1500.25" but not "1.234";
        // an empty string passes, and the 16-character limit fits the longest match of 15.
        box.setFilter(s -> s.matches("\\d{0,12}(\\.\\d{0,2})?"));
        box.setValue(value == null ? "" : value);
        box.setHint(Component.translatable(hintKey).withStyle(ChatFormatting.DARK_GRAY));
        box.setTooltip(Tooltip.create(Component.translatable(hintKey)));
        addRenderableWidget(box);
        return box;
    }

    private EditBox intBox(int x, int y, int w, String value, String hintKey) {
        EditBox box = new EditBox(font, x, y, w, 18, Component.translatable(hintKey));
        // Whole numbers of at most five digits, so the largest is 99999.
        box.setMaxLength(5);
        box.setFilter(s -> s.matches("\\d{0,5}"));
        box.setValue(value == null ? "" : value);
        box.setHint(Component.translatable(hintKey).withStyle(ChatFormatting.DARK_GRAY));
        box.setTooltip(Tooltip.create(Component.translatable(hintKey)));
        addRenderableWidget(box);
        return box;
    }

    private static long parseMoney(@Nullable EditBox b) {
        // An absent box gives 0, and a negative parse result is sent as 0.
        return b == null ? 0 : Math.max(0, Money.parse(b.getValue()));
    }

    private static long parseInt(@Nullable EditBox b) {
        // An empty or absent box counts as 0, and a value that fails to parse also gives 0 instead
        // of throwing.
        if (b == null || b.getValue().isEmpty()) return 0;
        try {
            return Long.parseLong(b.getValue());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void send(MarketActionPayload.Action action, long id, long a, long b) {
        // Copies every box into TEXT first, then empties the first slot for actions that create a
        // new listing.
        remember();
        // Placing an order, starting an auction or listing land clears the first slot.
        if (action == MarketActionPayload.Action.ORDER_PLACE
                || action == MarketActionPayload.Action.AUCTION_START
                || action == MarketActionPayload.Action.LAND_LIST) {
            TEXT[info.tab()][0] = "";
        }
        // Only the request is sent; the resulting list reaches the screen later through update.
        PacketDistributor.sendToServer(new MarketActionPayload(action, id, a, b));
    }

    private int rowAt(double mx, double my) {
        // Horizontal bounds match the row backgrounds, which span from left+6 to left+PANEL_W-6.
        if (mx < left + 6 || mx > left + PANEL_W - 6) return -1;
        // Worked case: a click 50 pixels below the list top gives floor(50 / 22) = 2, the third
        // visible row.
        int r = (int) Math.floor((my - (top + LIST_Y)) / ROW_H);
        if (my < top + LIST_Y || r < 0 || r >= rows()) return -1;
        int i = scroll + r;
        // Adds the scroll to give an index into the whole list, or -1 for a blank slot after the
        // last row.
        return i < info.rows().size() ? i : -1;
    }

    @Override
    protected boolean clickedSafe(double mx, double my, int button) {
        int i = rowAt(mx, my);
        if (i >= 0 && button == 0) {
            long id = info.rows().get(i).id();
            remember();
            // Slot 2 is the bid box; emptying it lets init pre-fill the new row's suggested bid.
            if (id != selectedId) TEXT[info.tab()][2] = ""; // a new lot, a fresh bid box
            selectedId = id;
            rebuildWidgets();
            return true;
        }
        // Clicks outside the list rows are handed on to the parent class.
        return super.clickedSafe(mx, my, button);
    }

    @Override
    protected boolean scrolledSafe(double mx, double my, double dx, double dy) {
        // Moves one row per wheel step opposite to the sign of dy and clamps to [0, rows -
        // visible], e.g. 0 to 4 for 10 rows with 6 shown; the event is always consumed.
        scroll = Math.max(0, Math.min(Math.max(0, info.rows().size() - rows()), scroll - (int) Math.signum(dy)));
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // Drawn as part of the background so the widgets and list paint on top of the panel.
        ScreenStyle.drawPanel(g, left, top, PANEL_W, PANEL_H, 0xFF4FB3A5);
    }

    @Override
    protected void renderSafe(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderSafe(g, mouseX, mouseY, partialTick);
        int x = left + PAD;
        int inner = PANEL_W - PAD * 2;

        g.drawString(font, title, x, top + 9, 0xFFF2E3B8, false);
        // A non-empty account name switches to the shared-account text; both keys get the same two
        // arguments.
        Component bal = Component.translatable(info.account().isEmpty()
                        ? "torletra.screen.market.balance"
                        : "torletra.screen.market.balance_shared",
                Money.format(info.balance()), info.account());
        // Right-aligned against the panel's inner edge.
        g.drawString(font, bal, left + PANEL_W - PAD - font.width(bal), top + 9, 0xFF7EE08A, false);

        // ---- The list --------------------------------------------------
        ItemStack hover = null;
        if (info.rows().isEmpty()) {
            g.drawCenteredString(font,
                    Component.translatable("torletra.screen.market.empty." + TAB_KEYS[info.tab()]),
                    left + PANEL_W / 2, top + LIST_Y + 40, 0xFFA4ACBA);
        }
        // Draws only the visible window, from scroll to scroll plus rows().
        for (int r = 0; r < rows(); r++) {
            int i = scroll + r;
            if (i >= info.rows().size()) break;
            MarketPayload.Row row = info.rows().get(i);
            int ry = top + LIST_Y + r * ROW_H;
            boolean sel = row.id() == selectedId;
            boolean hot = rowAt(mouseX, mouseY) == i;
            // The selected colour wins over the hover colour.
            int bg = sel ? 0xFF3C4352 : (hot ? 0xFF323845 : 0xFF2A2F3A);
            g.fill(left + 6, ry, left + PANEL_W - 6, ry + ROW_H - 2, bg);
            // Both markers share the same two-pixel strip; DONE is drawn second, so its colour
            // shows when both flags are set.
            if ((row.flags() & MarketPayload.MINE) != 0) g.fill(left + 6, ry, left + 8, ry + ROW_H - 2, 0xFFE0A93B);
            if ((row.flags() & MarketPayload.DONE) != 0) g.fill(left + 6, ry, left + 8, ry + ROW_H - 2, 0xFF7EE08A);

            int tx = x;
            if (!row.icon().isEmpty()) {
                ScreenStyle.renderItem(g, row.icon(), x, ry + 2);
                ScreenStyle.renderDecorations(g, font, row.icon(), x, ry + 2);
                // Only remembered here; the tooltip is drawn at the very end so no later row
                // paints over it.
                if (mouseX >= x && mouseX < x + 16 && mouseY >= ry + 2 && mouseY < ry + 18) hover = row.icon();
                tx = x + 20;
            }
            int rightW = font.width(row.right());
            // Width left for the title and subtitle between their start and the right-hand text,
            // with a 6-pixel gap.
            int room = left + PANEL_W - PAD - rightW - 6 - tx;
            g.drawString(font, clip(row.title(), room), tx, ry + 2, 0xFFE4E7EE, false);
            g.drawString(font, clip(row.sub(), room), tx, ry + 11, 0xFFA4ACBA, false);
            g.drawString(font, row.right(), left + PANEL_W - PAD - rightW, ry + 7, 0xFFF0C060, false);

            if (info.tab() == MarketPayload.CHALLENGES) { // progress bar along the bottom edge of the row
                int bx = tx;
                int bw = Math.max(10, room - 4);
                int by = ry + ROW_H - 4;
                g.fill(bx, by, bx + bw, by + 1, 0xFF3A404C);
                // On this tab the row's suggested value is read as progress out of 1000, capped at
                // full, e.g. a 200-pixel bar with 250 fills 50 pixels.
                g.fill(bx, by, bx + (int) (bw * Math.min(1000, row.suggest()) / 1000), by + 1,
                        (row.flags() & MarketPayload.DONE) != 0 ? 0xFF7EE08A : 0xFFE0A93B);
            }
        }
        if (info.rows().size() > rows()) {
            // Shows the visible range, e.g. scroll 4 of 10 rows with 6 shown reads "5-10 / 10".
            String more = (scroll + 1) + "-" + Math.min(info.rows().size(), scroll + rows())
                    + " / " + info.rows().size();
            g.drawString(font, more, left + PANEL_W - PAD - font.width(more), top + LIST_Y + rows() * ROW_H - 1,
                    0xFFA4ACBA, false);
        }

        // ---- Per-tab reminders ----------------------------------------
        if (info.tab() == MarketPayload.ORDERS || info.tab() == MarketPayload.AUCTIONS) {
            // Lines up with the first control row at top+180, in the space left free at the start
            // of that row.
            int iy = top + 181;
            g.fill(x, iy - 1, x + 18, iy + 17, 0xFF262A33);
            if (!info.held().isEmpty()) {
                ScreenStyle.renderItem(g, info.held(), x + 1, iy);
                ScreenStyle.renderDecorations(g, font, info.held(), x + 1, iy);
                if (mouseX >= x && mouseX < x + 18 && mouseY >= iy && mouseY < iy + 18) hover = info.held();
            } else if (mouseX >= x && mouseX < x + 18 && mouseY >= iy && mouseY < iy + 18) {
                // With nothing held, hovering the empty slot shows a hint.
                g.renderTooltip(font, Component.translatable("torletra.market.hold_item"), mouseX, mouseY);
            }
        }
        if (info.tab() == MarketPayload.LAND) {
            // Drawn at top+160, in the space the shorter land list leaves free.
            g.drawString(font, clip(info.here(), inner), x, top + 160, 0xFFE4E7EE, false);
        }

        // ---- One line under the controls ------------------------------
        g.drawString(font, clip(info.footer(), inner), x, top + PANEL_H - 40, 0xFFA4ACBA, false);

        if (hover != null) {
            // Drawn last so it lies over the list, the controls and the footer.
            g.renderComponentTooltip(font, ScreenStyle.tooltip(minecraft, hover), mouseX, mouseY);
        }
    }

    private FormattedCharSequence clip(Component c, int w) {
        // Text that fits is returned as-is; otherwise it is cut to the width minus the ellipsis
        // and "…" is appended, with Math.max keeping the cut width from going negative.
        if (font.width(c) <= w) return c.getVisualOrderText();
        return Language.getInstance().getVisualOrder(FormattedText.composite(
                font.substrByWidth(c, Math.max(0, w - font.width("…"))), FormattedText.of("…")));
    }

    @Override
    public void onClose() {
        // Returns to the screen this one was opened from.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the market is open.
        return false;
    }

    /** The tab currently shown. */
    public int tab() {
        // Reads the tab number from the latest payload.
        return info.tab();
    }
}
