package net.torletra.compat;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Quest title object to level label, kept separately for the server and the client side.
 * Titles are matched by identity; client labels win over server labels.
 */
public final class QuestLabels {
    /**
     * Whole maps are swapped in, never changed in place, so readers on other threads always see a
     * complete table.
     */
    private static volatile Map<Object, String> server = Map.of();
    private static volatile Map<Object, String> client = Map.of();
    /**
     * Per thread, so suppressing labels on one thread leaves the others labelled.
     */
    private static final ThreadLocal<Boolean> BYPASS = ThreadLocal.withInitial(() -> false);

    private QuestLabels() {
    }

    /** The level label for a title, or null when it is not a known quest title or labels are bypassed. */
    public static String labelFor(Object title) {
        if (BYPASS.get()) {
            return null;
        }

        final String c = client.get(title);
        // Client labels are checked first and win for the same title object.
        return c != null ? c : server.get(title);
    }

    public static void setServer(IdentityHashMap<Object, String> labels) {
        // An unmodifiable view of the map passed in, so the caller must not change that map
        // afterwards.
        server = Collections.unmodifiableMap(labels);
    }

    public static void setClient(IdentityHashMap<Object, String> labels) {
        client = Collections.unmodifiableMap(labels);
    }

    /**
     * Runs the action with quest title labels suppressed on this thread, so the action
     * sees the plain title.
     */
    public static <T> T raw(Supplier<T> action) {
        // The previous value is restored rather than false, so nested raw calls stay suppressed
        // until the outermost one returns.
        final boolean prev = BYPASS.get();
        BYPASS.set(true);
        try {
            return action.get();
        } finally {
            BYPASS.set(prev);
        }
    }

    static void clearClient() {
        client = Map.of();
    }
}
