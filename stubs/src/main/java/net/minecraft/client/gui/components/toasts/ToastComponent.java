// Stand-in for Minecraft: net.minecraft.client.gui.components.toasts.ToastComponent, keeps the toasts shown.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    private final List<Toast> shown = new ArrayList<>();
    private java.util.function.Consumer<Toast> listener = t -> System.out.println("[toast] " + t.text());

    public void addToast(Toast toast) {
        shown.add(toast);
        listener.accept(toast);
    }

    /** Where shown toasts are reported (the launcher prints and records them). */
    public void setListener(java.util.function.Consumer<Toast> listener) { this.listener = listener; }

    public List<Toast> shown() { return shown; }

    public void clear() { shown.clear(); }
}
