/*
 * Checks the link to the JustQuests mod. The first test finishes or progresses quests in the
 * e_jobs namespace through console lines, then checks two things: the pending reward records
 * RewardService keeps for the player, and the grades sent to the client in a QuestGradesPayload.
 * The second test calls the grading functions directly. These are gradeForCents, which turns a
 * cash value into a grade, and autoGrade, which grades a quest from its rewards, along with
 * QuestGrade packing, JSON parsing and labels. The quest helper builds a minimal Quest for
 * autoGrade. QuestLabelsJoinTest reuses the id helper.
 */
package net.torletra.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.erikedits.justquests.data.LocalizedText;
import com.erikedits.justquests.data.Quest;
import com.erikedits.justquests.data.reward.ChoiceReward;
import com.erikedits.justquests.data.reward.MessageReward;
import com.erikedits.justquests.data.reward.QuestReward;
import com.erikedits.justquests.data.reward.XpReward;
import com.erikedits.justquests.network.ClientQuestData;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.config.TorleTraConfig;
import net.torletra.network.payload.QuestGradesPayload;
import net.torletra.reward.PendingReward;
import net.torletra.reward.QuestGrade;
import net.torletra.reward.QuestLevel;
import net.torletra.reward.RewardService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job E5: JustQuests quests (data under e_jobs/justquests/quests) finished from the console pay leveled rewards; then grading. */
class QuestJobsTest {

