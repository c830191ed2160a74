/*
 * End-to-end checks that start a game through StandInLauncher, join a player named Dev and drive
 * it with console lines, client-sent payloads and direct calls into RewardService, RewardMath and
 * LootHistory. Each check reads back what Dev would see: coin items in the inventory, pending
 * rewards, and payloads sent to Dev such as reward offers, loot reveals and loot info. play wraps
 * every check in a started and stopped game, sent and last pick Dev's payloads by type in arrival
 * order, and choose answers an offer as the client would. Money is counted in cents throughout, so
 * 12.5 in a command is 1250.
 */
package net.torletra.reward;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.config.TorleTraConfig;
import net.torletra.item.CoinItem;
import net.torletra.network.payload.LootInfoPayload;
import net.torletra.network.payload.LootRevealPayload;
import net.torletra.network.payload.RewardChoicePayload;
import net.torletra.network.payload.RewardOfferPayload;
import net.torletra.wallet.PlayerEconomy;
import net.torletra.wallet.WalletManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs E1-E4 (rewards, loot info, advancement rewards, loot modifiers) from the console, then reward math, streaks and pity. */
class RewardJobsTest {

    /**
     * The game is stopped in finally, so a failing assertion inside body still shuts it down.
     */
    static void play(Path dir, Consumer<StandInLauncher> body) {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            game.run("join Dev");
            body.accept(game);
        } finally {
            game.stop();
        }
    }

    /**
     * Only coin items in the main inventory count; each stack adds its coin's cents times its
     * stack size.
     */
    static long coins(ServerPlayer p) {
        return p.getInventory().items.stream().filter(s -> s.getItem() instanceof CoinItem)
                .mapToLong(s -> ((CoinItem) s.getItem()).cents() * s.getCount()).sum();
    }

    static <T> List<T> sent(StandInLauncher g, Class<T> type) {
        return g.payloadsTo("Dev").stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * With no payload of that type sent, get(-1) throws IndexOutOfBoundsException and fails the
     * check rather than returning null.
     */
    static <T> T last(StandInLauncher g, Class<T> type) {
        List<T> l = sent(g, type);
        return l.get(l.size() - 1);
    }

    /**
     * The choice goes out through the client's network path; settle lets the server handle it
     * before the caller reads the result.
     */
    static void choose(StandInLauncher g, long id, RewardChoicePayload.Choice c) {
        PacketDistributor.sendToServer(new RewardChoicePayload(id, c, ""));
        g.settle();
    }

    /**
     * The key is translated the same way the game renders it, so the match is against the message
     * text, not the key.
     */
    static boolean said(List<String> out, String key) {
        String text = Component.translatable(key).getString();
        return out.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void e1RewardCommandChoiceCoinsAndLootBag(@TempDir Path dir) {
        play(dir, g -> {
            ServerPlayer dev = g.player("Dev");
            // Two epic bags are given and one is opened, leaving a stack of 1; reveal tiers count
            // from zero, so epic shows as 3.
            g.runAll("give torletra:loot_bag_epic 2", "use");                        // a held bag opens
            assertEquals(1, dev.getInventory().getItem(0).getCount());
            assertEquals(3, last(g, LootRevealPayload.class).tier());
            long base = coins(dev);
            // The arguments are level rare, sublevel 4 and a count of 2: two pending rewards are
            // queued, and the offer shows level 3.
            g.run("/torletra reward Dev rare 4 2");
            assertEquals(2, RewardService.pending(dev).size());
            RewardOfferPayload offer = last(g, RewardOfferPayload.class);
            assertEquals(3, offer.level());
            assertEquals(21526, offer.cashMin());
            assertEquals(24280, offer.cashMax());
            choose(g, offer.id(), RewardChoicePayload.Choice.COINS);
            long paid = coins(dev) - base;
            assertTrue(paid >= 21526 && paid <= 24280, "paid " + paid);
            // This offer id has already been paid, so sending it again changes neither the coins
            // nor the one reward still pending.
            choose(g, offer.id(), RewardChoicePayload.Choice.COINS);                // stale id: nothing paid
            assertEquals(base + paid, coins(dev));
            assertEquals(1, RewardService.pending(dev).size());
            int reveals = sent(g, LootRevealPayload.class).size();
            // Taking the second offer as a loot bag opens it at once: one more reveal at tier 2
            // for rare, and nothing left pending.
            choose(g, last(g, RewardOfferPayload.class).id(), RewardChoicePayload.Choice.LOOT_BAG);
            assertEquals(0, RewardService.pending(dev).size());
            assertEquals(reveals + 1, sent(g, LootRevealPayload.class).size());
            assertEquals(2, last(g, LootRevealPayload.class).tier());
            assertTrue(said(g.run("/rewards"), "torletra.msg.no_rewards_waiting"));
            assertTrue(said(g.run("/torletra reward Dev mythic 1"), "torletra.cmd.bad_tier"));
            assertTrue(RewardService.pending(dev).isEmpty());
            // The coins command pays 12.5 as 1250 cents of coin items; cash with 0 adds no coins.
            g.runAll("/torletra coins Dev 12.5", "/torletra cash Dev 0");
            assertEquals(base + paid + 1250, coins(dev));
            g.runAll("join Bob", "as Bob", "/torletra coins Bob 5", "/torletra reward Bob 1 1");   // not an operator
            assertEquals(0, coins(g.player("Bob")));
            assertTrue(RewardService.pending(g.player("Bob")).isEmpty());
        });
    }

    @Test
    void e2LootInfoShowsOddsKindsAndThePlayersBags(@TempDir Path dir) {
        play(dir, g -> {
            // One common bag is opened first so /loot has one history entry and an opened count of
            // 1 to report.
            g.runAll("give torletra:loot_bag_common", "use", "/loot");
            LootInfoPayload info = last(g, LootInfoPayload.class);
            assertFalse(info.entries().isEmpty());
            // There is one odds entry per level, five in all, and each level's kind range must
            // equal its configured lootTypes pair.
            assertEquals(5, info.odds().length);
            for (int l = 0; l < 5; l++) {
                assertArrayEquals(TorleTraConfig.lootTypes(l), new int[]{info.kindsMin()[l], info.kindsMax()[l]});
            }
            assertEquals(1, info.opened());
            assertEquals(1, info.history().size());
            assertEquals(1, info.history().get(0).level());
            // The loot info also opens the loot screen on Dev's client.
            assertEquals("LootScreen", g.minecraft().screen.getClass().getSimpleName());
        });
    }

    @Test
    void e3AdvancementRewardsFromDataOnceEach(@TempDir Path dir) {
        play(dir, g -> {
            ServerPlayer dev = g.player("Dev");
            // The second grant of an advancement already earned queues nothing, so its count of 2
            // yields two rewards, not four.
            g.runAll("advance e_jobs:first_steps", "advance e_jobs:first_steps");     // rare 3, count 2; earned once
            List<PendingReward> pending = RewardService.pending(dev);
            assertEquals(2, pending.size());
            assertEquals("First Steps", pending.get(0).title().getString());
            assertEquals(3, pending.get(0).level());
            assertEquals(3, pending.get(0).sub());
            // big_win pays 1250 cents and queues nothing; broken has neither a level nor coins and
            // changes nothing, so two rewards stay pending.
            g.runAll("advance e_jobs:big_win", "advance e_jobs:broken");              // coins only; neither level nor coins
            assertEquals(1250, coins(dev));
            assertEquals(2, RewardService.pending(dev).size());
        });
    }

    @Test
    void e4LootModifiersAddAnItemOrQueueAQuestReward(@TempDir Path dir) {
        play(dir, g -> {
            ServerPlayer dev = g.player("Dev");
            g.runAll("loot e_jobs:chests/bonus", "loot e_jobs:chests/quest");
            List<ItemStack> inv = dev.getInventory().items.stream().filter(s -> !s.isEmpty()).toList();
            assertEquals(1, inv.size());                                                // the rare bag added to the quest chest was dropped
            assertEquals("torletra:loot_bag_common", net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(inv.get(0).getItem()).toString());
            // The quest chest queues a level 4, sublevel 2 reward for the player who opened it.
            List<PendingReward> pending = RewardService.pending(dev);
            assertEquals(1, pending.size());
            assertEquals(4, pending.get(0).level());
            assertEquals(2, pending.get(0).sub());
            // Loot rolled with no player in it is left as it is and queues nothing.
            LootParams noPlayer = new LootParams.Builder(g.level())
                    .withParameter(LootContextParams.ORIGIN, dev.position()).create(null);
            // Rolled with only an origin set, the quest table returns its one item untouched and
            // Dev's queue stays at 1.
            assertEquals(1, g.rollLoot(ResourceLocation.parse("e_jobs:chests/quest"), noPlayer).size());
            assertEquals(1, RewardService.pending(dev).size());
        });
    }

    @Test
    void rewardMathBandsAreGeometricAndPinnedToTheLevelRange(@TempDir Path dir) {
        play(dir, g -> {
            // For every level the ten sub-bands must tile the level range: band 1 starts at the
            // range minimum, band 10 ends at its maximum, and each band ends where the next
            // begins.
            for (QuestLevel l : QuestLevel.values()) {
                long[] range = RewardMath.levelRange(l);
                assertEquals(range[0], RewardMath.subBand(l, 1)[0]);
                assertEquals(range[1], RewardMath.subBand(l, 10)[1]);
                for (int s = 1; s < 10; s++) assertEquals(RewardMath.subBand(l, s)[1], RewardMath.subBand(l, s + 1)[0]);
            }
            // COMMON spans 500 to 4000 cents by default.
            assertArrayEquals(new long[]{500, 4000}, RewardMath.levelRange(QuestLevel.COMMON));
            // Sublevel 99 is clamped to 10, so it gives EPIC's top band.
            assertArrayEquals(RewardMath.subBand(QuestLevel.EPIC, 10), RewardMath.subBand(QuestLevel.EPIC, 99));
            // A fixed seed keeps the 200 rolls repeatable; every one must fall inside rare
            // sublevel 4's band, the same bounds the first offer showed.
            RandomSource r = RandomSource.create(7);
            for (int i = 0; i < 200; i++) {
                long c = RewardMath.rollCash(r, QuestLevel.RARE, 4);
                assertTrue(c >= 21526 && c <= 24280);
            }
            // COMMON's minimum of 40 and maximum of 5 become 5..40, which is 500..4000 cents, the
            // same range as the default.
            TorleTraConfig.LEVEL_CASH_MIN.set(List.of(40.0, 40.0, 150.0, 500.0, 1500.0));  // min above max is swapped
            TorleTraConfig.LEVEL_CASH_MAX.set(List.of(5.0, 150.0, 500.0, 1500.0, 5000.0));
            assertArrayEquals(new long[]{500, 4000}, RewardMath.levelRange(QuestLevel.COMMON));
            // permille splits 1000 by weight, so weights 3 and 1 out of 4 give 750 and 250;
            // weights that are all zero give zeros instead of dividing by zero.
            assertArrayEquals(new int[]{750, 250}, RewardService.permille(new double[]{3, 1}));
            assertArrayEquals(new int[]{0, 0}, RewardService.permille(new double[]{0, 0}));
        });
    }

    @Test
    void streaksGrowDailyLapseAfterAMissedDayAndAddAKind(@TempDir Path dir) {
        play(dir, g -> {
            ServerPlayer dev = g.player("Dev");
            // A 4-day streak whose last day is yesterday is extended to 5 by the next reward.
            long today = PlayerEconomy.today();
            WalletManager.setEconomy(dev, WalletManager.economy(dev).withStreak(today - 1, 4));
            g.run("/torletra reward Dev 3 4");
            RewardOfferPayload offer = last(g, RewardOfferPayload.class);
            assertEquals(5, offer.streak());
            // Day 5 gives a multiplier of 1.2, and the offer's cash minimum is rare sublevel 4's
            // base minimum, 21526, times 1.2, rounded.
            assertEquals(1.2, RewardService.streakMultiplier(dev), 1e-9);
            assertEquals(Math.round(21526 * 1.2), offer.cashMin());
            g.run("/torletra reward Dev 3 4");                                    // same day: no second step
            assertEquals(5, RewardService.currentStreak(dev));
            // A 6-day streak ending yesterday becomes 7 on this reward, which adds one loot kind:
            // the rare minimum from lootTypes(2) plus 1.
            WalletManager.setEconomy(dev, WalletManager.economy(dev).withStreak(today - 1, 6));
            g.run("/torletra reward Dev 3 4");
            assertEquals(TorleTraConfig.lootTypes(2)[0] + 1, last(g, RewardOfferPayload.class).kindsMin());
            // A last day two days back means a day was missed, so the streak reads 0, the
            // multiplier falls back to 1.0, and the next reward restarts the streak at 1.
            WalletManager.setEconomy(dev, WalletManager.economy(dev).withStreak(today - 2, 30));
            assertEquals(0, RewardService.currentStreak(dev));
            assertEquals(1.0, RewardService.streakMultiplier(dev), 1e-9);
            g.run("/torletra reward Dev 3 4");
            assertEquals(1, last(g, RewardOfferPayload.class).streak());
            // A streak whose last day is today counts in full, 40 days, without stepping again.
            WalletManager.setEconomy(dev, WalletManager.economy(dev).withStreak(today, 40));
            assertEquals(1.5, RewardService.streakMultiplier(dev), 1e-9);          // capped at 10 bonus days
        });
    }

    @Test
    void pityRaisesARarityTakesFromCommonAndShowsInTheOffer(@TempDir Path dir) {
        play(dir, g -> {
            ServerPlayer dev = g.player("Dev");
            // LootHistory is kept per server; each player's record counts the bags opened without
            // each rarity, indexed from common at 0 to legendary at 4.
            LootHistory h = LootHistory.get(g.server());
            h.of(dev.getUUID()).without[4] = 20;                                      // 20 bags without a legendary
            h.of(dev.getUUID()).without[3] = 4;
            double[] pity = h.pity(dev.getUUID());
            assertArrayEquals(new double[]{0, 0, 0, 2.0, 2.0}, pity, 1e-9);         // 0.5*4; 0.2*20 capped at 2
            // Odds are percentages of level 0's configured weights; the pity is added to the
            // raised rarities, and its total of 4.0 is taken from common, so the sum stays at 100.
            double[] base = TorleTraConfig.rarityOdds(0), odds = h.odds(dev.getUUID(), 0);
            double total = java.util.Arrays.stream(base).sum();
            assertEquals(base[4] / total * 100 + 2.0, odds[4], 1e-9);
            assertEquals(base[0] / total * 100 - 4.0, odds[0], 1e-9);
            assertEquals(100.0, java.util.Arrays.stream(odds).sum(), 1e-9);
            g.run("/torletra reward Dev 1 1");
            // Bits 3 and 4 are set, one for each rarity with nonzero pity.
            assertEquals(0b11000, last(g, RewardOfferPayload.class).pityMask());
            // Opening a bag directly is recorded in the history as one bag opened.
            RewardService.openLootBag(dev, QuestLevel.COMMON, null);
            assertEquals(1, h.of(dev.getUUID()).opened);
        });
    }

    @Test
    void pendingRewardsAreCappedDroppingTheOldest(@TempDir Path dir) {
        play(dir, g -> {
            ServerPlayer dev = g.player("Dev");
            // 201 rewards are queued, one over the cap of 200, so only q0 is dropped.
            for (int i = 0; i < 201; i++) RewardService.queue(dev, Component.literal("q" + i), QuestLevel.COMMON, 1);
            List<PendingReward> pending = RewardService.pending(dev);
            assertEquals(200, pending.size());
            assertEquals("q1", pending.get(0).title().getString());
            // A stored level outside 1..5, here 9, reads back as COMMON.
            assertEquals(QuestLevel.COMMON, new PendingReward(1, Component.empty(), 9, 1, "").questLevel());
        });
    }
}
