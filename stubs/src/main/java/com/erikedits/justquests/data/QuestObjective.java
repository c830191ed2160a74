// Stand-in for JustQuests: com.erikedits.justquests.data.QuestObjective.
package com.erikedits.justquests.data;

/** One thing a quest asks for: a kind ("collect", "kill", ...), a target id and a count. */
public record QuestObjective(String type, String target, int count) {
}
