/*
 * Shows the loot page with two tabs: every possible loot item with an estimated chance per bag
 * level, and a history of opened bags. The constructor turns each payload entry into a Row, fills
 * each row's chances with computeOdds, and builds the visible list with refilter. The tab, filter,
 * theme, sort and search choices live in static fields, so they survive reopening the screen. Each
 * button handler changes that static state, calls computeOdds when the theme changes, then
 * refilter, then rebuildWidgets so init lays out widgets for the new state. Rendering picks
 * renderAll or renderHistory, and scrolledSafe clamps the shared scroll offset to the list of the
 * current tab.
 */
package net.torletra.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.torletra.client.ShopPrefs;
import net.torletra.network.payload.LootInfoPayload;
import net.torletra.reward.QuestLevel;
import net.torletra.valuation.LootTheme;

import org.jetbrains.annotations.Nullable;

/**
 * The loot page. Lists every possible loot item with its estimated chance per bag level,
 * computed here on the client from the tables in the payload, and a history tab of the
 * bags opened so far.
 */
public class LootScreen extends SafeScreen {

    /**
     * The panel size is used to center the panel in init and to place every widget and drawn
     * element relative to left and top.
     */
    private static final int PANEL_W = 380;
    private static final int PANEL_H = 262;
    private static final int PAD = 10;

    /**
     * Seven item rows of 20 px start at top + 78, so the list ends at top + 218, above the footer
     * note and the back button.
     */
    private static final int ROW_H = 20;
    private static final int ROWS = 7;
    private static final int HIST_ROWS = 4;
    /**
     * Each history bag takes 34 px, so four bags fill 136 px from top + 78.
     */
    private static final int HIST_H = 34;

    /**
     * themePick indexes this array, and the theme's ordinal gives its bit in a row's themes mask.
     */
    private static final LootTheme[] THEMES = LootTheme.values();

    @Nullable
    private final Screen parent;
    private final LootInfoPayload info;

    /**
     * all keeps every row in payload order, and refilter replaces shown with a filtered, sorted
     * copy of it.
     */
    private final List<Row> all = new ArrayList<>();
    private List<Row> shown = new ArrayList<>();

    /**
     * These choices are static, so they carry over to the next LootScreen instance instead of
     * resetting when the screen closes.
     */
    private static boolean historyTab = false;
    /**
     * The value -1 shows all rarities, and 0 to 4 keeps only rows of that rarity index.
     */
    private static int rarityFilter = -1;

    /**
     * The value -1 means any theme, so computeOdds ignores themes.
     */
    private static int themePick = -1;

    /**
     * The value -1 sorts by rarity, and 0 to 4 sorts by the chance at that bag level.
     */
    private static int sortLevel = -1;
    private static String search = "";
    /**
     * scroll is the index of the first visible row or bag. Both tabs share it, and switching tabs
     * or refiltering resets it to 0.
     */
    private int scroll;

    /**
     * These are recomputed in init from the current screen size.
     */
    private int left, top;

    /** @param mod display name of the owning mod, resolved from the namespace */
    private record Row(ItemStack stack, Component name, String mod, int rarity, int themes,
                       String ns, double[] chance) {}

    public LootScreen(@Nullable Screen parent, LootInfoPayload info) {
        super(Component.translatable("torletra.screen.lootpage.title"));
        this.parent = parent;
        this.info = info;

        for (LootInfoPayload.Entry e : info.entries()) {
            // An entry with a non-empty book stack uses that stack and the namespace sent in the
            // payload. Otherwise the stack is built from the item and the namespace comes from its
            // registry key.
            boolean book = !e.book().isEmpty();
            ItemStack stack = book ? e.book() : new ItemStack(e.item());
            String ns = book ? e.ns() : BuiltInRegistries.ITEM.getKey(e.item()).getNamespace();
            Component name = book
                    ? Component.translatable("torletra.screen.lootpage.book", e.name())
                    : stack.getHoverName();
            // When no loaded mod has this namespace as its id, the raw namespace is shown as the
            // mod name.
            String mod = ModList.get().getModContainerById(ns)
                    .map(c -> c.getModInfo().getDisplayName()).orElse(ns);
            // Rarity is clamped to 0 to 4 because it indexes five-element arrays throughout. The
            // chance array starts at zero and computeOdds fills it.
            all.add(new Row(stack, name, mod, Math.max(0, Math.min(4, e.rarity())),
                    e.themes(), ns, new double[5]));
        }
        // computeOdds must run before refilter, because sorting by a level reads the chances.
        computeOdds();
        refilter();
    }

