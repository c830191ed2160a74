/*
 * Client-side test screen that lists the quests carried by a menu payload, lets the user pick one,
 * set a tier, sub-level and repeat count, and sends a completion request to the server. The
 * constructor puts a manual entry with an empty id first, and refilter derives `shown` from `all`
 * using the static search text, so the filter carries over to the next time the screen opens.
 * Clicking a row calls select, which stores an index into `all` and copies that quest's level and
 * sub, and then rebuildWidgets reruns init so the tier buttons match. init and renderSafe compute
 * the right column from the same constants, so the two must change together. Further buttons send
 * pity and streak resets or ask the server to open the loot list.
 */
package net.torletra.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.network.payload.BankActionPayload;
import net.torletra.network.payload.TestActionPayload;
import net.torletra.network.payload.TestMenuPayload;
import net.torletra.reward.QuestLevel;

/** 测试界面：选任务 → 选等级/第几级 → 任务完成。 */
public class TestScreen extends SafeScreen {

    private static final int PANEL_W = 360, PANEL_H = 236, PAD = 10;
    /**
     * The list shows ROWS rows of ROW_H pixels starting at top + 42, so 11 × 14 = 154 and the rows
     * end at top + 196; the entry count is drawn just below that.
     */
    private static final int ROW_H = 14, ROWS = 11, LIST_W = 190;

    /**
     * Full quest list with the manual entry at index 0; only the constructor fills it, so it is
     * never empty.
     */
    private final List<TestMenuPayload.Quest> all = new ArrayList<>();
    /**
     * Filtered view of `all`, replaced as a whole by refilter; `scroll` and row clicks index into
     * this list.
     */
    private List<TestMenuPayload.Quest> shown = new ArrayList<>();
    /**
     * Static, so the search text outlives the screen instance and is restored into the search box
     * by init.
     */
    private static String search = "";
    private int scroll;
    /**
     * `selected` indexes `all`, not `shown`, so changing the filter does not change the selection;
     * the buttons keep level in 1..5, sub in 1..10 and count in 1..20.
     */
    private int selected = 0, level = 1, sub = 5, count = 1;
    private int left, top;

    public TestScreen(TestMenuPayload p) {
        super(Component.translatable("torletra.screen.test.title"));
        // 手动入口（无 id）放首位
        all.add(new TestMenuPayload.Quest("", Component.translatable("torletra.test.quest_title").getString(), 1, 5, ""));
        all.addAll(p.quests());
        refilter();
    }

    private void refilter() {
        // Case-insensitive substring match on title or id; a blank search keeps every entry, and "
        // Fish " is matched as "fish".
        String q = search.trim().toLowerCase(Locale.ROOT);
        shown = new ArrayList<>();
        for (TestMenuPayload.Quest x : all) {
            if (q.isEmpty() || x.title().toLowerCase(Locale.ROOT).contains(q)
                    || x.id().toLowerCase(Locale.ROOT).contains(q)) shown.add(x);
        }
        // Scroll goes back to the top so a shorter result list cannot leave the first visible row
        // past its end.
        scroll = 0;
    }

    private void select(TestMenuPayload.Quest q) {
        selected = all.indexOf(q);
        // Level is clamped to 1..5 so one of the five tier buttons always matches it.
        level = Math.max(1, Math.min(5, q.level()));
        sub = QuestLevel.clampSub(q.sub());
    }

