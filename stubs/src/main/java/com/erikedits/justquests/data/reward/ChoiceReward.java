// Stand-in for JustQuests: com.erikedits.justquests.data.reward.ChoiceReward.
package com.erikedits.justquests.data.reward;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** The player picks one of the options; granting without a pick gives the first. */
public record ChoiceReward(List<QuestReward> options) implements QuestReward {
    @Override
    public String typeId() {
        return "justquests:choice";
    }

    @Override
    public void grant(ServerPlayer player) {
        grant(player, 0);
    }

    public void grant(ServerPlayer player, int pick) {
        if (options.isEmpty()) return;
        options.get(Math.max(0, Math.min(options.size() - 1, pick))).grant(player);
    }
}
