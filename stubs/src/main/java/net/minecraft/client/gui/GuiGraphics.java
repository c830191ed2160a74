// Stand-in for Minecraft: net.minecraft.client.gui.GuiGraphics, paints GUI fills, text and items onto a BufferedImage.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

public class GuiGraphics {
    /** One piece of text or item drawn this frame, at GUI coordinates after the pose. */
    public record Drawn(String kind, String text, int x, int y) {}

    private final BufferedImage image;
    private final Graphics2D g2;
    private final int guiWidth, guiHeight;
    private final float pixelScale;
    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();
    private static boolean textFailed;

    public GuiGraphics(BufferedImage image, int guiWidth, int guiHeight) {
        this.image = image;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.pixelScale = (float) image.getWidth() / Math.max(1, guiWidth);
        this.g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public PoseStack pose() { return pose; }

    public int guiWidth() { return guiWidth; }

    public int guiHeight() { return guiHeight; }

    public BufferedImage image() { return image; }

    /**
     * Not part of Minecraft: every text, item and tooltip drawn is recorded here with its
     * position, so a frame can be inspected.
     */
    public List<Drawn> drawn() { return drawn; }

    /**
     * This does nothing because painting here is immediate, whereas Minecraft's flush draws the
     * batches it has buffered.
     */
    public void flush() {}

    private Vector3f at(float x, float y) {
        return pose.last().pose().transformPosition(x, y, 0, new Vector3f());
    }

    private float poseScale() {
        return pose.last().pose().getScale(new Vector3f()).x;
    }

    private static Color color(int argb) {
        return new Color(argb, true);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Vector3f a = at(Math.min(x1, x2), Math.min(y1, y2));
        Vector3f b = at(Math.max(x1, x2), Math.max(y1, y2));
        int px = Math.round(Math.min(a.x, b.x) * pixelScale), py = Math.round(Math.min(a.y, b.y) * pixelScale);
        int pw = Math.round(Math.abs(b.x - a.x) * pixelScale), ph = Math.round(Math.abs(b.y - a.y) * pixelScale);
        if (pw <= 0 || ph <= 0) return;
        g2.setColor(color(color));
        g2.fillRect(px, py, pw, ph);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        // Text colours without alpha bits are drawn opaque.
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        Vector3f p = at(x, y);
        drawn.add(new Drawn("text", text, Math.round(p.x), Math.round(p.y)));
        paintText(text, p, color, shadow);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        // Only plain text is drawn, so the component's own colours and styles are dropped, which
        // Minecraft would render.
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, Font.plain(text), x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, Font.plain(text), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        drawCenteredString(font, Font.plain(text), centerX, y, color);
    }

    private void paintText(String text, Vector3f p, int color, boolean shadow) {
        if (textFailed) return;
        try {
            // Text uses a system sans-serif font sized to 8 GUI pixels rather than Minecraft's
            // glyphs, so painted widths can differ from Font.width.
            float size = 8f * poseScale() * pixelScale;
            if (size < 1f) return;
            g2.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, Math.max(1, Math.round(size))));
            int px = Math.round(p.x * pixelScale), py = Math.round((p.y + 7 * poseScale()) * pixelScale);
            if (shadow) {
                g2.setColor(color((color & 0xFCFCFC) >> 2 | (color & 0xFF000000)));
                g2.drawString(text, px + Math.round(pixelScale), py + Math.round(pixelScale));
            }
            g2.setColor(color(color));
            g2.drawString(text, px, py);
        } catch (Throwable t) {
            // A machine without fonts still records the text; it just is not painted.
            textFailed = true;
        }
    }

    /** Items are painted as a 16x16 square coloured from the item id, labelled with its first letters. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        int hash = id.hashCode();
        fill(x, y, x + 16, y + 16, 0xFF000000 | (hash & 0x7F7F7F) | 0x303030);
        renderOutline(x, y, 16, 16, 0xFF101010);
        Vector3f p = at(x, y);
        drawn.add(new Drawn("item", id, Math.round(p.x), Math.round(p.y)));
        String path = id.substring(id.indexOf(':') + 1);
        String label = path.length() > 2 ? path.substring(0, 2) : path;
        paintText(label, at(x + 2, y + 4), 0xFFFFFFFF, false);
    }

    public void renderItem(LivingEntity entity, ItemStack stack, int x, int y, int seed) {
        // The entity and seed are ignored here; Minecraft passes them to the item model.
        renderItem(stack, x, y);
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
        renderItem(stack, x, y);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        renderItemDecorations(font, stack, x, y, null);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String countText) {
        if (stack == null || stack.isEmpty()) return;
        // Only the count is drawn; Minecraft also draws the durability bar and the cooldown
        // overlay.
        if (stack.getCount() != 1 || countText != null) {
            String s = countText == null ? String.valueOf(stack.getCount()) : countText;
            pose.pushPose();
            pose.translate(0, 0, 200);
            drawString(font, s, x + 19 - 2 - font.width(s), y + 6 + 3, 0xFFFFFFFF, true);
            pose.popPose();
        }
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        renderComponentTooltip(font, List.of(text), x, y);
    }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        List<String> plain = new ArrayList<>();
        for (FormattedCharSequence l : lines) plain.add(Font.plain(l));
        paintTooltip(font, plain, x, y);
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        renderComponentTooltip(font, net.minecraft.client.gui.screens.Screen.getTooltipFromItem(
                net.minecraft.client.Minecraft.getInstance(), stack), x, y);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        List<String> plain = new ArrayList<>();
        for (Component c : lines) plain.add(c.getString());
        paintTooltip(font, plain, x, y);
    }

    private void paintTooltip(Font font, List<String> lines, int x, int y) {
        if (lines.isEmpty()) return;
        int w = 0;
        for (String l : lines) w = Math.max(w, font.width(l));
        int h = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
        int tx = x + 12, ty = y - 12;
        if (tx + w + 4 > guiWidth) tx = Math.max(4, x - 16 - w);
        if (ty + h + 4 > guiHeight) ty = guiHeight - h - 4;
        ty = Math.max(4, ty);
        pose.pushPose();
        pose.translate(0, 0, 400);
        fill(tx - 3, ty - 3, tx + w + 3, ty + h + 3, 0xF0100010);
        // The border is one flat colour; Minecraft shades it as a vertical gradient.
        renderOutline(tx - 3, ty - 3, w + 6, h + 6, 0x505000FF);
        int ly = ty;
        for (int i = 0; i < lines.size(); i++) {
            drawn.add(new Drawn("tooltip", lines.get(i), tx, ly));
            paintText(lines.get(i), at(tx, ly), 0xFFFFFFFF, true);
            ly += i == 0 ? 12 : 10;
        }
        pose.popPose();
    }
}
