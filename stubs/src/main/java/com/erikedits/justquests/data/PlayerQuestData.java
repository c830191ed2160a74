// Stand-in for JustQuests: com.erikedits.justquests.data.PlayerQuestData.
package com.erikedits.justquests.data;

public class PlayerQuestData {
}
