package net.torletra.valuation;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.Criterion;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.torletra.TorleTra;
import net.torletra.compat.JustQuestsBridge;
import net.torletra.compat.QuestCompat;
import net.torletra.compat.QuestLevelData;
import net.torletra.reward.QuestGrade;

// Progression signals for pricing: the quest level items are mentioned at,
// and how deep in the advancement tree they appear.

public final class Progression {
    private Progression() {}

    // Highest quest level (level plus sub-level tenths) of any quest that
    // mentions each item, graded by Just Quests when present, otherwise by
    // the explicit levels in QuestLevelData.
    private static final Map<Item, Double> QUEST = new HashMap<>();

    // Advancement-tree progression: the shallowest depth, counted from the
    // root through parent chains, of any advancement whose criteria name the
    // item. Recipe advancements are excluded.
    private static final Map<Item, Integer> ADVANCEMENT = new HashMap<>();

    static double questLevel(Item item) {
        // 0 means no graded quest mentions the item.
        return QUEST.getOrDefault(item, 0.0);
    }

    static int advancementDepth(Item item) {
        return ADVANCEMENT.getOrDefault(item, 0);
    }

    private static WeakReference<MinecraftServer> questsFor = new WeakReference<>(null);
    private static Map<Item, Double> questsRead = Map.of();

    public static void questsChanged() {
        questsFor = new WeakReference<>(null);
    }

    static void scan(MinecraftServer server) {
        // Quest levels are read once per server and reused until
        // questsChanged(). Any failure while reading quests means "no quest
        // data" rather than a failed scan.
        QUEST.clear();
        ADVANCEMENT.clear();
        // This is an identity check. questsChanged() clears the reference so the next scan rereads
        // quests.
        if (questsFor.get() == server) {
            QUEST.putAll(questsRead);
        } else {
            try {
                Map<ResourceLocation, QuestGrade> grades = QuestCompat.justQuests()
                        ? JustQuestsBridge.grades()
                        : Map.of();
                QuestLevelData.questMentions().forEach((quest, itemIds) -> {
                    QuestGrade g = grades.get(quest);
                    if (g == null) g = QuestLevelData.explicit(quest);
                    if (g == null) return; // no grade known for this quest
                    // Sub-levels add tenths above the first: level 3, sub 2 gives 3.1, and sub 1
                    // adds nothing.
                    double level = g.level().level() + (g.sub() - 1) / 10.0;
                    for (Item item : items(itemIds)) QUEST.merge(item, level, Math::max);
                });
            } catch (Throwable t) {
                TorleTra.LOGGER.debug("Quest Bridge: no quest progression for prices: {}", t.toString());
            } finally {
                // Whatever was read is cached for this server, even if a failure left it partial
                // or empty. A failing read is not retried until questsChanged() is called or the
                // server changes.
                if (questsFor.get() != server) {
                    // Copied so that clearing QUEST on the next scan leaves the cache intact.
                    questsRead = Map.copyOf(QUEST);
                    questsFor = new WeakReference<>(server);
                }
            }
        }
        /* Advancement-tree depth: encode each criterion to JSON and keep
           every string in it that names an item or item tag. Depth follows
           parent chains, at most 50 steps. */
        try {
            RegistryOps<JsonElement> ops = server.registryAccess()
                    .createSerializationContext(JsonOps.INSTANCE);
            Map<ResourceLocation, ResourceLocation> parent = new HashMap<>();
            Map<ResourceLocation, Set<Item>> asks = new HashMap<>();
            for (AdvancementHolder holder : server.getAdvancements().getAllAdvancements()) {
                ResourceLocation id = holder.id();
                if (id.getPath().startsWith("recipes/")) continue;
                holder.value().parent().ifPresent(p -> parent.put(id, p));
                Set<String> ids = new HashSet<>();
                for (Criterion<?> criterion : holder.value().criteria().values()) {
                    // A criterion that fails to encode loses only its own strings.
                    try {
                        JsonElement j = Criterion.CODEC.encodeStart(ops, criterion).result().orElse(null);
                        collect(j, ids);
                    } catch (Throwable ignored) {}
                }
                asks.put(id, items(ids));
            }
            asks.forEach((id, items) -> {
                int depth = 1;
                ResourceLocation p = parent.get(id);
                // A root counts as 1 and each parent adds 1, so root → a → b gives b depth 3. The
                // limit of 50 also ends a loop in the parent chain.
                for (; p != null && depth < 50; depth++) p = parent.get(p);
                // An item named at several depths keeps the shallowest.
                for (Item item : items) ADVANCEMENT.merge(item, depth, Math::min);
            });
        } catch (Throwable t) {
            TorleTra.LOGGER.debug("Quest Bridge: no advancement progression for prices: {}", t.toString());
        }
        TorleTra.LOGGER.info("Quest Bridge: {} items appear in quests, {} in advancements",
                QUEST.size(), ADVANCEMENT.size());
    }

    private static void collect(JsonElement e, Set<String> out) {
        if (e == null) return;
        // Only string values are kept; object keys, numbers and booleans are skipped.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) out.add(e.getAsString());
        else if (e.isJsonArray()) for (JsonElement c : e.getAsJsonArray()) collect(c, out);
        else if (e.isJsonObject()) for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) collect(m.getValue(), out);
    }

    private static Set<Item> items(Set<String> ids) {
        Set<Item> out = new HashSet<>();
        for (String s : ids) {
            try {
                // A leading "#" names an item tag, which adds all its members; an unknown tag adds
                // nothing.
                if (s.startsWith("#")) {
                    ResourceLocation t = ResourceLocation.tryParse(s.substring(1));
                    if (t != null)
                        BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, t))
                                .ifPresent(set -> set.forEach(h -> out.add(h.value())));
                } else {
                    ResourceLocation id = ResourceLocation.tryParse(s);
                    // Criterion JSON holds many strings that are not item ids;
                    // keep only registered items.
                    if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                        Item it = BuiltInRegistries.ITEM.get(id);
                        if (it != Items.AIR) out.add(it);
                    }
                }
            } catch (Throwable ignored) {}
        }
        return out;
    }

}
