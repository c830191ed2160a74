// Stand-in for JustQuests: com.erikedits.justquests.data.reward.MessageReward.
package com.erikedits.justquests.data.reward;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Sends the player a chat line. */
public record MessageReward(String text) implements QuestReward {
    @Override
    public String typeId() {
        return "justquests:message";
    }

    @Override
    public void grant(ServerPlayer player) {
        player.sendSystemMessage(Component.literal(text));
    }
}
