package net.torletra.compat;

import com.erikedits.justquests.data.Quest;
import com.erikedits.justquests.data.QuestManager;
import com.erikedits.justquests.data.reward.ChoiceReward;
import com.erikedits.justquests.data.reward.GiveItemReward;
import com.erikedits.justquests.data.reward.LootTableReward;
import com.erikedits.justquests.data.reward.QuestReward;
import com.erikedits.justquests.data.reward.XpReward;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.network.payload.QuestGradesPayload;
import net.torletra.reward.QuestGrade;
import net.torletra.reward.QuestLevel;
import net.torletra.reward.RewardMath;
import net.torletra.reward.RewardService;
import net.torletra.social.ChallengeService;
import net.torletra.social.StatsData;
import net.torletra.valuation.ItemValuation;
import net.torletra.valuation.LootTheme;

/**
 * Bridges JustQuests: reward grading and quest title level labels, and — when the reward
 * override is on — paying via a leveled reward instead of the quest's own reward list.
 */
public final class JustQuestsBridge {

    /** Quest object -> resource id, for resolving an explicit level on grant (rebuilt on refresh). */
    private static final IdentityHashMap<Quest, ResourceLocation> ID_BY_QUEST = new IdentityHashMap<>();
    /** Per quest (by identity) automatic grade, memoised. */
    private static final IdentityHashMap<Quest, QuestGrade> AUTO_CACHE = new IdentityHashMap<>();
    /** Current grade per quest, pushed to clients. */
    private static Map<ResourceLocation, QuestGrade> grades = Map.of();

    private JustQuestsBridge() {}