    /**
     * Estimates each row's chance to appear in a bag of each level: the per-pick probability
     * by rarity, theme and mod weight, over the average number of kinds drawn. With the
     * guarantee, one slot at the row's own rarity is already spent.
     */
    private void computeOdds() {
        // The percent becomes a fraction, so 30 gives 0.3, the share of picks that come from the
        // chosen theme.
        double theme = info.themePercent() / 100.0;
        // bit stays 0 when no theme is picked, which skips all theme counting and blending below.
        int bit = themePick < 0 ? 0 : 1 << THEMES[themePick].ordinal();

        // These hold, per rarity, the number of rows and the number of rows per namespace, once
        // over all rows and once over rows in the picked theme. select uses them as the sizes of
        // each selection stage.
        int[] nAny = new int[5];
        int[] nTh = new int[5];
        @SuppressWarnings("unchecked")
        Map<String, Integer>[] modAny = new Map[5];
        @SuppressWarnings("unchecked")
        Map<String, Integer>[] modTh = new Map[5];
        for (int r = 0; r < 5; r++) modAny[r] = new HashMap<>();
        for (int r = 0; r < 5; r++) modTh[r] = new HashMap<>();
        for (Row row : all) {
            nAny[row.rarity]++;
            modAny[row.rarity].merge(row.ns, 1, Integer::sum);
            if (bit != 0 && (row.themes & bit) != 0) {
                nTh[row.rarity]++;
                modTh[row.rarity].merge(row.ns, 1, Integer::sum);
            }
        }
        for (Row row : all) {
            int r = row.rarity;
            double any = select(info.modFirst(), nAny[r],
                    modAny[r].size(), modAny[r].getOrDefault(row.ns, 0));
            double p;
            // With no theme, or when no row of this rarity carries the theme, the plain chance is
            // used unchanged.
            if (bit == 0 || nTh[r] == 0) {
                p = any;
            } else {
                // A row outside the theme gets 0 from the themed part. With theme 0.3, th 0.1 and
                // any 0.05, p = 0.3 × 0.1 + 0.7 × 0.05 = 0.065.
                double th = (row.themes & bit) != 0
                        ? select(info.modFirst(), nTh[r],
                                modTh[r].size(), modTh[r].getOrDefault(row.ns, 0))
                        : 0;
                p = theme * th + (1 - theme) * any;
            }
            for (int l = 0; l < 5; l++) {
                // odds are per mille, so a value of 250 means a quarter of draws at level l land
                // on rarity r.
                double o = info.odds()[l][r] / 1000.0;
                // The number of draws is the mean of the level's minimum and maximum, for example
                // 3 and 5 give 4.
                double kinds = (info.kindsMin()[l] + info.kindsMax()[l]) / 2.0;
                // With the guarantee, the slot for the rarity equal to the level index picks this
                // row with chance p directly, and one draw is taken off the random ones, never
                // going below 0.
                double q = info.guarantee() && r == l ? p : 0;
                double kindsLeft = info.guarantee() ? Math.max(0, kinds - 1) : kinds;
                double s = o * p;
                // The chance is one minus the chance of missing both the guaranteed slot and every
                // remaining draw. With o 0.25, p 0.1, 4 kinds, guarantee and r == l: s = 0.025, so
                // 1 − 0.9 × 0.975³ ≈ 0.166.
                row.chance[l] = 1 - (1 - q) * Math.pow(1 - s, kindsLeft);
            }
        }
    }

