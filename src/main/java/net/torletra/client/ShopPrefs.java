package net.torletra.client;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.torletra.TorleTra;

/**
 * "Shop memory": favorited items, the most-recently-bought, price targets and shown tips,
 * persisted to a small client file.
 */
public final class ShopPrefs {
    private ShopPrefs() {}

    private static final int MAX_RECENT = 36;
    private static final java.util.Set<Item> FAVORITES = new java.util.LinkedHashSet<>();
    private static final java.util.List<Item> RECENT = new java.util.ArrayList<>();
    /** One-shot tips already shown. */
    private static final java.util.Set<String> TIPS = new java.util.LinkedHashSet<>();
    private static boolean loaded;

    private static java.nio.file.Path file() {
        return net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config").resolve("torletra-shop.txt");
    }

    private static void load() {
        if (loaded) return;
        // The flag is set before reading, so a failed read is not retried and the lists start
        // empty.
        loaded = true;
        try {
            java.nio.file.Path p = file();
            if (!java.nio.file.Files.exists(p)) return;
            for (String line : java.nio.file.Files.readAllLines(p, java.nio.charset.StandardCharsets.UTF_8)) {
                // Each line is <prefix>:<value>.
                int c = line.indexOf(':');
                // Lines without a colon are skipped.
                if (c < 0) continue;
                if (line.startsWith("target:")) { // target:<cents>:<item id>
                    // The limit of 3 keeps the item id's own colon: "target:150:minecraft:stone"
                    // gives ["target", "150", "minecraft:stone"].
                    String[] parts = line.split(":", 3);
                    if (parts.length == 3) {
                        var tid = net.minecraft.resources.ResourceLocation.tryParse(parts[2].trim());
                        // An unknown item or a bad number drops the entry. The next save then
                        // leaves it out of the file.
                        try { if (tid != null && BuiltInRegistries.ITEM.containsKey(tid))
                            TARGETS.put(BuiltInRegistries.ITEM.get(tid), Long.parseLong(parts[1]));
                        } catch (NumberFormatException ignored) {}
                    }
                    continue;
                }
                if (line.startsWith("tip:")) { TIPS.add(line.substring(4).trim()); continue; }
                // The value is everything after the first colon: "fav:minecraft:stone" gives
                // "minecraft:stone".
                var id = net.minecraft.resources.ResourceLocation.tryParse(line.substring(c + 1).trim());
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) continue;
                Item item = BuiltInRegistries.ITEM.get(id);
                if (line.startsWith("fav:")) FAVORITES.add(item);
                else if (line.startsWith("recent:") && RECENT.size() < MAX_RECENT) RECENT.add(item);
            }
        } catch (java.io.IOException | RuntimeException e) {
            TorleTra.LOGGER.warn("Quest Bridge: couldn't read shop favorites: {}", e.toString());
        }
    }

    /**
     * This rewrites the whole file from memory. Lines may come in any order, since load sorts them
     * by prefix.
     */
    private static void save() {
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (Item i : FAVORITES) lines.add("fav:" + BuiltInRegistries.ITEM.getKey(i));
        for (Item i : RECENT) lines.add("recent:" + BuiltInRegistries.ITEM.getKey(i));
        for (String t : TIPS) lines.add("tip:" + t);
        for (Map.Entry<Item, Long> e : TARGETS.entrySet())
            lines.add("target:" + e.getValue() + ":" + BuiltInRegistries.ITEM.getKey(e.getKey()));
        try {
            java.nio.file.Files.createDirectories(file().getParent());
            java.nio.file.Files.write(file(), lines, java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            TorleTra.LOGGER.warn("Quest Bridge: couldn't save shop favorites: {}", e.toString());
        }
    }

    public static boolean isFavorite(Item item) {
        load();
        return FAVORITES.contains(item);
    }

    /** Returns the new state. */
    public static boolean toggleFavorite(Item item) {
        load();
        // remove returns true when the item was a favorite, so "now" is the new state.
        boolean now = !FAVORITES.remove(item);
        if (now) FAVORITES.add(item);
        save();
        // Favorites are part of the watchlist — resend it.
        ClientShopData.sendWatchlist();
        return now;
    }

    // ----- price targets, in cents ------------------------------------------------------------

    private static final java.util.Map<Item, Long> TARGETS = new java.util.LinkedHashMap<>();

    /** The target for this item (0 = none). Targets persist with the favorites. */
    public static long target(Item item) {
        load();
        return TARGETS.getOrDefault(item, 0L);
    }

    public static void setTarget(Item item, long cents) {
        load();
        // Zero or a negative amount clears the target.
        if (cents > 0) TARGETS.put(item, cents); else TARGETS.remove(item);
        save();
        ClientShopData.sendWatchlist();
    }

    /** Immutable snapshot of the targets. */
    public static java.util.Map<Item, Long> targets() {
        load();
        return java.util.Map.copyOf(TARGETS);
    }

    public static java.util.List<Item> favorites() {
        load();
        return java.util.List.copyOf(FAVORITES);
    }

    /** Record a purchase — most-recent first, capped. */
    public static void bought(Item item) {
        load();
        RECENT.remove(item);
        // The item is moved to the front, so it never appears twice in the row.
        RECENT.add(0, item);
        while (RECENT.size() > MAX_RECENT) RECENT.remove(RECENT.size() - 1);
        save();
    }

    private static final net.minecraft.client.gui.components.toasts.SystemToast.SystemToastId TIP_TOAST =
            new net.minecraft.client.gui.components.toasts.SystemToast.SystemToastId(12000);

    /**
     * Shows a one-shot hint as a toast, once per key until the tips are reset. Gated by the tips
     * config; pass the key without the "torletra.tip." prefix.
     */
    public static void tip(String key) {
        load();
        // The config may not be readable yet; show the tip in that case.
        try { if (!ClientConfig.TIPS.get()) return; } catch (Throwable ignored) {}
        // add is false when the key was already shown. The key is saved before the toast appears.
        if (!TIPS.add(key)) return;
        save();
        var mc = net.minecraft.client.Minecraft.getInstance();
        mc.getToasts().addToast(net.minecraft.client.gui.components.toasts.SystemToast.multiline(mc, TIP_TOAST,
                Component.translatable("torletra.tip.title"),
                Component.translatable("torletra.tip." + key)));
    }

    /** "Re-enable hints" — forget which tips were shown. */
    public static void resetTips() {
        load();
        TIPS.clear();
        save();
    }

    /** Where in the recent row an item sits, or -1. */
    public static int recentIndex(Item item) {
        load();
        return RECENT.indexOf(item);
    }
}
