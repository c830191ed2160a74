// Stand-in for JustQuests: com.erikedits.justquests.data.PlayerQuestData.
package com.erikedits.justquests.data;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** One player's quest state: progress, finished quests and rewards waiting to be claimed. Kept in memory. */
public final class PlayerQuestData {
    private static final Map<UUID, PlayerQuestData> ALL = new ConcurrentHashMap<>();

    private final Map<ResourceLocation, Integer> progress = new HashMap<>();
    private final Set<ResourceLocation> completed = new LinkedHashSet<>();
    private final Set<ResourceLocation> claimable = new LinkedHashSet<>();

    public static PlayerQuestData get(ServerPlayer player) {
        return ALL.computeIfAbsent(player.getUUID(), u -> new PlayerQuestData());
    }

    public static void clearAll() {
        ALL.clear();
    }

    public synchronized int progress(ResourceLocation quest) {
        return progress.getOrDefault(quest, 0);
    }

    public synchronized int addProgress(ResourceLocation quest, int amount) {
        return progress.merge(quest, amount, Integer::sum);
    }

    public synchronized boolean isCompleted(ResourceLocation quest) {
        return completed.contains(quest);
    }

    public synchronized boolean isClaimable(ResourceLocation quest) {
        return claimable.contains(quest);
    }

    public synchronized void complete(ResourceLocation quest) {
        progress.remove(quest);
        completed.add(quest);
        claimable.add(quest);
    }

    public synchronized boolean takeClaim(ResourceLocation quest) {
        return claimable.remove(quest);
    }

    public synchronized void reopen(ResourceLocation quest) {
        completed.remove(quest);
    }
}