    /** One selection stage's probability for one member, given the stage's own sizes. */
    private static double select(boolean modFirst, int n, int mods, int inMod) {
        // The result is 0 when the stage is empty or the row's namespace has no members in it.
        if (n <= 0 || inMod <= 0) return 0;
        // In mod-first mode a namespace is picked uniformly and then an item within it, so 2 mods
        // and 4 items in this one give 0.125. Otherwise every member is equally likely, so 8
        // members also give 0.125.
        return modFirst ? (1.0 / mods) / inMod : 1.0 / n;
    }

    /** Rebuilds the shown list from the filters and the sort, and resets the scroll. */
    private void refilter() {
        // The query is matched case-insensitively against the display name or the mod name, and an
        // empty query keeps every row.
        String q = search.trim().toLowerCase(Locale.ROOT);
        List<Row> out = new ArrayList<>();
        for (Row r : all) {
            if (rarityFilter >= 0 && r.rarity != rarityFilter) continue;
            if (!q.isEmpty()
                    && !r.name.getString().toLowerCase(Locale.ROOT).contains(q)
                    && !r.mod.toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(r);
        }
        // The default order is rarity from high to low. A chosen level orders by that level's
        // chance from high to low. Both break ties by name.
        Comparator<Row> c = sortLevel < 0
                ? Comparator.<Row, Integer>comparing(r -> -r.rarity)
                        .thenComparing(r -> r.name.getString())
                : Comparator.<Row>comparingDouble(r -> -r.chance[sortLevel])
                        .thenComparing(r -> r.name.getString());
        out.sort(c);
        shown = out;
        // The scroll is reset because the new list may be shorter than the old offset.
        scroll = 0;
    }

    @Override
    protected void init() {
        fit(PANEL_W, PANEL_H);
        ShopPrefs.tip("loot");
        // These center the panel, and every later coordinate is relative to left and top.
        left = (width - PANEL_W) / 2;
        top = (height - PANEL_H) / 2;
        int x = left + PAD;
        int inner = PANEL_W - 2 * PAD;

        // Each tab button is disabled while its tab is open. Clicking it sets the static flag,
        // resets scroll, and rebuilds the widgets so init runs again for the other tab.
        Button allTab = Button.builder(Component.translatable("torletra.screen.lootpage.tab.all"),
                b -> { historyTab = false; scroll = 0; rebuildWidgets(); })
                .bounds(x, top + 22, 90, 16).build();
        allTab.active = historyTab;
        addRenderableWidget(allTab);
        Button histTab = Button.builder(Component.translatable("torletra.screen.lootpage.tab.history"),
                b -> { historyTab = true; scroll = 0; rebuildWidgets(); })
                .bounds(x + 94, top + 22, 90, 16).build();
        histTab.active = !historyTab;
        addRenderableWidget(histTab);

        // The search, rarity, theme and sort widgets exist only on the full list tab.
        if (!historyTab) {
            EditBox box = new EditBox(font, x, top + 42, 120, 16,
                    Component.translatable("torletra.screen.stalls.search"));
            box.setHint(Component.translatable("torletra.screen.stalls.search")
                    .withStyle(ChatFormatting.DARK_GRAY));
            // The box is refilled from the static search, and every edit refilters at once.
            box.setValue(search);
            box.setResponder(t -> { search = t; refilter(); });
            addRenderableWidget(box);

            Component rar = rarityFilter < 0
                    ? Component.translatable("torletra.screen.lootpage.all_rarities")
                    : Component.translatable("torletra.tier."
                            + QuestLevel.byIndex(rarityFilter).id)
                            .withStyle(QuestLevel.byIndex(rarityFilter).color);
            addRenderableWidget(Button.builder(rar, b -> {
                        // The filter cycles through -1, 0, 1, 2, 3, 4 and back to -1.
                        rarityFilter = rarityFilter >= 4 ? -1 : rarityFilter + 1;
                        refilter();
                        rebuildWidgets();
                    }).bounds(x + 124, top + 42, 80, 16).build());

            Component th = Component.translatable("torletra.screen.reward.theme",
                    themePick < 0 ? Component.translatable("torletra.theme.any")
                            : Component.translatable("torletra.theme."
                                    + THEMES[themePick].name().toLowerCase(Locale.ROOT)));
            addRenderableWidget(Button.builder(th, b -> {
                        // Changing the theme changes the chances, so computeOdds must run before
                        // refilter re-sorts. After the last theme it wraps back to -1.
                        themePick = themePick >= THEMES.length - 1 ? -1 : themePick + 1;
                        computeOdds();
                        refilter();
                        rebuildWidgets();
                    }).bounds(x + 208, top + 42, inner - 208, 16)
                            .tooltip(Tooltip.create(Component.translatable(
                                    "torletra.screen.lootpage.theme.tooltip")))
                            .build());

            // five small sort buttons for each level's chance column
            int cx = left + PANEL_W - PAD - 28 * 5 - 30;
            for (int l = 0; l < 5; l++) {
                // The loop variable is copied to a final local so the lambda can capture it.
                int level = l;
                Button sb = Button.builder(Component.literal("Lv" + (l + 1)),
                        b -> {
                            sortLevel = sortLevel == level ? -1 : level;
                            refilter();
                            rebuildWidgets();
                        }).bounds(cx + l * 34, top + 62, 32, 12)
                        .tooltip(Tooltip.create(Component.translatable(
                                "torletra.screen.lootpage.sort", l + 1)))
                        .build();
                // The button of the level that is currently sorted is disabled.
                sb.active = sortLevel != l;
                addRenderableWidget(sb);
            }
        }

        addRenderableWidget(Button.builder(Component.translatable("torletra.screen.account.back"),
                b -> onClose())
                .bounds(left + PANEL_W / 2 - 40, top + PANEL_H - 24, 80, 20).build());
    }

    @Override
    protected boolean scrolledSafe(double mx, double my, double dx, double dy) {
        // The maximum offset keeps the last page full, for example 10 shown rows with 7 visible
        // give a maximum of 3.
        int max = historyTab ? Math.max(0, info.history().size() - HIST_ROWS)
                : Math.max(0, shown.size() - ROWS);
        // Each wheel step moves one row, and a positive dy (wheel up) lowers the offset.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(dy)));
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // The panel is drawn in the background pass, so widgets and text render over it.
        ScreenStyle.drawPanel(g, left, top, PANEL_W, PANEL_H);
    }

    @Override
    protected void renderSafe(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderSafe(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, left + PAD, top + 8, 0xFFF2E3B8, false);

        if (historyTab) renderHistory(g, mouseX, mouseY);
        else renderAll(g, mouseX, mouseY);
    }

    private void renderAll(GuiGraphics g, int mouseX, int mouseY) {
        int x = left + PAD;

        Component count = Component.translatable("torletra.screen.lootpage.count", shown.size());
        g.drawString(font, count, left + PANEL_W - PAD - font.width(count),
                top + 26, 0xFFA4ACBA, false);

        // sortLevel + 1 is passed as the argument, shown as the 1-based level when a level is
        // chosen.
        g.drawString(font, Component.translatable(sortLevel < 0
                        ? "torletra.screen.lootpage.sorted_rarity"
                        : "torletra.screen.lootpage.sorted_level", sortLevel + 1),
                x, top + 64, 0xFFA4ACBA, false);
        // This is the same column origin as in init, so each right-aligned percentage sits under
        // its 32 px sort button, 34 px apart.
        int cx = left + PANEL_W - PAD - 28 * 5 - 30;

        ItemStack hover = null;
        Row hoverRow = null;
        for (int i = 0; i < ROWS; i++) {
            int idx = scroll + i;
            if (idx >= shown.size()) break;
            Row r = shown.get(idx);
            int ry = top + 78 + i * ROW_H;
            QuestLevel q = QuestLevel.byIndex(r.rarity);

            g.fill(left + 6, ry, left + PANEL_W - 6, ry + ROW_H - 2, 0xFF2A2F3A);
            g.fill(left + 6, ry, left + 8, ry + ROW_H - 2, ScreenStyle.tierColor(q));
            ScreenStyle.renderItem(g, r.stack, x, ry + 1);
            // The hovered row is only recorded here. Its tooltip is drawn after the loop, so later
            // rows cannot paint over it.
            if (mouseX >= x && mouseX < x + 16 && mouseY >= ry + 1 && mouseY < ry + 17) {
                hover = r.stack;
                hoverRow = r;
            }

            // The name and mod lines are clipped to the gap between the text start and the chance
            // columns.
            int room = cx - x - 24;
            g.drawString(font, clip(r.name.copy().withStyle(q.color), room), x + 20, ry + 1,
                    0xFFFFFFFF, false);
            g.drawString(font, clip(Component.literal(r.mod), room), x + 20, ry + 10,
                    0xFFA4ACBA, false);

            // highlight the level with the biggest chance
            int best = 0;
            // A strict comparison means ties keep the lower level as the highlighted best.
            for (int l = 1; l < 5; l++) {
                if (r.chance[l] > r.chance[best]) best = l;
            }
            for (int l = 0; l < 5; l++) {
                String t = pct(r.chance[l]);
                // Zero chances are dimmed and the best level is green.
                int col = r.chance[l] <= 0 ? 0xFF555A66
                        : l == best ? 0xFF7EE08A : 0xFFE4E7EE;
                g.drawString(font, t, cx + l * 34 + 32 - font.width(t), ry + 6, col, false);
            }
        }
        if (shown.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("torletra.screen.shop.no_results"),
                    left + PANEL_W / 2, top + 140, 0xFFA4ACBA);
        }

        g.drawString(font, clip(Component.translatable("torletra.screen.lootpage.note"), PANEL_W - 2 * PAD),
                x, top + PANEL_H - 37, 0xFFA4ACBA, false);
        // The tooltip adds the rarity name and one chance line per level to the item's own
        // tooltip.
        if (hover != null) {
            List<Component> lines = new ArrayList<>(ScreenStyle.tooltip(minecraft, hover));
            QuestLevel q = QuestLevel.byIndex(hoverRow.rarity);
            lines.add(Component.translatable("torletra.tier." + q.id).withStyle(q.color));
            for (int l = 0; l < 5; l++) {
                lines.add(Component.translatable("torletra.screen.lootpage.chance_line",
                        l + 1, pct(hoverRow.chance[l])).withStyle(ChatFormatting.GRAY));
            }
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    private void renderHistory(GuiGraphics g, int mouseX, int mouseY) {
        int x = left + PAD;
        MutableComponent line = Component.translatable("torletra.screen.lootpage.opened",
                info.opened()).copy();
        // The summary gives the total opened, then the count for each of the five rarities in its
        // color.
        for (int r = 0; r < 5; r++) {
            QuestLevel q = QuestLevel.byIndex(r);
            line.append(Component.literal("  " + info.counts()[r] + " ")
                            .withStyle(ChatFormatting.WHITE))
                    .append(Component.translatable("torletra.tier." + q.id)
                            .withStyle(q.color));
        }
        g.drawString(font, clip(line, PANEL_W - 2 * PAD), x, top + 44,
                0xFFE4E7EE, false);

        ItemStack hover = null;
        int hoverRarity = 0;
        // The best item appears only when it is non-empty and its rarity is valid.
        if (!info.best().isEmpty() && info.bestRarity() >= 0) {
            QuestLevel q = QuestLevel.byIndex(info.bestRarity());
            g.drawString(font, Component.translatable("torletra.screen.lootpage.best"),
                    x, top + 60, 0xFFA4ACBA, false);
            int bx = x + font.width(Component.translatable("torletra.screen.lootpage.best")) + 4;
            // A 1 px tier-colored frame is drawn first, then a dark square inside it for the icon.
            g.fill(bx - 1, top + 55, bx + 17, top + 73, ScreenStyle.tierColor(q));
            g.fill(bx, top + 56, bx + 16, top + 72, 0xFF262A33);
            ScreenStyle.renderItem(g, info.best(), bx, top + 56);
            g.drawString(font, info.best().getHoverName().copy().withStyle(q.color),
                    bx + 22, top + 60, 0xFFFFFFFF, false);
            if (mouseX >= bx && mouseX < bx + 16 && mouseY >= top + 56 && mouseY < top + 72) {
                hover = info.best();
                hoverRarity = info.bestRarity();
            }
        }

        if (info.history().isEmpty()) {
            g.drawCenteredString(font, Component.translatable("torletra.screen.lootpage.no_history"),
                    left + PANEL_W / 2, top + 130, 0xFFA4ACBA);
        }
        // The current time is read once, so every bag's age uses the same moment.
        long now = System.currentTimeMillis();
        for (int i = 0; i < HIST_ROWS; i++) {
            int idx = scroll + i;
            if (idx >= info.history().size()) break;
            LootInfoPayload.Bag b = info.history().get(idx);
            int ry = top + 78 + i * HIST_H;
            // A level that QuestLevel does not know falls back to common for the header color.
            QuestLevel lvl = QuestLevel.byLevel(b.level()) == null
                    ? QuestLevel.COMMON : QuestLevel.byLevel(b.level());

            g.fill(left + 6, ry, left + PANEL_W - 6, ry + HIST_H - 3, 0xFF2A2F3A);
            Component head = Component.translatable("torletra.screen.lootpage.bag_line",
                    b.level(), b.theme().isEmpty()
                            ? Component.translatable("torletra.theme.any")
                            : Component.translatable("torletra.theme."
                                    + b.theme().toLowerCase(Locale.ROOT)),
                    ago(now - b.time()));
            g.drawString(font, head, x, ry + 2, ScreenStyle.tierColor(lvl), false);

            // At most 18 items are drawn, at 19 px each, using 342 px of the 360 px inner width.
            for (int k = 0; k < b.items().size() && k < 18; k++) {
                int ix = x + k * 19;
                int iy = ry + 12;
                // rarities lines up with items by index, giving each icon's frame color and
                // tooltip rarity.
                QuestLevel q = QuestLevel.byIndex(b.rarities().get(k));
                g.fill(ix - 1, iy - 1, ix + 17, iy + 17, ScreenStyle.tierColor(q));
                g.fill(ix, iy, ix + 16, iy + 16, 0xFF262A33);
                ScreenStyle.renderItem(g, b.items().get(k), ix, iy);
                ScreenStyle.renderDecorations(g, font, b.items().get(k), ix, iy);
                if (mouseX >= ix && mouseX < ix + 16 && mouseY >= iy && mouseY < iy + 16) {
                    hover = b.items().get(k);
                    hoverRarity = b.rarities().get(k);
                }
            }
        }
        if (hover != null) {
            List<Component> lines = new ArrayList<>(ScreenStyle.tooltip(minecraft, hover));
            QuestLevel q = QuestLevel.byIndex(hoverRarity);
            lines.add(Component.translatable("torletra.tier." + q.id).withStyle(q.color));
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    private static String ago(long ms) {
        // Elapsed time is floored to whole minutes and clamped at 0. For example 45 minutes give
        // "45m", 150 give "2h" and 3000 give "2d", since hours are used up to 48.
        long m = Math.max(0, ms / 60000L);
        if (m < 60) return m + "m";
        if (m < 60 * 48) return (m / 60) + "h";
        return (m / (60 * 24)) + "d";
    }

    static String pct(double p) {
        // Zero or negative shows a dash. Precision grows as the value shrinks: 0.166 gives "17%",
        // 0.05 gives "5.0%", 0.0012 gives "0.12%", and anything smaller but positive gives
        // "<0.01%".
        if (p <= 0) return "\u2014";
        double v = p * 100;
        if (v >= 10) return String.format(Locale.ROOT, "%.0f%%", v);
        if (v >= 1) return String.format(Locale.ROOT, "%.1f%%", v);
        if (v >= 0.01) return String.format(Locale.ROOT, "%.2f%%", v);
        return "<0.01%";
    }

    private FormattedCharSequence clip(Component c, int w) {
        // Text that fits is returned whole. Otherwise it is cut to 6 px less than the width, never
        // below 0.
        if (font.width(c) <= w) return c.getVisualOrderText();
        return Language.getInstance().getVisualOrder(font.substrByWidth(c, Math.max(0, w - 6)));
    }

    @Override
    public void onClose() {
        // The screen returns to the screen it was opened from, and a null parent leaves no screen
        // open.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the page is open.
        return false;
    }
}
