// Stand-in for JustQuests: com.erikedits.justquests.network.ClientQuestData.
package com.erikedits.justquests.network;

import java.util.LinkedHashMap;
import java.util.Map;

import com.erikedits.justquests.data.Quest;

import net.minecraft.resources.ResourceLocation;

/** The client's copy of the quests, replaced on each sync from the server. */
public final class ClientQuestData {
    private static final Map<ResourceLocation, Quest> QUESTS = new LinkedHashMap<>();
    private static int syncCount;

    private ClientQuestData() {
    }

    public static synchronized Map<ResourceLocation, Quest> getQuests() {
        return QUESTS;
    }

    public static synchronized int syncCount() {
        return syncCount;
    }

    /** Takes the server's quests (what JustQuests' sync packet carries). */
    public static synchronized void sync(Map<ResourceLocation, Quest> quests) {
        QUESTS.clear();
        QUESTS.putAll(quests);
        syncCount++;
    }
}
