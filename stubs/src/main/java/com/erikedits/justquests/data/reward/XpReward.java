// Stand-in for JustQuests: com.erikedits.justquests.data.reward.XpReward.
package com.erikedits.justquests.data.reward;

import net.minecraft.server.level.ServerPlayer;

/** Gives experience points. */
public record XpReward(int amount) implements QuestReward {
    @Override
    public String typeId() {
        return "justquests:xp";
    }

    @Override
    public void grant(ServerPlayer player) {
        player.giveExperiencePoints(amount);
    }
}
