/*
 * Lists player stalls received from the server as a scrollable, searchable panel and returns to
 * the parent screen when closed. The search box's responder writes the query into search and calls
 * refilter, which narrows the full stall list into shown and resets scrolling. Rendering and wheel
 * scrolling both work from shown only. Each row shows the owner, the stall's block position, and
 * either the distance to the player or the dimension name, with icon previews of its listings.
 * Hovering an icon shows that listing's price and stock.
 */
package net.torletra.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.torletra.network.payload.StallDirectoryPayload;
import net.torletra.util.Money;

import org.jetbrains.annotations.Nullable;

/**
 * The directory of player stalls ({@link StallDirectoryPayload}): searchable by
 * owner or item sold, each row showing the seller, its location and a preview of
 * what it stocks.
 */
public class StallDirectoryScreen extends SafeScreen {
    private static final int PANEL_W = 336, PANEL_H = 236, PAD = 12;
    private static final int ROW_H = 26, ROWS = 6, ICONS = 9;

    @Nullable
    private final Screen parent;
    private final List<StallDirectoryPayload.Stall> all;
    /**
     * Either the same list object as all, when the query is blank, or a filtered copy.
     */
    private List<StallDirectoryPayload.Stall> shown;
    private String search = "";
    private int scroll;
    private int left, top;

    public StallDirectoryScreen(@Nullable Screen parent, StallDirectoryPayload p) {
        super(Component.translatable("torletra.screen.stalls.title"));
        this.parent = parent;
        this.all = p.stalls();
        this.shown = all;
    }

    private void refilter() {
        // Case-insensitive match using Locale.ROOT, so lowercasing does not depend on the user's
        // locale.
        String q = search.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            shown = all;
        } else {
            List<StallDirectoryPayload.Stall> out = new ArrayList<>();
            for (var s : all) {
                boolean hit = s.owner().toLowerCase(Locale.ROOT).contains(q);
                for (var l : s.listings()) {
                    // Stops checking listings once the owner or an earlier item has matched.
                    if (hit) break;
                    hit = new ItemStack(l.item()).getHoverName()
                            .getString().toLowerCase(Locale.ROOT).contains(q);
                }
                if (hit) out.add(s);
            }
            shown = out;
        }
        // The filtered list may be shorter, so the view goes back to the top.
        scroll = 0;
    }

    @Override
    protected void init() {
        fit(PANEL_W, PANEL_H);
        left = (width - PANEL_W) / 2;
        top = (height - PANEL_H) / 2;
        var box = new EditBox(font, left + PAD, top + 22, 160, 16,
                Component.translatable("torletra.screen.stalls.search"));
        box.setHint(Component.translatable("torletra.screen.stalls.search")
                .withStyle(ChatFormatting.DARK_GRAY));
        // Restores the query after a resize; the responder is attached afterwards, so this does
        // not call refilter again.
        box.setValue(search);
        box.setResponder(t -> {
            search = t;
            refilter();
        });
        addRenderableWidget(box);
        addRenderableWidget(Button.builder(Component.translatable("torletra.screen.account.back"),
                b -> onClose()).bounds(left + PANEL_W / 2 - 40, top + PANEL_H - 26, 80, 20).build());
        setInitialFocus(box);
    }

    @Override
    protected boolean scrolledSafe(double mx, double my, double dx, double dy) {
        // Moves one row per wheel event whatever its size, within 0..shown-ROWS; e.g. 10 stalls
        // allows scroll 0 to 4.
        scroll = Math.max(0, Math.min(Math.max(0, shown.size() - ROWS), scroll - (int) Math.signum(dy)));
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        ScreenStyle.drawPanel(g, left, top, PANEL_W, PANEL_H, 0xFF4FB3A5);
    }

    @Override
    protected void renderSafe(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderSafe(g, mouseX, mouseY, partialTick);
        int x = left + PAD;
        g.drawString(font, title, x, top + 9, 0xFFF2E3B8, false);
        Component count = Component.translatable("torletra.screen.stalls.count", shown.size());
        g.drawString(font, count, left + PANEL_W - PAD - font.width(count), top + 26,
                0xFFA4ACBA, false);

        // Distinguishes having no stalls at all from a search that filters every stall out.
        if (shown.isEmpty())
            g.drawCenteredString(font, Component.translatable(all.isEmpty()
                    ? "torletra.screen.stalls.none" : "torletra.screen.shop.no_results"),
                    width / 2, top + 100, 0xFFA4ACBA);

        // Dimension id of the player's current level, compared with each stall's dim string.
        String here = minecraft.level == null ? "" : minecraft.level.dimension().location().toString();
        ItemStack hoverStack = null;
        StallDirectoryPayload.Listing hoverListing = null;
        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= shown.size()) break;
            var s = shown.get(i);
            int ry = top + 44 + r * ROW_H;
            g.fill(left + 6, ry - 2, left + PANEL_W - 6, ry + ROW_H - 4, 0xFF2A2F3A);
            g.drawString(font, Component.translatable("torletra.stall.title", s.owner()),
                    x, ry, 0xFFE4E7EE, false);
            String where = s.pos().getX() + ", " + s.pos().getY() + ", " + s.pos().getZ();
            String dist;
            if (s.dim().equals(here) && minecraft.player != null) {
                // Whole-block distance from the player to the stall block's centre, truncated by
                // the int cast.
                dist = Component.translatable("torletra.screen.stalls.distance",
                        (int) Math.sqrt(s.pos().distToCenterSqr(minecraft.player.position()))).getString();
            } else {
                // Keeps the text after the first colon, e.g. "minecraft:the_nether" gives
                // "the_nether"; with no colon, indexOf is -1 and the whole id is kept.
                dist = s.dim().substring(s.dim().indexOf(':') + 1);
            }
            g.drawString(font, where + "  ·  " + dist, x, ry + 11, 0xFFA4ACBA, false);

            // Preview of the stall's first listings; hovering one shows its price and stock.
            int ix = left + PANEL_W - PAD - ICONS * 18;
            for (int k = 0; k < Math.min(ICONS, s.listings().size()); k++) {
                var l = s.listings().get(k);
                var st = new ItemStack(l.item());
                int cx = ix + k * 18, cy = ry + 1;
                ScreenStyle.renderItem(g, st, cx, cy);
                if (mouseX >= cx && mouseX < cx + 16 && mouseY >= cy && mouseY < cy + 16) {
                    hoverStack = st;
                    hoverListing = l;
                }
            }
            if (s.listings().size() > ICONS) {
                String more = "+" + (s.listings().size() - ICONS);
                // Count of unshown listings, drawn just left of the first icon.
                g.drawString(font, more, ix - font.width(more) - 3, ry + 6, 0xFFA4ACBA, false);
            }
        }
        // The hovered listing is remembered across rows and its tooltip is drawn after the loop,
        // so it lies over every row.
        if (hoverStack != null) {
            List<Component> lines = new ArrayList<>(ScreenStyle.tooltip(minecraft, hoverStack));
            lines.add(Component.translatable("torletra.stall.each",
                    Money.format(hoverListing.price())).withStyle(ChatFormatting.GOLD));
            lines.add(Component.translatable("torletra.screen.stalls.in_stock", hoverListing.count())
                    .withStyle(ChatFormatting.GRAY));
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