    /**
     * Makes an id in the e_jobs namespace that the test quests use.
     */
    static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("e_jobs", path); }

    @Test
    void e5FinishedQuestPaysALeveledRewardAndGradesReachTheClient(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            g.run("join Dev");
            ServerPlayer dev = g.player("Dev");
            // reduce keeps the later of each pair, so this takes the last grades payload sent to
            // Dev. orElseThrow fails the test if none was sent.
            QuestGradesPayload grades = (QuestGradesPayload) g.payloadsTo("Dev").stream()
                    .filter(p -> p instanceof QuestGradesPayload).reduce((a, b) -> b).orElseThrow();
            // slay: its own block (epic 2); hunt: the levels file (2 sub 7) beats its block; chat: a bad block, so graded from 20 XP.
            assertEquals(Map.of(id("slay"), 402, id("hunt"), 207, id("chat"), 101), grades.grades());
            // Progress of 2 and then 1 finishes slay, and exactly one pending reward follows.
            g.runAll("quest progress e_jobs:slay 2", "quest progress e_jobs:slay 1");
            List<PendingReward> pending = RewardService.pending(dev);
            assertEquals(1, pending.size());
            assertEquals("Slay Zombies", pending.get(0).title().getString());
            assertEquals(4, pending.get(0).level());
            assertEquals(2, pending.get(0).sub());
            assertEquals(0, dev.totalExperience);                                      // the quest's own XP is replaced
            assertTrue(g.run("quest claim e_jobs:slay").get(0).endsWith("false"));    // already claimed
            g.run("quest finish e_jobs:hunt");
            // The hunt reward is the second pending entry, behind slay's.
            assertEquals(2, RewardService.pending(dev).get(1).level());
            assertEquals(7, RewardService.pending(dev).get(1).sub());
            // labelFor puts the grade label in front of the quest's title.
            String label = QuestLabels.labelFor(ClientQuestData.getQuests().get(id("slay")).title());
            assertEquals(new QuestGrade(QuestLevel.EPIC, 2).label(), label);
            // Inside QuestLabels.raw, labelFor returns null instead of a label.
            assertNull(QuestLabels.raw(() -> QuestLabels.labelFor(ClientQuestData.getQuests().get(id("slay")).title())));
            // An id with no quest behind it gives an "Unknown quest" reply.
            assertTrue(g.run("quest finish e_jobs:nope").get(0).contains("Unknown quest"));

            TorleTraConfig.OVERRIDE_QUEST_REWARDS.set(false);                          // the quest mod pays its own rewards
            // With overrides off, the second line of the finish reply ends in true.
            assertTrue(g.run("quest finish e_jobs:chat").get(1).endsWith("true"));
            g.run("quest claim e_jobs:chat");
            // Claiming then pays the chat quest's own 20 XP, and no pending reward is added, so
            // the count stays at 2.
            assertEquals(20, dev.totalExperience);
            assertEquals(2, RewardService.pending(dev).size());
        } finally {
            g.stop();
        }
    }

    /**
     * Only the rewards vary. The title is "t" and the other fields are empty, zero or null, so
     * autoGrade sees nothing but the given rewards.
     */
    static Quest quest(QuestReward... rewards) {
        return new Quest(LocalizedText.of("t"), LocalizedText.of(""), null, "all", List.of(), false, 0, 0, List.of(), List.of(rewards),
                null, null, false);
    }

    @Test
    void gradesFollowTheCashTableAndParseFromJson(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            assertEquals(new QuestGrade(QuestLevel.COMMON, 1), JustQuestsBridge.gradeForCents(0));
            assertEquals(new QuestGrade(QuestLevel.COMMON, 1), JustQuestsBridge.gradeForCents(500));
            // Within common, the cases agree with a sublevel of 1 + 9 × log(cents / 500) / log 8.
            // So 1000 cents gives 1 + 9/3 = 4, and 4000 cents gives 10.
            assertEquals(new QuestGrade(QuestLevel.COMMON, 4), JustQuestsBridge.gradeForCents(1000));   // log 2 / log 8 = 1/3
            assertEquals(new QuestGrade(QuestLevel.COMMON, 10), JustQuestsBridge.gradeForCents(4000));
            // One cent past the top of common starts uncommon at sublevel 1.
            assertEquals(new QuestGrade(QuestLevel.UNCOMMON, 1), JustQuestsBridge.gradeForCents(4001));
            // A very large amount stays at the top grade, legendary 10.
            assertEquals(new QuestGrade(QuestLevel.LEGENDARY, 10), JustQuestsBridge.gradeForCents(99_999_999));
            // No worth: the default level (1, sub 3). A choice counts as the mean of its options: (20 + 100) / 2 XP = $3.
            assertEquals(new QuestGrade(QuestLevel.COMMON, 3), JustQuestsBridge.autoGrade(quest(new MessageReward("hi"))));
            // The choice is worth 60 XP. Since 60 XP is valued at $3 (300 cents), each 20 XP
            // counts as one dollar.
            assertEquals(JustQuestsBridge.gradeForCents(300),
                    JustQuestsBridge.autoGrade(quest(new ChoiceReward(List.of(new XpReward(20), new XpReward(100))))));
            // Rewards outside a choice add up: 100 + 100 = 200 XP, which is $10 or 1000 cents, the
            // same grade as in the common-4 case.
            assertEquals(JustQuestsBridge.gradeForCents(1000), JustQuestsBridge.autoGrade(quest(new XpReward(100), new XpReward(100))));

            assertEquals(new QuestGrade(QuestLevel.EPIC, 10), QuestGrade.unpack(new QuestGrade(QuestLevel.EPIC, 10).pack()));
            assertEquals(new QuestGrade(QuestLevel.COMMON, 1), QuestGrade.unpack(900));                   // unknown level
            // The level name matches regardless of case, and a sublevel of 40 is held to 10.
            assertEquals(new QuestGrade(QuestLevel.RARE, 10), QuestGrade.fromJson(JsonParser.parseString("{\"level\":\"Rare\",\"sublevel\":40}")));
            // A numeric level of 4 means epic, and a missing sublevel becomes 1.
            assertEquals(new QuestGrade(QuestLevel.EPIC, 1), QuestGrade.fromJson(JsonParser.parseString("{\"level\":4}")));
            // The result is null when the level is missing, when the name is unknown, or when the
            // JSON is not an object.
            assertNull(QuestGrade.fromJson(JsonParser.parseString("{\"sublevel\":3}")));
            assertNull(QuestGrade.fromJson(JsonParser.parseString("{\"level\":\"mythic\"}")));
            assertNull(QuestGrade.fromJson(JsonParser.parseString("[1]")));
            // §6 switches to gold and §r resets the formatting; the trailing space lets the label
            // sit directly in front of a title.
            assertEquals("§6[Lv5·2]§r ", new QuestGrade(QuestLevel.LEGENDARY, 2).label());
        } finally {
            g.stop();
        }
    }
}
