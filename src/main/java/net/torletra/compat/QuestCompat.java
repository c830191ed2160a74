/*
 * Lists the quest add-ons the mod can pay through and checks which of them the mod loader has
 * loaded. logStatus writes one line per listed add-on, adding its payment note only when it is
 * loaded, and ends with a line saying currency is built in.
 */
package net.torletra.compat;

import java.util.List;

import net.neoforged.fml.ModList;
import net.torletra.TorleTra;

/**
 * Quest-system add-ons and their detection.
 */
public final class QuestCompat {
    public record Addon(String modId, String name, boolean required, String howItPays) {
        public boolean loaded() {
            // Asked anew on each call; only justQuests() caches its answer.
            return ModList.get().isLoaded(this.modId);
        }
    }

    public static final List<Addon> ADDONS = List.of(
            new Addon("justquests", "JustQuests", false, "built in: rewards replaced by the Loot Bag / Cash menu, levels shown in the quest book and HUD"),
            new Addon("bountiful", "Bountiful", false, "command reward: torletra reward @p <level> <sublevel>"),
            new Addon("dailyquests", "Daily Quests", false, "automatic: its loot rewards are replaced by the menu (every quest L1, 10th L3, 50th L4, 100th L5)"),
            new Addon("ftbquests", "FTB Quests", false, "command reward: torletra reward @p <level> <sublevel>"),
            new Addon("heracles", "Heracles", false, "command reward: torletra reward @p <level> <sublevel>")
    );

    /**
     * Null until the first successful lookup, after which the cached answer is returned.
     */
    private static Boolean justQuests;

    private QuestCompat() {
    }

    public static boolean justQuests() {
        if (justQuests == null) {
            try {
                justQuests = ModList.get().isLoaded("justquests");
            } catch (Throwable t) {
                // A failure is not cached, so a later call asks the mod list again.
                return false;
            }
        }

        return justQuests;
    }

    public static void logStatus() {
        for (Addon addon : ADDONS) {
            TorleTra.LOGGER.info("Quest Bridge: {} {} ({}){}", addon.name, addon.loaded() ? "detected" : "not installed", addon.required ? "required" : "optional add-on", addon.loaded() ? " — " + addon.howItPays : "");
        }

        TorleTra.LOGGER.info("Quest Bridge: currency is built in; no economy mod is used.");
    }
}
