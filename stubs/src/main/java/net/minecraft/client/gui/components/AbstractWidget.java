// Stand-in for Minecraft: net.minecraft.client.gui.components.AbstractWidget, a rectangle on a screen with a message.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    private int x, y;
    protected int width, height;
    private Component message;
    public boolean active = true;
    public boolean visible = true;
    protected boolean isHovered;
    private boolean focused;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public final void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        // Hover ignores any scissor area here, unlike Minecraft, which also needs the mouse point
        // inside it.
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        renderWidget(g, mouseX, mouseY, partialTick);
        if (isHovered && tooltip != null) {
            var screen = Minecraft.getInstance().screen;
            if (screen != null) screen.setTooltipForNextRenderPass(tooltip.message());
        }
    }

    protected abstract void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    public void onClick(double mx, double my) {}

    protected boolean clicked(double mx, double my) {
        return active && visible && isMouseOver(mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0 || !clicked(mx, my)) return false;
        // No click sound plays here, unlike Minecraft, which plays the widget's press sound before
        // onClick.
        onClick(mx, my);
        return true;
    }

    @Override
    public boolean isMouseOver(double mx, double my) {
        // Inactive widgets still count as under the mouse here, unlike Minecraft, where
        // isMouseOver also needs active.
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public boolean isHovered() { return isHovered; }

    public boolean isActive() { return active && visible; }

    public int getX() { return x; }

    public int getY() { return y; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public void setPosition(int x, int y) { this.x = x; this.y = y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setWidth(int width) { this.width = width; }

    public void setHeight(int height) { this.height = height; }

    public void setSize(int width, int height) { this.width = width; this.height = height; }

    public void setRectangle(int width, int height, int x, int y) {
        setSize(width, height);
        setPosition(x, y);
    }

    public int getRight() { return x + width; }

    public int getBottom() { return y + height; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    public Tooltip getTooltip() { return tooltip; }

    @Override
    public void setFocused(boolean focused) { this.focused = focused; }

    @Override
    public boolean isFocused() { return focused; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (message == null ? "" : message.getString()) + " @" + x + "," + y
                + " " + width + "x" + height + (active ? "" : " inactive") + (visible ? "" : " hidden") + "]";
    }
}
