// Stand-in for JustQuests: com.erikedits.justquests.network.ClientQuestData.
package com.erikedits.justquests.network;

public class ClientQuestData {
}
