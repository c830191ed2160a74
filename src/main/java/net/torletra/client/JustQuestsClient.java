package net.torletra.client;

import com.erikedits.justquests.data.Quest;
import com.erikedits.justquests.data.reward.QuestReward;
import com.erikedits.justquests.network.ClientQuestData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.torletra.TorleTra;
import net.torletra.compat.QuestLabels;
import net.torletra.config.TorleTraConfig;
import net.torletra.network.payload.QuestGradesPayload;
import net.torletra.reward.QuestGrade;
import net.torletra.reward.QuestLevel;
import net.torletra.reward.RewardMath;
import net.torletra.util.Money;

/**
 * Client-side decoration of JustQuests quests with the server's grades.
 *
 * <p>{@link #tick} runs on the client tick: for every graded quest it can replace the quest's
 * rewards with a {@code RewardLine} showing the grade's cash band (keeping the configured reward
 * types), and it hands the grade labels to {@link QuestLabels}. The rebuild only happens when
 * JustQuests' sync count or the grades change.
 */
public final class JustQuestsClient {
    private JustQuestsClient() {}

    private static Map<ResourceLocation, QuestGrade> grades = Map.of();
    private static boolean showLabels = true;
    private static boolean override = true;
    /** Bumped whenever grades are received or reset, so the tick rebuilds. */
    private static int gradesVersion;
    /**
     * -1 never equals the starting gradesVersion of 0, so the first tick with a player always
     * rebuilds.
     */
    private static int builtSync = -1;
    private static int builtGrades = -1;

    /** Display-only reward that shows a grade's level and cash band. */
    static final class RewardLine implements QuestReward {
        private final QuestGrade grade;

        RewardLine(QuestGrade grade) {
            this.grade = grade;
        }

        @Override
        public String typeId() {
            // RewardLine is recognised by instanceof in lineGrade, not by this type id.
            return "justquests:loot_table";
        }

        /**
         * Granting this reward gives nothing; the line is display-only.
         */
        @Override
        public void grant(ServerPlayer player) {
        }

        public String displayName() {
            return display().getString();
        }

        /** Level and sub-band range; "?" while the values are not synced yet. */
        public Component display() {
            QuestLevel level = grade.level();
            String cash;
            try {
                long[] band = RewardMath.subBand(level, grade.sub());
                cash = Money.format(band[0]) + "\u2013" + Money.format(band[1]);
            } catch (IllegalStateException notSyncedYet) {
                cash = "?";
            }
            return Component.translatable("torletra.reward_line", level.level(), cash)
                    .withStyle(level.color, ChatFormatting.BOLD);
        }
    }

    /** The server pushed fresh grades (or toggles). Called from the payload handler. */
    public static void grades(QuestGradesPayload payload) {
        Map<ResourceLocation, QuestGrade> map = new HashMap<>();
        // The whole map is replaced, so quests missing from the payload lose their grade.
        payload.grades().forEach((id, packed) -> map.put(id, QuestGrade.unpack(packed)));
        grades = map;
        showLabels = payload.showLabels();
        override = payload.override();
        gradesVersion++;
    }

    static void reset() {
        grades = Map.of();
        gradesVersion++;
        // This forces the next tick to rebuild even if JustQuests' sync count has not moved.
        builtSync = -1;
        QuestLabels.setClient(new IdentityHashMap<>());
    }

    static void tick(Minecraft mc) {
        if (mc.player == null) return;
        int sync;
        try {
            sync = ClientQuestData.syncCount();
        } catch (Throwable t) {
            return; // JustQuests' client data is not reachable — skip this tick
        }
        if (sync == builtSync && gradesVersion == builtGrades) return;
        // Recorded before rebuilding, so a rebuild that throws is not retried every tick until the
        // count or grades change.
        builtSync = sync;
        builtGrades = gradesVersion;
        try {
            rebuild();
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge could not decorate JustQuests quests: {}", t.toString());
        }
    }

    private static void rebuild() {
        Map<ResourceLocation, Quest> quests = ClientQuestData.getQuests();
        // Keyed by the title object's identity, so lookups must use the same instance the quest
        // holds.
        IdentityHashMap<Object, String> labels = new IdentityHashMap<>();
        for (Map.Entry<ResourceLocation, Quest> e : quests.entrySet()) {
            QuestGrade grade = grades.get(e.getKey());
            if (grade == null) continue;
            Quest quest = e.getValue();
            // Entries are swapped in place, so a later rebuild would otherwise wrap a quest that
            // already has the line again.
            if (override && !grade.equals(lineGrade(quest))) {
                Quest replaced = withRewardLine(quest, grade);
                try {
                    e.setValue(replaced); // the map is JustQuests' own — swap the entry in place
                    quest = replaced;
                } catch (UnsupportedOperationException unmodifiable) {
                    // Unmodifiable map — keep the label only.
                }
            }
            // The replaced quest reuses q.title(), so the label key is the same instance either
            // way.
            if (showLabels) labels.put(quest.title(), grade.label());
        }
        QuestLabels.setClient(labels);
    }

    /** The grade of the quest's reward line; null while the quest has none. */
    private static QuestGrade lineGrade(Quest quest) {
        for (QuestReward r : quest.rewards()) if (r instanceof RewardLine line) return line.grade;
        return null;
    }

    /** The template's rewards replaced by our line; the config's keep-list decides what stays. */
    private static Quest withRewardLine(Quest q, QuestGrade grade) {
        List<QuestReward> rewards = new ArrayList<>();
        rewards.add(new RewardLine(grade));
        List<? extends String> keep = keepTypes();
        for (QuestReward r : q.rewards()) {
            if (!(r instanceof RewardLine) && keep.contains(r.typeId())) rewards.add(r);
        }
        // The reward list is copied to an immutable list, with the grade line always first.
        return new Quest(q.title(), q.description(), q.category(), q.mode(), q.requires(), q.repeatable(),
                q.cooldownHours(), q.sort(), q.objectives(), List.copyOf(rewards), q.icon(),
                q.permission(), q.team());
    }

    /** The config may not be available yet — fall back to a fixed list of reward types. */
    private static List<? extends String> keepTypes() {
        try {
            return TorleTraConfig.KEEP_REWARD_TYPES.get();
        } catch (IllegalStateException notSyncedYet) {
            return List.of("justquests:message", "justquests:title", "justquests:command");
        }
    }
}
