/*
 * Drives the test menu through one game with player Dev. It first checks each refusal: config off,
 * survival, and operator level 1. It also checks that a COMPLETE sent while refused leaves no menu
 * and no reward. Then it grants operator level 2 and checks the quest list, the clamping of
 * COMPLETE arguments, the fallback title and the pity and streak resets. Each step builds on the
 * state the one before left, so their order matters.
 */
package net.torletra.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.config.TorleTraConfig;
import net.torletra.network.payload.TestActionPayload;
import net.torletra.network.payload.TestMenuPayload;
import net.torletra.reward.LootHistory;
import net.torletra.reward.PendingReward;
import net.torletra.reward.RewardService;
import net.torletra.wallet.WalletManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job E6: the test menu is refused outside config + creative + operator, and completes quests and resets inside. */
class TestMenuJobsTest {

    /**
     * Resolves the key to text the same way the game does, then looks for that text anywhere in
     * any output line.
     */
    static boolean said(List<String> out, String key) {
        String text = Component.translatable(key).getString();
        return out.stream().anyMatch(l -> l.contains(text));
    }

    /**
     * Counts test menus among all payloads sent to Dev so far; zero means no menu was ever opened.
     */
    static long menus(StandInLauncher g) {
        return g.payloadsTo("Dev").stream().filter(p -> p instanceof TestMenuPayload).count();
    }

    /**
     * settle() runs after the send so the server has handled the action before the caller reads
     * any state.
     */
    static void send(StandInLauncher g, TestActionPayload p) {
        PacketDistributor.sendToServer(p);
        g.settle();
    }

    @Test
    void e6RefusedOutsideCreativeOpAndConfigWorkingInside(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            g.run("join Dev");
            ServerPlayer dev = g.player("Dev");
            assertTrue(said(g.runAll("gamemode creative", "key test_menu"), "torletra.test.off"));
            TorleTraConfig.TEST_MENU.set(true);
            assertTrue(said(g.runAll("gamemode survival", "key test_menu"), "torletra.test.needs_creative"));
            // Operator level 1 is not enough: the refusal is the same one seen in survival.
            assertTrue(said(g.runAll("gamemode creative", "op Dev 1", "key test_menu"), "torletra.test.needs_creative"));
            // A COMPLETE sent straight to the server while refused must do nothing: no menu
            // payload and no pending reward follow.
            send(g, new TestActionPayload(TestActionPayload.Action.COMPLETE, "", 1, 1, 1));
            assertEquals(0, menus(g));
            assertTrue(RewardService.pending(dev).isEmpty());

            g.runAll("op Dev 2", "key test_menu");
            TestMenuPayload menu = (TestMenuPayload) g.payloadsTo("Dev").stream().filter(p -> p instanceof TestMenuPayload).findFirst().orElseThrow();
            assertEquals(List.of("Chat", "Hunt", "Slay Zombies"), menu.quests().stream().map(TestMenuPayload.Quest::title).toList());
            assertEquals(2, menu.quests().get(1).level());
            assertEquals(7, menu.quests().get(1).sub());
            assertEquals("TestScreen", g.minecraft().screen.getClass().getSimpleName());
            // An unknown level becomes 1, sub 0 becomes 1, and the count is held at 20.
            send(g, new TestActionPayload(TestActionPayload.Action.COMPLETE, "e_jobs:slay", 9, 0, 50));
            List<PendingReward> pending = RewardService.pending(dev);
            assertEquals(20, pending.size());
            assertEquals("Slay Zombies", pending.get(0).title().getString());
            assertEquals(1, pending.get(0).level());
            assertEquals(1, pending.get(0).sub());
            // An id that matches no quest still adds one reward, the 21st (index 20), under the
            // generic test quest title.
            send(g, new TestActionPayload(TestActionPayload.Action.COMPLETE, "no such quest", 3, 4, 1));
            assertEquals(Component.translatable("torletra.test.quest_title").getString(), RewardService.pending(dev).get(20).title().getString());

            // Sets Dev's pity counter at index 4 to 9 by hand so RESET_PITY has something to
            // clear.
            LootHistory.get(g.server()).of(dev.getUUID()).without[4] = 9;
            send(g, TestActionPayload.of(TestActionPayload.Action.RESET_PITY));
            assertEquals(0, LootHistory.get(g.server()).of(dev.getUUID()).without[4]);
            // The streak reads 1 before the reset; RESET_STREAK must clear both the reward streak
            // and the wallet's streak day.
            assertEquals(1, RewardService.currentStreak(dev));
            send(g, TestActionPayload.of(TestActionPayload.Action.RESET_STREAK));
            assertEquals(0, RewardService.currentStreak(dev));
            assertEquals(0, WalletManager.economy(dev).streakDay());
        } finally {
            g.stop();
        }
    }
}
