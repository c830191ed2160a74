// Stand-in for JustQuests: com.erikedits.justquests.data.QuestManager.
package com.erikedits.justquests.data;

public class QuestManager {
}
