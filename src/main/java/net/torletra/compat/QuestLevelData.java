package net.torletra.compat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.torletra.TorleTra;
import net.torletra.reward.QuestGrade;

/**
 * Reads explicit per-quest levels from two places: the {@code torletra_levels} datapack
 * folder, which takes priority, and a {@code "torletra"} block inside a JustQuests quest json.
 * When nothing is explicit, the level is derived automatically from the quest's reward value.
 */
@EventBusSubscriber(modid = "torletra")
public final class QuestLevelData {
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Each reload replaces these maps whole. Each reader replaces only its own map.
     */
    private static volatile Map<ResourceLocation, QuestGrade> inQuestFiles = Map.of();
    private static volatile Map<ResourceLocation, QuestGrade> inLevelFiles = Map.of();

    private QuestLevelData() {
    }

    /** The explicit level for a quest, or null when the quest should be graded automatically. */
    public static QuestGrade explicit(ResourceLocation questId) {
        // Level files take priority over a quest's own block.
        final QuestGrade g = inLevelFiles.get(questId);
        return g != null ? g : inQuestFiles.get(questId);
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new QuestFileReader());
        event.addListener(new LevelFileReader());
    }

    private static final class QuestFileReader extends SimpleJsonResourceReloadListener {
        QuestFileReader() {
            super(GSON, "justquests/quests");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager rm, ProfilerFiller profiler) {
            final Map<ResourceLocation, QuestGrade> map = new HashMap<>();
            final Map<ResourceLocation, Set<String>> mentions = new HashMap<>();
            // Mentions are collected for every quest file, including files with no "torletra"
            // block or a malformed one.
            files.forEach((id, json) -> {
                // Every namespaced id a quest mentions.
                final Set<String> ids = new HashSet<>();
                collectIds(json, ids);
                mentions.put(id, ids);
            });
            questMentions = Map.copyOf(mentions);
            files.forEach((id, json) -> {
                try {
                    // A root that is not a JSON object, or has no "torletra" block, is skipped
                    // without a warning.
                    if (json.isJsonObject() && json.getAsJsonObject().has("torletra")) {
                        final QuestGrade grade = QuestGrade.fromJson(json.getAsJsonObject().get("torletra"));
                        if (grade != null) {
                            map.put(id, grade);
                        } else {
                            TorleTra.LOGGER.warn("Quest {} has a \"torletra\" block without a valid \"level\"", id);
                        }
                    }
                } catch (Exception e) {
                    // One bad file is logged and skipped; the other files are still read.
                    TorleTra.LOGGER.warn("Bad torletra level in quest {}: {}", id, e.toString());
                }
            });
            inQuestFiles = Map.copyOf(map);
        }
    }

    /** Namespaced ids each quest json mentions. */
    private static volatile Map<ResourceLocation, Set<String>> questMentions = Map.of();

    public static Map<ResourceLocation, Set<String>> questMentions() {
        return questMentions;
    }

    /** Collects every short "namespace:path" string without spaces anywhere in the json tree. */
    private static void collectIds(JsonElement e, Set<String> out) {
        // Guards against a null element.
        if (e == null) return;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            final String v = e.getAsString();
            // Kept only if the colon is not the first character, the string is under 200
            // characters and it has no spaces. "minecraft:diamond" is kept; ":x" and "a b:c" are
            // not.
            if (v.indexOf(':') > 0 && v.length() < 200 && !v.contains(" ")) out.add(v);
        } else if (e.isJsonArray()) {
            for (JsonElement child : e.getAsJsonArray()) collectIds(child, out);
        } else if (e.isJsonObject()) {
            for (var entry : e.getAsJsonObject().entrySet()) collectIds(entry.getValue(), out);
        }
    }

    private static final class LevelFileReader extends SimpleJsonResourceReloadListener {
        LevelFileReader() {
            super(GSON, "torletra_levels");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager rm, ProfilerFiller profiler) {
            final Map<ResourceLocation, QuestGrade> map = new HashMap<>();
            files.forEach((file, json) -> {
                try {
                    // getAsJsonObject throws when the root is not an object, and that exception
                    // skips the file. A file without "quests" is skipped with no warning.
                    final JsonObject quests = json.getAsJsonObject().getAsJsonObject("quests");
                    if (quests == null) {
                        return;
                    }
                    quests.entrySet().forEach(entry -> {
                        // Entries whose grade does not parse are dropped without a warning.
                        final QuestGrade grade = QuestGrade.fromJson(entry.getValue());
                        if (grade != null) {
                            // An invalid key makes parse throw, which stops the rest of this file.
                            // A quest listed in several files keeps whichever entry is read last.
                            map.put(ResourceLocation.parse(entry.getKey()), grade);
                        }
                    });
                } catch (Exception e) {
                    TorleTra.LOGGER.warn("Bad quest level file {}: {}", file, e.toString());
                }
            });
            inLevelFiles = Map.copyOf(map);
        }
    }
}
