// Stand-in for Minecraft: net.minecraft.client.gui.screens.inventory.AbstractContainerScreen, a screen over a menu's slots.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/**
 * Slot clicks do nothing here; the real screen passes them to the menu.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T menu;
    protected final Inventory playerInventory;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos, topPos;
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public T getMenu() { return menu; }

    public int getGuiLeft() { return leftPos; }

    public int getGuiTop() { return topPos; }

    public int getXSize() { return imageWidth; }

    public int getYSize() { return imageHeight; }

    public Slot getSlotUnderMouse() { return hoveredSlot; }

    /** The slot whose 16x16 cell holds the point, or null. */
    public Slot findSlot(double mx, double my) {
        for (Slot s : menu.slots) {
            int sx = leftPos + s.x, sy = topPos + s.y;
            if (mx >= sx - 1 && mx < sx + 17 && my >= sy - 1 && my < sy + 17) return s;
        }
        return null;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        // A flat grey fill replaces the real class's abstract renderBg call.
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        g.drawString(font, title, leftPos + 8, topPos + 6, 0xFF404040, false);
        hoveredSlot = findSlot(mouseX, mouseY);
        for (Slot s : menu.slots) {
            int sx = leftPos + s.x, sy = topPos + s.y;
            g.fill(sx, sy, sx + 16, sy + 16, s == hoveredSlot ? 0xFFA0A0A0 : 0xFF8B8B8B);
            g.renderItem(s.getItem(), sx, sy);
            g.renderItemDecorations(font, s.getItem(), sx, sy);
        }
        renderWidgets(g, mouseX, mouseY, partialTick);
        if (hoveredSlot != null && hoveredSlot.hasItem() && menu.getCarried().isEmpty())
            g.renderTooltip(font, hoveredSlot.getItem(), mouseX, mouseY);
    }

    /** The inventory key closes a container screen, as Escape does. */
    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Number keys don't swap the hovered item with the hotbar here, unlike the real screen.
        if (super.keyPressed(key, scan, mods)) return true;
        if (minecraft.options.keyInventory.matches(key, scan)) {
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public void mouseMoved(double mx, double my) {
        super.mouseMoved(mx, my);
        hoveredSlot = findSlot(mx, my);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
