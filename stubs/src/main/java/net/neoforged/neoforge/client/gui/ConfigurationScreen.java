// Stand-in for NeoForge: net.neoforged.neoforge.client.gui.ConfigurationScreen.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Lists a mod's config values, one "file: key = value" line each; Esc returns to the parent screen. */
public class ConfigurationScreen extends Screen {
    private final ModContainer container;
    private final Screen parent;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        super(Component.literal(container.getModInfo().getDisplayName() + " configuration"));
        this.container = container;
        this.parent = parent;
    }

    /**
     * This only draws read-only text lines, whereas NeoForge's screen offers editable option lists
     * with buttons.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int y = 8;
        g.drawString(font, title, 8, y, 0xFFFFFF);
        for (ModConfig cfg : container.getConfigs()) {
            for (ModConfigSpec.ConfigValue<?> v : cfg.getSpec().entries()) {
                y += 10;
                Object value = cfg.getSpec().isLoaded() ? v.get() : "(not loaded)";
                g.drawString(font, cfg.getFileName() + ": " + String.join(".", v.getPath()) + " = " + value, 8, y, 0xC0C0C0);
            }
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
