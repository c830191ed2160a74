// Stand-in for JustQuests: com.erikedits.justquests.data.reward.LootTableReward.
package com.erikedits.justquests.data.reward;

import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Rolls a loot table for the player; the roll itself is done by the game through {@link #roller}. */
public record LootTableReward(ResourceLocation table) implements QuestReward {
    /** Rolls a table and gives the result to the player; set by the game. */
    public static volatile BiConsumer<ServerPlayer, ResourceLocation> roller;

    @Override
    public String typeId() {
        return "justquests:loot_table";
    }

    @Override
    public void grant(ServerPlayer player) {
        BiConsumer<ServerPlayer, ResourceLocation> r = roller;
        if (r == null) throw new IllegalStateException("No loot roller to roll " + table);
        r.accept(player, table);
    }
}
