// Stand-in for Minecraft: net.minecraft.client.Screenshot, writes the last painted frame as a PNG.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {}

    public static void grab(File gameDirectory, RenderTarget target, Consumer<Component> messages) {
        grab(gameDirectory, null, target, messages);
    }

    /** Writes gameDirectory/screenshots/name (a time-stamped name when null); the main target shows the frame painted now. */
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        Minecraft mc = Minecraft.getInstance();
        if (target == mc.getMainRenderTarget()) mc.renderFrame(DeltaTracker.ONE);
        File dir = new File(gameDirectory, "screenshots");
        File out = new File(dir, name != null ? name
                : new java.text.SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new java.util.Date()) + ".png");
        try {
            dir.mkdirs();
            ImageIO.write(target.image(), "png", out);
            messages.accept(Component.translatable("screenshot.success", out.getName()));
        } catch (IOException e) {
            messages.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
}
