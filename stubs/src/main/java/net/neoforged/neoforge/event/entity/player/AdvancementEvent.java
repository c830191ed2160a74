// Stand-in for NeoForge: net.neoforged.neoforge.event.entity.player.AdvancementEvent.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.world.entity.player.Player;

/** Events about a player's advancements. */
public abstract class AdvancementEvent extends PlayerEvent {
    /**
     * NeoForge also nests an AdvancementProgressEvent here, which this stub leaves out.
     */
    private final AdvancementHolder advancement;

    protected AdvancementEvent(Player player, AdvancementHolder advancement) {
        super(player);
        this.advancement = advancement;
    }

    public AdvancementHolder getAdvancement() {
        return advancement;
    }

    /** The player has just completed the advancement. */
    public static class AdvancementEarnEvent extends AdvancementEvent {
        public AdvancementEarnEvent(Player player, AdvancementHolder advancement) {
            super(player, advancement);
        }
    }
}
