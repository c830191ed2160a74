// Stand-in for JustQuests: com.erikedits.justquests.data.reward.GiveItemReward.
package com.erikedits.justquests.data.reward;

public class GiveItemReward {
}
