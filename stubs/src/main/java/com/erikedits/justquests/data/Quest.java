// Stand-in for JustQuests: com.erikedits.justquests.data.Quest.
package com.erikedits.justquests.data;

public class Quest {
}