    /**
     * Rebuilds grades and pushes them to all players when the table changed (or {@code force}).
     */
    public static synchronized void refresh(MinecraftServer server, boolean force) {
        // A failed read returns early, so the previous grades, labels and id map stay in place and
        // nothing is sent.
        final Map<ResourceLocation, Quest> quests;
        try {
            quests = QuestManager.INSTANCE.getQuests();
        } catch (Throwable t) {
            TorleTra.LOGGER.error("Quest Bridge could not read JustQuests quests", t);
            return;
        }
        // Cached grades are keyed by quest object identity, so an unchanged quest keeps its grade
        // across refreshes; only a forced refresh regrades every quest.
        if (force) AUTO_CACHE.clear();
        // Rebuilt from scratch so it only holds quest objects present in this read.
        ID_BY_QUEST.clear();

        final Map<ResourceLocation, QuestGrade> next = new HashMap<>();
        // Title-to-label map for quest title effects.
        final IdentityHashMap<Object, String> labels = new IdentityHashMap<>();
        final boolean showLabels = TorleTraConfig.SHOW_LEVEL_IN_TITLES.get();
        quests.forEach((id, quest) -> {
            ID_BY_QUEST.put(quest, id);
            final QuestGrade g = gradeOf(id, quest);
            next.put(id, g);
            // Keyed by the title object itself, matching the identity lookup in QuestLabels. With
            // labels off the map stays empty, which clears every server label.
            if (showLabels) labels.put(quest.title(), g.label());
        });
        // Drops cached grades for quest objects that are no longer loaded.
        AUTO_CACHE.keySet().retainAll(ID_BY_QUEST.keySet());
        QuestLabels.setServer(labels);

        // Grades are compared by value, so a refresh that regrades to the same table sends nothing
        // unless forced.
        if (force || !next.equals(grades)) {
            // Stored as an immutable copy because grades() hands the map out directly.
            grades = Map.copyOf(next);
            final QuestGradesPayload payload = payload();
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(p, payload);
            }
        }
    }

    /** Current grades. */
    public static synchronized Map<ResourceLocation, QuestGrade> grades() {
        return grades;
    }

    public static synchronized void sendGrades(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, payload());
    }

    /**
     * Reads grades without its own lock; both callers are synchronized on the class.
     */
    private static QuestGradesPayload payload() {
        final Map<ResourceLocation, Integer> packed = new HashMap<>();
        grades.forEach((id, g) -> packed.put(id, g.pack()));
        return new QuestGradesPayload(packed,
                TorleTraConfig.SHOW_LEVEL_IN_TITLES.get(),
                TorleTraConfig.OVERRIDE_QUEST_REWARDS.get());
    }

    public static QuestGrade gradeOf(ResourceLocation id, Quest quest) {
        // An explicit level always wins over the automatic one; a null id skips the explicit
        // lookup.
        final QuestGrade explicit = id == null ? null : QuestLevelData.explicit(id);
        if (explicit != null) return explicit;
        // refresh clears and trims this cache, so it is read and filled under the same lock.
        synchronized (JustQuestsBridge.class) {
            return AUTO_CACHE.computeIfAbsent(quest, JustQuestsBridge::autoGrade);
        }
    }

    static QuestGrade autoGrade(Quest quest) {
        double dollars = 0.0;
        for (QuestReward reward : quest.rewards()) dollars += rewardValue(reward);
        // A total of zero or less uses the configured default level, or COMMON when that number
        // matches no level.
        if (dollars <= 0.0) {
            final QuestLevel level = QuestLevel.byLevel(TorleTraConfig.DEFAULT_LEVEL.get());
            return new QuestGrade(level == null ? QuestLevel.COMMON : level,
                    TorleTraConfig.DEFAULT_SUBLEVEL.get());
        }
        // Dollars become whole cents, e.g. 2.5 becomes 250.
        return gradeForCents(Math.round(dollars * 100.0));
    }

    private static double rewardValue(QuestReward reward) {
        if (reward instanceof GiveItemReward give) {
            final double v = ItemValuation.value(give.item());
            // An item with no valuation counts as 1 dollar, and a count below 1 counts as 1.
            return (v > 0.0 ? v : 1.0) * Math.max(1, give.count());
        }
        if (reward instanceof XpReward xp) {
            return xp.amount() * TorleTraConfig.XP_POINT_VALUE.get();
        }
        if (reward instanceof LootTableReward) {
            return TorleTraConfig.LOOT_TABLE_REWARD_VALUE.get();
        }
        if (reward instanceof ChoiceReward choice) {
            final List<QuestReward> options = choice.options();
            // A choice is worth the mean of its options, e.g. options worth 4 and 10 give 7. An
            // empty choice is worth nothing.
            if (options.isEmpty()) return 0.0;
            double sum = 0.0;
            for (QuestReward option : options) sum += rewardValue(option);
            return sum / options.size();
        }
        // Effect rewards are recognised only by their type id suffix; any other unknown type adds
        // 0.
        if (reward.typeId().endsWith(":effect")) return TorleTraConfig.EFFECT_REWARD_VALUE.get();
        return 0.0;
    }

    /**
     * Maps a cent total onto the level table: the level whose range contains it (or the last level),
     * with the log-scaled position inside that range as the sublevel.
     */
    public static QuestGrade gradeForCents(long cents) {
        final QuestLevel[] levels = QuestLevel.values();
        for (QuestLevel level : levels) {
            final long[] range = RewardMath.levelRange(level);
            // Takes the first level whose upper bound reaches the total. The last level also takes
            // every total above its own range.
            if (cents <= range[1] || level == levels[levels.length - 1]) {
                // Totals at or below the range's lower bound, including zero, get sublevel 1.
                if (cents <= range[0]) return new QuestGrade(level, 1);
                // The log ratio needs range[0] > 0. Example: range 100..10000 and 1000 cents gives
                // t = log 10 / log 100 = 0.5, so sublevel floor(5) + 1 = 6.
                final double t = Math.log((double) cents / range[0]) / Math.log((double) range[1] / range[0]);
                return new QuestGrade(level, (int) Math.floor(t * 10.0) + 1);
            }
        }
        return new QuestGrade(QuestLevel.COMMON, 1); // unreachable
    }

    // ---- Reward replacement ---------------------------------------------------------------

    /** True when the pack-wide reward override is on. */
    public static boolean overriding() {
        try {
            return TorleTraConfig.OVERRIDE_QUEST_REWARDS.get();
        } catch (IllegalStateException configNotLoaded) {
            return false; // before config load
        }
    }

    /** Whether this reward {@code typeId} survives the override. */
    public static boolean keeps(String typeId) {
        return TorleTraConfig.KEEP_REWARD_TYPES.get().contains(typeId);
    }

    /**
     * Called when a player completes a quest. If the override is on, grants the
     * quest's kept rewards normally and queues a leveled reward in place of the rest.
     *
     * @return true if the override took over
     */
    public static boolean onGrant(ServerPlayer player, Quest quest) {
        if (!overriding()) return false;
        try {
            final ResourceLocation id;
            // refresh clears and refills this map, so it is read under the same lock.
            synchronized (JustQuestsBridge.class) {
                id = ID_BY_QUEST.get(quest);
            }
            // Fall back to a scan if the id map wasn't populated for this quest yet.
            final ResourceLocation qid = id != null ? id : findId(quest);
            final QuestGrade grade = gradeOf(qid, quest);
            // Plain quest title in the player's language, without the level label.
            final String lang = player.clientInformation().language();
            // raw() suppresses the level label while the title resolves, so the queued reward
            // shows the plain title.
            final Component title = Component.literal(QuestLabels.raw(() -> quest.title().get(lang)));
            RewardService.queue(player, title, grade.level(), grade.sub(),
                    LootTheme.fromCategory(quest.category()));
            // Only kept reward types are granted here. A true return tells the caller to skip the
            // quest's own rewards.
            for (QuestReward r : quest.rewards()) {
                if (keeps(r.typeId())) r.grant(player);
            }
            // Server-side challenge stats.
            try {
                // A stats failure is only logged; the reward is already queued, so the method
                // still returns true.
                StatsData.get(player.server).questCompleted(player);
                ChallengeService.add(player, ChallengeService.Type.QUESTS, 1L);
            } catch (Throwable t) {
                TorleTra.LOGGER.warn("Quest Bridge: could not count a quest for stats", t);
            }
            return true;
        } catch (Throwable t) {
            // Any failure returns false so the quest's original rewards are paid instead.
            TorleTra.LOGGER.error("Quest Bridge could not replace a JustQuests reward; using the original", t);
            return false;
        }
    }

    private static ResourceLocation findId(Quest quest) {
        for (var e : QuestManager.INSTANCE.getQuests().entrySet()) {
            // Matches by identity, the same way ID_BY_QUEST is keyed.
            if (e.getValue() == quest) return e.getKey();
        }
        return null; // leveled reward still pays, just without an explicit level
    }
}
