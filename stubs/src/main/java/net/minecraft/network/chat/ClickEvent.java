// Stand-in for Minecraft: net.minecraft.network.chat.ClickEvent.
package net.minecraft.network.chat;

import java.util.Locale;

public class ClickEvent {
    public enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD;

        public String getName() { return name().toLowerCase(Locale.ROOT); }

        public static Action byName(String n) {
            for (Action a : values()) if (a.getName().equals(n)) return a;
            return null;
        }
    }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() { return action; }
    public String getValue() { return value; }

    @Override public boolean equals(Object o) {
        // A null value throws here, while the game's equals and hashCode treat null values as
        // equal.
        return o instanceof ClickEvent c && c.action == action && c.value.equals(value);
    }
    @Override public int hashCode() { return action.hashCode() * 31 + value.hashCode(); }
    @Override public String toString() { return "ClickEvent{" + action + ", " + value + "}"; }
}
