/*
 * Loads advancement-to-reward mappings from JSON data files on every data reload and pays them out
 * when a player earns an advancement. apply parses each file into Reward records, groups them by
 * advancement id, and then swaps the finished map into a volatile field in one step. onAdvancement
 * only reads that field. A single reward can queue tiered rewards through RewardService, give
 * coins, or do both.
 */
package net.torletra.reward;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.torletra.TorleTra;
import net.torletra.util.Money;

/**
 * 진행 기반 보상 — {@code data/<ns>/torletra_rewards/*.json}.
 *
 * <pre>
 * { "advancement": "minecraft:end/kill_dragon", "level": "EPIC", "sublevel": 4 }
 * { "advancements": ["a:b", "c:d"], "level": "ULTIMATE" }
 * </pre>
 */
@EventBusSubscriber(modid = "torletra")
public final class AdvancementRewards extends SimpleJsonResourceReloadListener {

    /**
     * Plain Gson instance that the superclass uses to read each file into a JsonElement.
     */
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * {@code tier}가 null이면 코인만 준다.
     * cash는 cents 정수 — JSON에선 double로 받아 변환.
     */
    private record Reward(QuestLevel tier, int sub, int count, long cash) {
    }

    /**
     * Maps each advancement id to its rewards. The map is replaced whole after each reload, so the
     * event handler sees either the old map or the new one, never a partly built one. It stays
     * empty until the first reload runs.
     */
    private static volatile Map<ResourceLocation, List<Reward>> rewards = Map.of();

    private AdvancementRewards() {
        // Reads the JSON files in the torletra_rewards directory of every data pack namespace.
        super(GSON, "torletra_rewards");
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new AdvancementRewards());
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, List<Reward>> map = new HashMap<>();
        files.forEach((file, json) -> {
            try {
                JsonObject o = json.getAsJsonObject();
                // If both keys are present, "level" wins over "tier". If neither is present, tier
                // stays null and the file must carry coins instead.
                String levelKey = o.has("level") ? "level" : (o.has("tier") ? "tier" : null);
                QuestLevel tier = levelKey == null ? null : QuestLevel.parse(o.get(levelKey).getAsString());
                // Sublevel defaults to 1 when the key is absent.
                int sub = o.has("sublevel") ? QuestLevel.clampSub(o.get("sublevel").getAsInt()) : 1;
                // count 상한 16 — 1000+로 잘못 적혀도 한 번에 대량 큐 적재를 막는다.
                int count = o.has("count") ? Math.max(1, Math.min(16, o.get("count").getAsInt())) : 1;
                String coinKey = o.has("coins") ? "coins" : (o.has("cash") ? "cash" : null);
                // The "coins" key wins over "cash". The JSON number is a decimal amount converted
                // to integer cents, and an absent key means no coins.
                long cash = coinKey == null ? 0L : Money.toCents(o.get(coinKey).getAsDouble());
                // Rejects a file that would give nothing, meaning no parsed tier and no positive
                // cash, for example a file whose only value is "coins": 0.
                if (tier == null && cash <= 0) {
                    TorleTra.LOGGER.warn("Reward file {} has neither a valid \"level\" nor \"coins\"", file);
                    return;
                }
                // "advancement" and "advancements" may be used together. A file with neither key
                // still parses but binds to nothing.
                List<ResourceLocation> targets = new ArrayList<>();
                if (o.has("advancement")) {
                    targets.add(ResourceLocation.parse(o.get("advancement").getAsString()));
                }
                if (o.has("advancements")) {
                    JsonArray arr = o.getAsJsonArray("advancements");
                    arr.forEach(e -> targets.add(ResourceLocation.parse(e.getAsString())));
                }
                // One Reward instance is shared by every listed advancement. Several files naming
                // the same advancement append to its list, so all of them pay.
                Reward reward = new Reward(tier, sub, count, cash);
                for (ResourceLocation adv : targets) {
                    map.computeIfAbsent(adv, k -> new ArrayList<>()).add(reward);
                }
            } catch (Exception e) {
                TorleTra.LOGGER.warn("Bad reward file {}: {}", file, e.toString());
            }
        });
        rewards = Map.copyOf(map);
        // The logged count is the number of distinct advancements, not the number of files.
        TorleTra.LOGGER.info("Quest Bridge loaded rewards for {} advancements", rewards.size());
    }

    @SubscribeEvent
    public static void onAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        // Only server-side players are paid, and FakePlayer instances are skipped.
        if (!(event.getEntity() instanceof ServerPlayer player) || player instanceof FakePlayer) {
            return;
        }
        // Looks up rewards by the advancement's id; no entry means no reward.
        List<Reward> list = rewards.get(event.getAdvancement().id());
        if (list == null) {
            return;
        }
        Component reason = Component.translatable("torletra.reason.advancement");
        for (Reward r : list) {
            if (r.tier != null) {
                // An advancement without display info falls back to a generic translated title.
                Component title = event.getAdvancement().value().display()
                        .map(d -> d.getTitle())
                        .orElse(Component.translatable("torletra.source.advancement"));
                // count queues that many separate rewards of the same tier and sublevel. The coins
                // below are paid once per Reward, whatever count is.
                for (int i = 0; i < r.count; i++) {
                    RewardService.queue(player, title, r.tier, r.sub);
                }
            }
            // A zero or negative cash value from JSON is never paid out here.
            if (r.cash > 0) {
                RewardService.giveCoins(player, r.cash, reason);
            }
        }
    }
}
