// Stand-in for Minecraft: net.minecraft.client.gui.components.toasts.ToastComponent, keeps the toasts shown.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    private final List<Toast> shown = new ArrayList<>();

    public void addToast(Toast toast) {
        shown.add(toast);
        System.out.println("[toast] " + toast.text());
    }

    public List<Toast> shown() { return shown; }

    public void clear() { shown.clear(); }
}
