// Stand-in for Minecraft: net.minecraft.client.gui.components.DebugScreenOverlay, the F3 screen toggle.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean shown;

    public boolean showDebugScreen() { return shown; }

    public void toggleOverlay() { shown = !shown; }
}
