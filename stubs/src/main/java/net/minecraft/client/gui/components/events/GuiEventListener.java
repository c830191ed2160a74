// Stand-in for Minecraft: net.minecraft.client.gui.components.events.GuiEventListener, receives mouse and key input.
package net.minecraft.client.gui.components.events;

/**
 * This stub has only the input callbacks and the focus flag, without Minecraft's focus-navigation
 * defaults such as nextFocusPath and getRectangle.
 */
public interface GuiEventListener {
    default void mouseMoved(double mx, double my) {}

    default boolean mouseClicked(double mx, double my, int button) { return false; }

    default boolean mouseReleased(double mx, double my, int button) { return false; }

    default boolean mouseDragged(double mx, double my, int button, double dx, double dy) { return false; }

    default boolean mouseScrolled(double mx, double my, double sx, double sy) { return false; }

    default boolean keyPressed(int key, int scan, int mods) { return false; }

    default boolean keyReleased(int key, int scan, int mods) { return false; }

    default boolean charTyped(char ch, int mods) { return false; }

    default boolean isMouseOver(double mx, double my) { return false; }

    void setFocused(boolean focused);

    boolean isFocused();
}
