// Stand-in for Minecraft: net.minecraft.client.gui.components.toasts.SystemToast, a titled text toast.
package net.minecraft.client.gui.components.toasts;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class SystemToast implements Toast {
    public static class SystemToastId {
        public final long displayTime;

        public SystemToastId(long displayTime) { this.displayTime = displayTime; }

        public SystemToastId() { this(5000L); }
    }

    private final SystemToastId id;
    private final Component title;
    private final List<String> lines;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.lines = message == null ? List.of() : List.of(message.getString());
    }

    private SystemToast(SystemToastId id, Component title, List<String> lines) {
        this.id = id;
        this.title = title;
        this.lines = lines;
    }

    public static SystemToast multiline(Minecraft mc, SystemToastId id, Component title, Component message) {
        // The message becomes plain wrapped strings, so its styling is lost, unlike Minecraft,
        // which keeps styled lines and widens the toast to fit them.
        return new SystemToast(id, title, mc.font.wrap(message.getString(), 200));
    }

    public SystemToastId id() { return id; }

    public Component title() { return title; }

    public List<String> lines() { return lines; }

    @Override
    public String text() {
        return title.getString() + (lines.isEmpty() ? "" : ": " + String.join(" ", lines));
    }
}
