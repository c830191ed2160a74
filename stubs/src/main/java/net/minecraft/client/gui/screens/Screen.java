// Stand-in for Minecraft: net.minecraft.client.gui.screens.Screen, a GUI screen holding widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public abstract class Screen implements GuiEventListener, Renderable {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private Component deferredTooltip;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    /** Called when the screen is opened or resized: sets the size and rebuilds the widgets. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused((GuiEventListener) null);
        init();
        // Only ScreenEvent.Init.Post is posted here; NeoForge also posts a cancellable Init.Pre
        // before init() runs.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this));
    }

    public void resize(Minecraft minecraft, int width, int height) {
        init(minecraft, width, height);
    }

    protected void init() {}

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused((GuiEventListener) null);
        init();
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        children.remove(widget);
        if (widget instanceof Renderable r) renderables.remove(r);
        if (focused == widget) setFocused((GuiEventListener) null);
    }

    /** Adds a widget from outside the screen (screen events hand widgets in this way). */
    public void addEventWidget(GuiEventListener widget) {
        children.add(widget);
        if (widget instanceof Renderable r) renderables.add(r);
    }

    public void removeEventWidget(GuiEventListener widget) {
        removeWidget(widget);
    }

    public List<? extends GuiEventListener> children() { return children; }

    public List<Renderable> renderables() { return renderables; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        renderWidgets(g, mouseX, mouseY, partialTick);
    }

    /** Draws the widgets, then the tooltip asked for this frame. */
    protected void renderWidgets(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(renderables)) r.render(g, mouseX, mouseY, partialTick);
        if (deferredTooltip != null) {
            // A widget's tooltip is wrapped to 170 pixels (and at its line breaks), as the game does.
            g.renderTooltip(font, font.split(deferredTooltip, 170), mouseX, mouseY);
            deferredTooltip = null;
        }
    }

    /**
     * A flat fill only, unlike Minecraft, which blurs the world behind the screen or draws the
     * title panorama, plus its menu background.
     */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Over the world a dark veil, with no world a plain dark backdrop.
        g.fill(0, 0, width, height, minecraft != null && minecraft.level != null ? 0xA0101010 : 0xFF202020);
    }

    public void renderTransparentBackground(GuiGraphics g) {
        g.fill(0, 0, width, height, 0xA0101010);
    }

    public void setTooltipForNextRenderPass(Component tooltip) {
        deferredTooltip = tooltip;
    }

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void tick() {}

    public void added() {}

    public void removed() {}

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    @Override
    public void setFocused(boolean focused) {}

    @Override
    public boolean isFocused() { return true; }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(key, scan, mods)) return true;
        // Only Tab moves the focus here; Minecraft also moves it with the arrow keys.
        if (key == 258) {
            moveFocus((mods & 1) != 0);
            return true;
        }
        return false;
    }

    /** Tab moves the focus to the next (shift: previous) active widget. */
    private void moveFocus(boolean back) {
        List<GuiEventListener> able = new ArrayList<>();
        for (GuiEventListener c : children)
            if (!(c instanceof AbstractWidget w) || w.isActive()) able.add(c);
        if (able.isEmpty()) return;
        int i = able.indexOf(focused);
        int next = i < 0 ? (back ? able.size() - 1 : 0) : Math.floorMod(i + (back ? -1 : 1), able.size());
        setFocused(able.get(next));
    }

    @Override
    public boolean charTyped(char ch, int mods) {
        return focused != null && focused.charTyped(ch, mods);
    }

    @Override
    public boolean keyReleased(int key, int scan, int mods) {
        return focused != null && focused.keyReleased(key, scan, mods);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        for (GuiEventListener c : new ArrayList<>(children)) {
            if (c.mouseClicked(mx, my, button)) {
                if (children.contains(c)) setFocused(c);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Every child is offered the release in turn, unlike Minecraft, which gives it to the
        // dragged focus or to the child under the mouse.
        for (GuiEventListener c : new ArrayList<>(children)) if (c.mouseReleased(mx, my, button)) return true;
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Drags go to the focused widget for any button and with no dragging flag set by a press,
        // unlike Minecraft, which needs button 0 and a drag begun by a click.
        return focused != null && focused.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        for (GuiEventListener c : new ArrayList<>(children))
            if (c.isMouseOver(mx, my) && c.mouseScrolled(mx, my, sx, sy)) return true;
        return false;
    }

    @Override
    public void mouseMoved(double mx, double my) {
        for (GuiEventListener c : new ArrayList<>(children)) c.mouseMoved(mx, my);
    }

    @Override
    public boolean isMouseOver(double mx, double my) { return true; }

    public static boolean hasShiftDown() {
        return Minecraft.getInstance().keyboardHandler.isShiftDown();
    }

    public static boolean hasControlDown() {
        return Minecraft.getInstance().keyboardHandler.isControlDown();
    }

    public static boolean hasAltDown() {
        return Minecraft.getInstance().keyboardHandler.isAltDown();
    }

    /** The item's name (plus its id with advanced tooltips), then what ItemTooltipEvent listeners add. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        boolean advanced = minecraft.options.advancedItemTooltips;
        List<Component> lines = new ArrayList<>();
        // Minecraft builds this list from the stack's full tooltip, with lore, enchantments,
        // attributes and more, not just the name and id.
        lines.add(stack.getHoverName());
        if (advanced && !stack.isEmpty()) {
            lines.add(Component.literal(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, minecraft.player, lines,
                advanced ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL));
        return lines;
    }
}
