// Stand-in for Minecraft: net.minecraft.client.gui.screens.ConfirmScreen, a yes/no question.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;
    protected Component yesButton = Component.translatable("gui.yes");
    protected Component noButton = Component.translatable("gui.no");

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yes, Component no) {
        this(callback, title, message);
        this.yesButton = yes;
        this.noButton = no;
    }

    public Component getMessage() { return message; }

    @Override
    protected void init() {
        // The button row stays at height / 6 + 96 however long the message is here, unlike
        // Minecraft, which clamps it below the wrapped message and above height - 24.
        int y = height / 6 + 96;
        addRenderableWidget(Button.builder(yesButton, b -> callback.accept(true)).bounds(width / 2 - 155, y, 150, 20).build());
        addRenderableWidget(Button.builder(noButton, b -> callback.accept(false)).bounds(width / 2 + 5, y, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 70, 0xFFFFFFFF);
        int y = 90;
        for (String line : font.wrap(message.getString(), width - 50)) {
            g.drawCenteredString(font, line, width / 2, y, 0xFFFFFFFF);
            y += font.lineHeight;
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == 256) {
            callback.accept(false);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }
}
