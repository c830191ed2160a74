// Stand-in for JustQuests: com.erikedits.justquests.data.Quest.
package com.erikedits.justquests.data;

import java.util.List;

import com.erikedits.justquests.data.reward.QuestReward;

import net.minecraft.resources.ResourceLocation;

/** A quest as loaded from data/<ns>/justquests/quests/<id>.json. */
public record Quest(LocalizedText title, LocalizedText description, String category, String mode,
                    List<ResourceLocation> requires, boolean repeatable, int cooldownHours, int sort,
                    List<QuestObjective> objectives, List<QuestReward> rewards, String icon, String permission,
                    boolean team) {
    /** How much progress completes the quest: the sum of its objective counts (at least 1). */
    public int totalRequired() {
        return Math.max(1, objectives.stream().mapToInt(QuestObjective::count).sum());
    }
}
