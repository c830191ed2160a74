// Stand-in for Minecraft: net.minecraft.client.gui.components.toasts.Toast, a pop-up notice.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
    /** The notice as plain text, for logs and the console. */
    String text();
}
