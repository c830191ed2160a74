// Stand-in for JustQuests: com.erikedits.justquests.data.reward.XpReward.
package com.erikedits.justquests.data.reward;

public class XpReward {
}
