package net.torletra.client;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import net.torletra.TorleTra;

import org.jetbrains.annotations.Nullable;

/**
 * Opens the screen of an installed chunk-claim mod (FTB Chunks or Open Parties and Claims):
 * through its classes by reflection where possible, otherwise by pressing the mod's own key binding.
 */
public final class ClaimModScreens {
    private ClaimModScreens() {}

    /**
     * @param keyHints  ordered keyword sets; a key binding whose name contains every keyword of
     *                  one set is taken as the key that opens the mod's screen.
     */
    public record ClaimMod(String modId, String displayName, String[][] keyHints) {}

    /**
     * Hint sets are tried in order, so the more specific ones come first.
     */
    private static final ClaimMod FTB_CHUNKS = new ClaimMod("ftbchunks", "FTB Chunks",
            new String[][]{{"ftbchunks", "claim"}, {"ftbchunks", "chunk"}, {"ftbchunks", "map"}});
    private static final ClaimMod OPAC = new ClaimMod("openpartiesandclaims", "Open Parties and Claims",
            new String[][]{{"xaero_pac", "menu"}, {"xaero_pac"}, {"openpartiesandclaims"}, {"pac", "claim"}});

    @Nullable
    public static ClaimMod installed() {
        var mods = ModList.get();
        // When both mods are loaded, FTB Chunks wins.
        if (mods.isLoaded(FTB_CHUNKS.modId())) return FTB_CHUNKS;
        if (mods.isLoaded(OPAC.modId())) return OPAC;
        return null;
    }

    /** Close the current screen and open the claims mod's own screen; false when no supported mod is loaded. */
    public static boolean open(Minecraft mc) {
        var mod = installed();
        if (mod == null) return false;
        // The current screen is closed even when no claim screen opens afterwards.
        mc.setScreen(null);
        // FTB Chunks: try its screen classes first, then fall back to the key binding.
        if (mod == FTB_CHUNKS && openFtbChunks()) return true;
        return pressKey(mc, mod);
    }

    /** Tries known FTB Chunks entry points by reflection: static methods are called directly,
     *  others on the class's INSTANCE. */
    private static boolean openFtbChunks() {
        // The first entry point that works wins. A missing class, method or INSTANCE field just
        // moves on to the next one.
        for (var signature : new String[][]{
                {"dev.ftb.mods.ftbchunks.client.gui.ChunkScreen", "openChunkScreen"},
                {"dev.ftb.mods.ftbchunks.client.FTBChunksClient", "openGui"},
                {"dev.ftb.mods.ftbchunks.client.gui.LargeMapScreen", "openMap"}}) {
            try {
                var cls = Class.forName(signature[0]);
                // Only a public method with no parameters is found.
                var method = cls.getMethod(signature[1]);
                if (Modifier.isStatic(method.getModifiers())) method.invoke(null);
                else method.invoke(cls.getField("INSTANCE").get(null));
                return true;
            } catch (Throwable ignored) { }
        }
        return false;
    }

    /** Presses the first key binding matching one of the mod's hints; false if none could be pressed. */
    private static boolean pressKey(Minecraft mc, ClaimMod mod) {
        for (String[] keywords : mod.keyHints()) {
            for (KeyMapping key : mc.options.keyMappings) {
                // Matched against the lowercased translation key with Locale.ROOT, so the match
                // doesn't depend on the player's locale.
                String translationKey = key.getName().toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : keywords) all &= translationKey.contains(word);
                if (!all) continue;
                try {
                    // Simulate one press: consumeClick() reads clickCount.
                    Field count = KeyMapping.class.getDeclaredField("clickCount");
                    count.setAccessible(true);
                    // Adds to the pending count, so clicks already queued aren't lost.
                    count.setInt(key, count.getInt(key) + 1);
                    // Only the first matching binding is pressed.
                    return true;
                } catch (Throwable t) {
                    TorleTra.LOGGER.debug("Quest Bridge: could not press {}: {}", key.getName(), t.toString());
                }
            }
        }
        return false;
    }
}
