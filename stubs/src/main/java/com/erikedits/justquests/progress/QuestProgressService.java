// Stand-in for JustQuests: com.erikedits.justquests.progress.QuestProgressService.
package com.erikedits.justquests.progress;

public class QuestProgressService {
}
