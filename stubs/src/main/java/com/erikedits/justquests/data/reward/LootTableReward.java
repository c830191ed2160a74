// Stand-in for JustQuests: com.erikedits.justquests.data.reward.LootTableReward.
package com.erikedits.justquests.data.reward;

public class LootTableReward {
}
