// Stand-in for Minecraft: net.minecraft.client.gui.LayeredDraw, the HUD's ordered drawing layers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    public interface Layer {
        void render(GuiGraphics g, DeltaTracker deltaTracker);
    }

    private final List<Layer> layers = new ArrayList<>();

    public LayeredDraw add(Layer layer) {
        layers.add(layer);
        return this;
    }

    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        for (Layer l : layers) {
            // Layers get no 200-unit z step between them, unlike Minecraft's LayeredDraw.
            g.pose().pushPose();
            l.render(g, deltaTracker);
            g.pose().popPose();
        }
    }
}
