/*
 * Shows a seven-page guide in one panel, one page at a time. page is the only state. The arrow
 * buttons change it by one and rebuild, and their active flags keep it between 0 and PAGES - 1.
 * renderSafe uses page + 1 to build the translation keys for the title and body and wraps the body
 * to the panel width.
 */
package net.torletra.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * A paged, in-game player guide — a small "book" with the page number right-justified in the header.
 */
public class GuideScreen extends SafeScreen {

    /**
     * Must equal the number of guide pages in the translations. Their keys run from
     * torletra.guide.1 to torletra.guide.7, each with a matching .title key.
     */
    private static final int PAGES = 7;
    private static final int PANEL_W = 260;
    private static final int PANEL_H = 170;

    @Nullable
    private final Screen parent;
    /**
     * Zero-based; the key number and the "n/7" counter add one.
     */
    private int page;
    private int left, top;

    public GuideScreen(@Nullable Screen parent) {
        super(Component.translatable("torletra.guide.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        fit(PANEL_W, PANEL_H);
        left = (width - PANEL_W) / 2;
        top = (height - PANEL_H) / 2;
        // All three buttons share a row 26 px above the panel bottom.
        int y = top + PANEL_H - 26;

        Button back = Button.builder(Component.literal("\u25C0"), b -> {
            page--;
            rebuildWidgets();
        }).bounds(left + 10, y, 24, 20).build();
        // Disabled on the first page, so page never goes below 0.
        back.active = page > 0;
        addRenderableWidget(back);

        Button next = Button.builder(Component.literal("\u25B6"), b -> {
            page++;
            rebuildWidgets();
        }).bounds(left + PANEL_W - 34, y, 24, 20).build();
        // Disabled on the last page, so page never goes past PAGES - 1.
        next.active = page < PAGES - 1;
        addRenderableWidget(next);

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + PANEL_W / 2 - 40, y, 80, 20).build());
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        ScreenStyle.drawPanel(g, left, top, PANEL_W, PANEL_H);
    }

    @Override
    protected void renderSafe(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderSafe(g, mouseX, mouseY, partialTick);

        // Example: page 0 reads torletra.guide.1 and its .title key and shows "1/7".
        int n = page + 1;
        g.drawString(font, Component.translatable("torletra.guide." + n + ".title"),
                left + 12, top + 10, 0xFFE0A93B, false);
        Component count = Component.literal(n + "/" + PAGES);
        // Right-aligned by subtracting the text width from the inner right edge, 12 px in from the
        // panel edge.
        g.drawString(font, count, left + PANEL_W - 12 - font.width(count), top + 10, 0xFFA4ACBA, false);

        // Wrapped to the panel width minus 12 px margins on both sides.
        List<FormattedCharSequence> lines = font.split(
                Component.translatable("torletra.guide." + n), PANEL_W - 24);
        int y = top + 28;
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, left + 12, y, 0xFFE4E7EE, false);
            // Each wrapped line moves down 11 px.
            y += 11;
        }
    }

    @Override
    public void onClose() {
        // A null parent closes the GUI.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
