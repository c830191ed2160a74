package net.torletra.client.screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.torletra.TorleTra;
import net.torletra.reward.QuestLevel;
import net.torletra.util.Money;

/** Shared look of the Quest Bridge screens: panel framing, the colour palette and
 *  defensively wrapped item drawing, so one broken item never takes a whole screen down. */
final class ScreenStyle {

    //Panel frame and its top accent rule.
    static final int PANEL_BG = 0xEE1B1E24;
    static final int PANEL_EDGE = 0xFF3A404C;
    static final int ACCENT = 0xFFE0A93B;
    //Item slot cells.
    static final int SLOT_BG = 0xFF262A33;
    static final int SLOT_HOVER = 0xFF3C4352;
    //Titled sections inside a panel.
    static final int SECTION = 0xFF2A2F3A;
    //Text palette shared by the Quest Bridge screens.
    static final int TITLE = 0xFFF2E3B8;
    static final int TEXT = 0xFFE4E7EE;
    static final int MUTED = 0xFFA4ACBA;
    static final int MONEY = 0xFF7EE08A;
    //Red for prices the player cannot afford.
    static final int TOO_EXPENSIVE = 0xFFE07A7A;
    //Selling: accent and price colour.
    static final int SELL_ACCENT = 0xFF4FB3A5;
    static final int SELL_PRICE = 0xFFF0C060;

    /** Panel background plus a 2px accent across the top (defaults to {@link #ACCENT}). */
    static void drawPanel(GuiGraphics g, int x, int y, int w, int h) {
        drawPanel(g, x, y, w, h, ACCENT);
    }

    /** Panel with a 1px edge, background and a 2px accent across the top in the given colour. */
    static void drawPanel(GuiGraphics g, int x, int y, int w, int h, int accent) {
        // The edge fill is one pixel larger on every side and the background covers its inside,
        // which leaves a 1px frame. This order must stay.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, PANEL_EDGE);
        g.fill(x, y, x + w, y + h, PANEL_BG);
        // Alpha is forced to opaque, so an RGB-only accent still shows.
        g.fill(x, y, x + w, y + 2, accent | 0xFF000000);
    }

    /** Tier colour as a full ARGB value for fills (alpha forced on). */
    static int tierColor(QuestLevel tier) {
        Integer c = tier.color.getColor();
        // A formatting with no colour yields null and is drawn white.
        return 0xFF000000 | (c == null ? 0xFFFFFF : c);
    }

    /** An amount in cents as text, via {@link Money#format}. */
    static String formatMoney(long cents) {
        return Money.format(cents);
    }

    //Items already logged as having the missing model; the check only runs with
    //-Dtorletra.logMissingModels set.
    private static final Set<String> MISSING_LOGGED = new HashSet<>();

    /** Draw an item, swallowing any render error so one broken item cannot throw out
       of the screen renderer; a failed item is drawn as a filled square. */
    static void renderItem(GuiGraphics g, ItemStack stack, int x, int y) {
        try {
            // The system property is read on every call, so the check costs nothing unless it is
            // set.
            if (Boolean.getBoolean("torletra.logMissingModels")) {
                Minecraft mc = Minecraft.getInstance();
                BakedModel model = mc.getItemRenderer().getModel(stack, mc.level, null, 0);
                // The key is the stack text plus its component patch. add() returns false for a
                // key already seen, so each stack is logged once.
                if (model == mc.getModelManager().getMissingModel() && MISSING_LOGGED.add(stack.toString() + stack.getComponentsPatch())) {
                    TorleTra.LOGGER.info("QB-SMOKE missing model: {} {}",
                            stack, stack.getComponentsPatch());
                }
            }
            //Render with the local player as owner when there is one.
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) g.renderItem(mc.player, stack, x, y, 0);
            else g.renderItem(stack, x, y);
        } catch (Throwable t) {
            // On failure a dark red 16x16 square fills the item's slot.
            g.fill(x, y, x + 16, y + 16, 0xFF802020);
        }
    }

    //Count and durability bar over a drawn stack, swallowing any render error like renderItem.
    static void renderDecorations(GuiGraphics g, Font font, ItemStack stack, int x, int y) {
        try {
            g.renderItemDecorations(font, stack, x, y);
        } catch (Throwable ignored) {}
    }

    static void renderDecorations(GuiGraphics g, Font font, ItemStack stack, int x, int y, String countOverride) {
        try {
            g.renderItemDecorations(font, stack, x, y, countOverride);
        } catch (Throwable ignored) {}
    }

    /** The item's tooltip, or at worst its id. */
    static List<Component> tooltip(Minecraft mc, ItemStack stack) {
        try {
            // Copied into a new list so callers can append lines.
            return new ArrayList<>(Screen.getTooltipFromItem(mc, stack));
        } catch (Throwable t) {
            List<Component> l = new ArrayList<>();
            // If the tooltip throws, the registry id is shown instead.
            l.add(Component.literal(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
            return l;
        }
    }

    /** The item's display name, or its id. */
    static String name(ItemStack stack) {
        try {
            return stack.getHoverName().getString();
        } catch (Throwable t) {
            return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        }
    }

    private ScreenStyle() {}
}
