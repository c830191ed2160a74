// Stand-in for JustQuests: com.erikedits.justquests.data.reward.ChoiceReward.
package com.erikedits.justquests.data.reward;

public class ChoiceReward {
}
