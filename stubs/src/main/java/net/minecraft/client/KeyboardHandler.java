// Stand-in for Minecraft: net.minecraft.client.KeyboardHandler, keys held down and the clipboard.
package net.minecraft.client;

import java.util.HashSet;
import java.util.Set;

public class KeyboardHandler {
    private final Set<Integer> held = new HashSet<>();
    /**
     * This is held in memory; Minecraft reads and writes the system clipboard instead.
     */
    private String clipboard = "";

    public void setDown(int key, boolean down) {
        if (down) held.add(key); else held.remove(key);
    }

    public boolean isDown(int key) { return held.contains(key); }

    public boolean isShiftDown() { return isDown(340) || isDown(344); }

    public boolean isControlDown() { return isDown(341) || isDown(345); }

    public boolean isAltDown() { return isDown(342) || isDown(346); }

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text == null ? "" : text; }
}
