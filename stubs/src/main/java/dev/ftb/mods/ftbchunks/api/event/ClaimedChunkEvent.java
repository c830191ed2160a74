// Stand-in for FTB Chunks: the claim/unclaim events and their listeners.
package dev.ftb.mods.ftbchunks.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import net.minecraft.commands.CommandSourceStack;

/** Listeners live for the whole JVM, like the mod's own registration. */
public final class ClaimedChunkEvent {
    public static final Hook<After> AFTER_CLAIM = new Hook<>("AFTER_CLAIM");
    public static final Hook<After> AFTER_UNCLAIM = new Hook<>("AFTER_UNCLAIM");

    private ClaimedChunkEvent() {}

    /** Told after a chunk was claimed or unclaimed; {@code source} is who did it. */
    public interface After {
        void after(CommandSourceStack source, ClaimedChunk chunk);
    }

    public static final class Hook<T> {
        private final String name;
        private final List<T> listeners = new CopyOnWriteArrayList<>();

        private Hook(String name) { this.name = name; }

        public void register(T listener) { listeners.add(listener); }

        public List<T> listeners() { return listeners; }

        @Override public String toString() { return name + listeners; }
    }
}