    @Override
    protected void init() {
        fit(PANEL_W, PANEL_H);
        left = (width - PANEL_W) / 2;
        top = (height - PANEL_H) / 2;
        int x = left + PAD;

        EditBox box = new EditBox(font, x, top + 22, LIST_W, 16,
                Component.translatable("torletra.screen.stalls.search"));
        box.setHint(Component.translatable("torletra.screen.stalls.search").withStyle(ChatFormatting.DARK_GRAY));
        // The saved text is set before the responder is attached, so restoring it does not run
        // refilter a second time.
        box.setValue(search);
        box.setResponder(t -> { search = t; refilter(); });
        addRenderableWidget(box);

        // With PAD 10 and LIST_W 190 the column starts at left + 210 and is 140 wide; each tier
        // button is (140 − 8) / 5 = 26 wide with 2 px gaps, 138 px in all.
        int rx = left + PAD + LIST_W + PAD;   // 右侧设置列
        int rw = PANEL_W - PAD - (rx - left);
        int bw = (rw - 8) / 5;
        for (int l = 1; l <= 5; l++) {
            final int lv = l;
            Button b = Button.builder(Component.literal("Lv" + l)
                            .withStyle(QuestLevel.byLevel(l).color),
                    btn -> { level = lv; rebuildWidgets(); })
                    .bounds(rx + (l - 1) * (bw + 2), top + 64, bw, 16).build();
            // The button for the current level is disabled to mark it; clicking another sets level
            // and rebuilds so the disabled button moves.
            b.active = level != l;
            addRenderableWidget(b);
        }
        // Sub and count buttons only change the field without a rebuild; renderSafe draws the new
        // value on the next frame.
        addRenderableWidget(Button.builder(Component.literal("−"), b -> sub = Math.max(1, sub - 1))
                .bounds(rx, top + 96, 20, 16).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> sub = Math.min(10, sub + 1))
                .bounds(rx + rw - 20, top + 96, 20, 16).build());
        addRenderableWidget(Button.builder(Component.literal("−"), b -> count = Math.max(1, count - 1))
                .bounds(rx, top + 128, 20, 16).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> count = Math.min(20, count + 1))
                .bounds(rx + rw - 20, top + 128, 20, 16).build());

        addRenderableWidget(Button.builder(
                        Component.translatable("torletra.screen.test.complete").withStyle(ChatFormatting.GREEN),
                        b -> {
                            // Clamping keeps the index valid even if it is -1 or stale; index 0,
                            // the manual entry, always exists.
                            TestMenuPayload.Quest q = all.get(Math.max(0, Math.min(selected, all.size() - 1)));
                            // The manual entry sends an empty id; level, sub and count come from
                            // the right column, and the screen closes after sending.
                            PacketDistributor.sendToServer(new TestActionPayload(
                                    TestActionPayload.Action.COMPLETE, q.id(), level, sub, count));
                            onClose();
                        })
                .bounds(rx, top + 152, rw, 20)
                .tooltip(Tooltip.create(Component.translatable("torletra.screen.test.complete.tooltip"))).build());
        // The two reset buttons split the column: each is 140 / 2 − 1 = 69 wide, the second
        // starting at rx + 71, leaving a 2 px gap.
        addRenderableWidget(Button.builder(Component.translatable("torletra.screen.test.reset_pity"),
                        b -> PacketDistributor.sendToServer(TestActionPayload.of(TestActionPayload.Action.RESET_PITY)))
                .bounds(rx, top + 176, rw / 2 - 1, 16).build());
        addRenderableWidget(Button.builder(Component.translatable("torletra.screen.test.reset_streak"),
                        b -> PacketDistributor.sendToServer(TestActionPayload.of(TestActionPayload.Action.RESET_STREAK)))
                .bounds(rx + rw / 2 + 1, top + 176, rw / 2 - 1, 16).build());
        // Asks the server to open the loot list, with an empty name and zero amount in the
        // payload.
        addRenderableWidget(Button.builder(Component.translatable("torletra.screen.reward.loot_list"),
                        b -> PacketDistributor.sendToServer(new BankActionPayload(
                                BankActionPayload.Action.OPEN_LOOT, "", 0L)))
                .bounds(rx, top + 194, rw, 16).build());

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + PANEL_W / 2 - 40, top + PANEL_H - 24, 80, 20).build());
    }

    @Override
    protected boolean clickedSafe(double mx, double my, int button) {
        int x = left + PAD;
        // The row is scroll plus the pixel offset divided by ROW_H; with scroll 3 and a click at
        // top + 72, that is 3 + 30 / 14 = 5.
        if (mx >= x && mx < x + LIST_W && my >= top + 42 && my < top + 42 + ROW_H * ROWS) {
            int i = scroll + (int) ((my - (top + 42)) / ROW_H);
            // Clicks below the last filtered entry fall through to the superclass; a hit rebuilds
            // so the tier buttons show the newly copied level.
            if (i >= 0 && i < shown.size()) { select(shown.get(i)); rebuildWidgets(); return true; }
        }
        return super.clickedSafe(mx, my, button);
    }

    @Override
    protected boolean scrolledSafe(double mx, double my, double dx, double dy) {
        // Each wheel event moves one row against the sign of dy, bounded to 0..max(0, size − 11);
        // with 15 entries scroll stays in 0..4. The event is consumed wherever the mouse is.
        scroll = Math.max(0, Math.min(Math.max(0, shown.size() - ROWS), scroll - (int) Math.signum(dy)));
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // The panel is drawn in the background pass so widgets and text render on top of it.
        ScreenStyle.drawPanel(g, left, top, PANEL_W, PANEL_H, 0xFFB060E0);
    }

    @Override
    protected void renderSafe(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderSafe(g, mouseX, mouseY, partialTick);
        int x = left + PAD;
        g.drawString(font, title, x, top + 8, 0xFFF2E3B8, false);

        // Same clamp as the complete button, so the right column always has a quest to show.
        TestMenuPayload.Quest cur = all.get(Math.max(0, Math.min(selected, all.size() - 1)));

        for (int i = 0; i < ROWS; i++) {
            int idx = scroll + i;
            if (idx >= shown.size()) break;
            TestMenuPayload.Quest q = shown.get(idx);
            int ry = top + 42 + i * ROW_H;
            // Reference comparison: only the very object held in `all` at the selected index is
            // highlighted.
            boolean sel = q == cur;
            g.fill(x, ry, x + LIST_W, ry + ROW_H - 1, sel ? 0xFF3C4352 : 0xFF2A2F3A);
            // Levels with no QuestLevel fall back to COMMON for the badge colour.
            QuestLevel l = QuestLevel.byLevel(q.level()) == null
                    ? QuestLevel.COMMON : QuestLevel.byLevel(q.level());
            String badge = q.id().isEmpty() ? "★" : ("Lv" + q.level());
            g.drawString(font, badge, x + 2, ry + 3, ScreenStyle.tierColor(l), false);
            // Titles are cut to 160 px starting at x + 28, ending at x + 188, inside the 190 px
            // row.
            g.drawString(font, font.plainSubstrByWidth(q.title(), 160), x + 28, ry + 3, 0xFFE4E7EE, false);
        }
        // 不计入首位的手动入口
        g.drawString(font, Component.translatable("torletra.screen.test.count", shown.size()
                        - (shown.isEmpty() || !shown.get(0).id().isEmpty() ? 0 : 1)),
                x, top + 42 + ROW_H * ROWS + 3, 0xFFA4ACBA, false);

        // Must match the rx and rw computed in init, or the labels drift away from the buttons.
        int rx = left + PAD + LIST_W + PAD;
        int rw = PANEL_W - PAD - (rx - left);
        g.drawString(font, font.plainSubstrByWidth(cur.title(), rw), rx, top + 24, 0xFFE4E7EE, false);
        // The manual entry has no id, so a dash is shown in its place.
        g.drawString(font, font.plainSubstrByWidth(cur.id().isEmpty() ? "—" : cur.id(), rw), rx, top + 35, 0xFFA4ACBA, false);
        g.drawString(font, Component.translatable("torletra.screen.test.tier"), rx, top + 54, 0xFFA4ACBA, false);
        g.drawString(font, Component.translatable("torletra.screen.test.sub"), rx, top + 86, 0xFFA4ACBA, false);
        g.drawCenteredString(font, String.valueOf(sub), rx + rw / 2, top + 100, 0xFFE4E7EE);
        g.drawString(font, Component.translatable("torletra.screen.test.times"), rx, top + 118, 0xFFA4ACBA, false);
        g.drawCenteredString(font, "×" + count, rx + rw / 2, top + 132, 0xFFE4E7EE);
        // The theme label is right-aligned on the tier heading line, using a translation key built
        // from the lower-cased theme.
        if (!cur.theme().isEmpty()) {
            Component t = Component.translatable("torletra.theme." + cur.theme().toLowerCase(Locale.ROOT));
            g.drawString(font, t, rx + rw - font.width(t), top + 54, 0xFFA4ACBA, false);
        }
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
