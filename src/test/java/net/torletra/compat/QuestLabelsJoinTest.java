/*
 * A joined player's client quest data shows the slay quest title with its epic-2 label in front.
 * QuestLabels.raw reads the same title bare. The server's completion chat message carries the
 * labelled title too.
 */
package net.torletra.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import com.erikedits.justquests.data.LocalizedText;
import com.erikedits.justquests.network.ClientQuestData;

import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.reward.QuestGrade;
import net.torletra.reward.QuestLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The level labels reach the quest titles players see: the client's quest list and the server's messages. */
class QuestLabelsJoinTest {

    @Test
    void questTitlesShowTheirLevelLabelExceptInRaw(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            g.run("join Dev");
            String label = new QuestGrade(QuestLevel.EPIC, 2).label();
            LocalizedText title = ClientQuestData.getQuests().get(QuestJobsTest.id("slay")).title();
            // The label ends in a space, so it is joined straight onto the title without a
            // separator.
            assertEquals(label + "Slay Zombies", title.get("en_us"));
            assertEquals("Slay Zombies", QuestLabels.raw(() -> title.get("en_us")));
            assertEquals("[Dev] Quest complete: " + label + "Slay Zombies", g.run("quest finish e_jobs:slay").get(0));
        } finally {
            g.stop();
        }
    }
}
