// Stand-in for JustQuests: com.erikedits.justquests.data.reward.QuestReward.
package com.erikedits.justquests.data.reward;

import net.minecraft.server.level.ServerPlayer;

/** Something a finished quest gives. */
public interface QuestReward {
    /** The reward's type, such as "justquests:give_item". */
    String typeId();

    void grant(ServerPlayer player);
}
