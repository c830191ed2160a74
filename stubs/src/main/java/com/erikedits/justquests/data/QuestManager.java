// Stand-in for JustQuests: com.erikedits.justquests.data.QuestManager.
package com.erikedits.justquests.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.erikedits.justquests.data.reward.ChoiceReward;
import com.erikedits.justquests.data.reward.GiveItemReward;
import com.erikedits.justquests.data.reward.LootTableReward;
import com.erikedits.justquests.data.reward.MessageReward;
import com.erikedits.justquests.data.reward.QuestReward;
import com.erikedits.justquests.data.reward.XpReward;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The server's quests, read from data packs (data/<ns>/justquests/quests/*.json). */
public final class QuestManager {
    public static final QuestManager INSTANCE = new QuestManager();

    private volatile Map<ResourceLocation, Quest> quests = Map.of();

    private QuestManager() {
    }

    public Map<ResourceLocation, Quest> getQuests() {
        return quests;
    }

    /** Replaces all quests with the given files; a file that does not parse is skipped with a warning. */
    public void load(Map<ResourceLocation, JsonElement> files) {
        Map<ResourceLocation, Quest> out = new LinkedHashMap<>();
        files.forEach((id, json) -> {
            try {
                out.put(id, parse(json.getAsJsonObject()));
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("JustQuests: skipping quest {}: {}", id, e.toString());
            }
        });
        quests = Collections.unmodifiableMap(out);
    }

    static Quest parse(JsonObject o) {
        List<ResourceLocation> requires = new ArrayList<>();
        for (JsonElement e : array(o, "requires")) requires.add(ResourceLocation.parse(e.getAsString()));
        List<QuestObjective> objectives = new ArrayList<>();
        for (JsonElement e : array(o, "objectives")) {
            JsonObject j = e.getAsJsonObject();
            objectives.add(new QuestObjective(str(j, "type", "collect"), str(j, "target", str(j, "item", "")), integer(j, "count", 1)));
        }
        List<QuestReward> rewards = new ArrayList<>();
        for (JsonElement e : array(o, "rewards")) rewards.add(reward(e.getAsJsonObject()));
        return new Quest(text(o.get("title")), text(o.get("description")), str(o, "category", null), str(o, "mode", "all"),
                List.copyOf(requires), o.has("repeatable") && o.get("repeatable").getAsBoolean(), integer(o, "cooldownHours", 0),
                integer(o, "sort", 0), List.copyOf(objectives), List.copyOf(rewards), str(o, "icon", null),
                str(o, "permission", null), o.has("team") && o.get("team").getAsBoolean());
    }

    static QuestReward reward(JsonObject j) {
        String type = str(j, "type", "");
        if (!type.contains(":")) type = "justquests:" + type;
        switch (type) {
            case "justquests:give_item", "justquests:item": {
                ResourceLocation item = ResourceLocation.parse(str(j, "item", ""));
                if (!BuiltInRegistries.ITEM.containsKey(item)) throw new IllegalArgumentException("unknown item " + item);
                return new GiveItemReward(BuiltInRegistries.ITEM.get(item), integer(j, "count", 1));
            }
            case "justquests:xp":
                return new XpReward(integer(j, "amount", 0));
            case "justquests:loot_table":
                return new LootTableReward(ResourceLocation.parse(str(j, "table", "")));
            case "justquests:message":
                return new MessageReward(str(j, "text", ""));
            case "justquests:choice": {
                List<QuestReward> options = new ArrayList<>();
                for (JsonElement e : array(j, "options")) options.add(reward(e.getAsJsonObject()));
                return new ChoiceReward(List.copyOf(options));
            }
            default:
                throw new IllegalArgumentException("unknown reward type " + type);
        }
    }

    private static LocalizedText text(JsonElement e) {
        if (e == null || e.isJsonNull()) return LocalizedText.of("");
        if (e.isJsonPrimitive()) return LocalizedText.of(e.getAsString());
        Map<String, String> m = new LinkedHashMap<>();
        e.getAsJsonObject().entrySet().forEach(en -> m.put(en.getKey(), en.getValue().getAsString()));
        return new LocalizedText(Map.copyOf(m));
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    private static int integer(JsonObject o, String key, int def) {
        return o.has(key) ? o.get(key).getAsInt() : def;
    }
}
