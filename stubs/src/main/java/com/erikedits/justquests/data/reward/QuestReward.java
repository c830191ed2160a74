// Stand-in for JustQuests: com.erikedits.justquests.data.reward.QuestReward.
package com.erikedits.justquests.data.reward;

public interface QuestReward {
}
