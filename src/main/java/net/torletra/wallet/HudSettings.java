/*
 * Holds one player's immutable money-HUD preferences: visibility, screen corner, which accounts to
 * show, and a list of ticked account names. CODEC reads every field with a default, so partial or
 * old saves still load. Its legacy layout field moves old top-left saves to the hotbar exactly
 * once. The with* methods never mutate; each returns a new record, and the compact constructor
 * freezes the picked list.
 */
package net.torletra.wallet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * How the money HUD looks, per player.
 */
public record HudSettings(boolean visible, Corner corner, Accounts accounts,
                          List<String> picked) {
    public static final String PERSONAL = "personal";

    public static final HudSettings DEFAULT = new HudSettings(true, Corner.HOTBAR, Accounts.ACTIVE, List.of());

    /**
     * Saving always writes layout 1, so the top-left to HOTBAR remap only hits saves with no
     * layout field (read as 0). Example: an old save with corner TOP_LEFT loads as HOTBAR. A
     * TOP_LEFT chosen later is saved with layout 1 and stays TOP_LEFT.
     */
    public static final Codec<HudSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("visible", true).forGetter(HudSettings::visible),
            // Stored by name; an unknown value falls back to the default.
            Codec.STRING.optionalFieldOf("corner", Corner.HOTBAR.name()).xmap(
                    s -> { var c = Corner.byName(s); return c == null ? Corner.HOTBAR : c; }, Corner::name).forGetter(HudSettings::corner),
            // Legacy field: saves without it (layout 0) that sat top-left move to the hotbar; new saves write 1.
            Codec.INT.optionalFieldOf("layout", 0).forGetter(h -> 1),
            Codec.STRING.optionalFieldOf("accounts", Accounts.ACTIVE.name()).xmap(
                    s -> { var a = Accounts.byName(s); return a == null ? Accounts.ACTIVE : a; }, Accounts::name).forGetter(HudSettings::accounts),
            Codec.STRING.listOf().optionalFieldOf("picked", List.of()).forGetter(HudSettings::picked)
    ).apply(i, (visible, corner, layout, accounts, picked) -> new HudSettings(
            visible,
            layout == 0 && corner == Corner.TOP_LEFT ? Corner.HOTBAR : corner,
            accounts, picked)));

    /**
     * List.copyOf returns an unmodifiable list and rejects null elements. That is why withPicked
     * edits a fresh ArrayList instead of the stored list.
     */
    public HudSettings { picked = List.copyOf(picked); }

    public HudSettings withVisible(boolean v) { return new HudSettings(v, corner, accounts, picked); }
    public HudSettings withCorner(Corner c) { return new HudSettings(visible, c, accounts, picked); }
    public HudSettings withAccounts(Accounts a) { return new HudSettings(visible, corner, a, picked); }

    /**
     * The lookup is lowercased with Locale.ROOT, so "Bank" matches a stored "bank". Names loaded
     * through CODEC are kept exactly as saved, though.
     */
    public boolean isPicked(String account) { return picked.contains(lower(account)); }

    /**
     * Removing before adding keeps the list free of repeats. Ticking an already picked account
     * moves it to the end, and unticking an unknown one changes nothing.
     */
    public HudSettings withPicked(String account, boolean on) {
        var copy = new ArrayList<>(picked);
        var key = lower(account);
        copy.remove(key);
        if (on) copy.add(key);
        return new HudSettings(visible, corner, accounts, copy);
    }

    private static String lower(String s) { return s.toLowerCase(Locale.ROOT); }

    public enum Corner {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, HOTBAR;

        /** Wraps any index into range. */
        public static Corner byIndex(int i) {
            var all = values();
            return all[Math.floorMod(i, all.length)];
        }

        public static Corner byName(String name) {
            // The match ignores case. A null or unmatched name returns null, and the codec maps
            // that to HOTBAR.
            for (var c : values()) if (c.name().equalsIgnoreCase(name)) return c;
            return null;
        }
    }

    public enum Accounts {
        ACTIVE,
        ALL,
        /** Only the accounts ticked in {@link HudSettings#picked()}. */
        PICKED;

        public static Accounts byName(String name) {
            for (var a : values()) if (a.name().equalsIgnoreCase(name)) return a;
            return null; // unknown -> caller falls back
        }

        /**
         * Cycles ACTIVE, ALL, PICKED, then back to ACTIVE.
         */
        public Accounts next() { return values()[(ordinal() + 1) % values().length]; }
    }
}
