/*
 * Runs a weekly server-wide challenge set and builds leaderboards from stored statistics.
 * ensureWeek rolls over lazily: when add or show finds that the stored week number differs from
 * the current one, it clears the old challenges and picks three goal types whose targets scale
 * with the players active that week. add feeds progress and per-player contributions into each
 * open challenge of the matching type. Once a goal is reached, complete mails each contributor a
 * share of the configured pot, adds the bonus for the top contributor, and logs the total paid as
 * created money. All state lives in StatsData and is saved through its changed() call.
 */
package net.torletra.social;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.torletra.config.TorleTraConfig;
import net.torletra.mail.MailService;
import net.torletra.util.Money;
import net.torletra.wallet.EconomyStats;
import net.torletra.wallet.PlayerEconomy;

/**
 * Weekly community goal: three goals picked each week, everyone adds toward them,
 * and when one completes the whole pot is split by who did what, plus a bonus for
 * the top contributor.
 */
public final class ChallengeService {
    /**
     * money makes amount() use Money.format instead of a plain number. perPlayer is multiplied by
     * the active player count to form the goal: SELL with 3 active players needs 600000.
     */
    public enum Type {
        QUESTS(false, 15),          // per player, "server" scales with active players
        SELL(true, 200_000L),
        SPEND(true, 300_000L),
        TRADE(true, 150_000L),
        CLAIMS(false, 4);

        public final boolean money;
        public final long perPlayer;
        Type(boolean money, long perPlayer) { this.money = money; this.perPlayer = perPlayer; }
        public String key() { return "torletra.challenge." + name().toLowerCase(Locale.ROOT); }
    }

    private ChallengeService() {}

    public static long week() {
        // A new week begins whenever today + 3 is a multiple of 7: days 4 through 10 are week 1
        // and day 11 starts week 2.
        return Math.floorDiv(PlayerEconomy.today() + 3, 7);
    }

    /** Days left in the current week (including today). */
    public static long daysLeft() {
        // First day of the next week minus today: on day 4, the week's first day, this gives 7,
        // and on day 10, its last, it gives 1.
        return (week() + 1) * 7 - 3 - PlayerEconomy.today();
    }

    public static void ensureWeek(MinecraftServer server) {
        StatsData d = StatsData.get(server);
        long w = week();
        // Once picked, challenges and their goals stay fixed for the whole week, even if the
        // active player count changes.
        if (d.week == w) return;
        d.week = w;
        d.challenges.clear();
        // pick 3 distinct goals, seeded by the week so the same week
        // always rolls the same goals
        List<Type> pool = new ArrayList<>(List.of(Type.values()));
        // Only the first three of the five shuffled types are used, so the week's picks are always
        // distinct types.
        Collections.shuffle(pool, new Random(w * 2685821657736338717L));
        int players = d.activeThisWeek();
        for (Type t : pool.subList(0, 3)) {
            // With no active players the goal is 0, so the first positive add completes that
            // challenge at once.
            d.challenges.add(d.newChallenge(t, t.perPlayer * players));
        }
        d.changed();
        if (TorleTraConfig.CHALLENGES_ENABLED.get())
            server.getPlayerList().broadcastSystemMessage(
                    Component.translatable("torletra.challenge.new_week").withStyle(ChatFormatting.GOLD), false);
    }

    public static void add(ServerPlayer player, Type type, long amount) {
        add(player.server, player.getUUID(), player.getGameProfile().getName(), type, amount);
    }

    public static void add(MinecraftServer server, UUID who, String name, Type type, long amount) {
        // Non-positive amounts and a disabled feature return before ensureWeek, so they never
        // trigger a rollover.
        if (amount <= 0 || !TorleTraConfig.CHALLENGES_ENABLED.get()) return;
        ensureWeek(server);
        StatsData d = StatsData.get(server);
        for (StatsData.Challenge c : d.challenges) {
            // Finished challenges take no more progress, and with distinct types this normally
            // matches at most one challenge.
            if (c.type != type || c.done) continue;
            // Progress is capped at the goal, but the contribution records the full amount: at 90
            // of 100, adding 30 sets progress to 100 and credits all 30.
            c.progress = Math.min(c.goal, c.progress + amount);
            c.contrib.merge(who, amount, Long::sum);
            d.of(who, name);
            // complete sets done, so a later add of the same type skips this challenge and the pot
            // is paid only once.
            if (c.progress >= c.goal) complete(server, d, c);
            d.changed();
        }
    }

    private static void complete(MinecraftServer server, StatsData d, StatsData.Challenge c) {
        c.done = true;
        long pot = net.torletra.config.TorleTraConfig.cents(
                net.torletra.config.TorleTraConfig.CHALLENGE_REWARD);
        long bonus = net.torletra.config.TorleTraConfig.cents(
                net.torletra.config.TorleTraConfig.CHALLENGE_TOP_BONUS);
        // total includes amounts beyond the goal, so each share follows what the player actually
        // added.
        long total = c.contrib.values().stream().mapToLong(Long::longValue).sum();
        UUID top = c.contrib.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse(null);
        long paid = 0;
        for (var e : c.contrib.entrySet()) {
            // Floored proportional share: with a pot of 1000 and contributions of 2 and 1, the
            // players get 666 and 333, and the top contributor then receives the bonus as well.
            long share = total <= 0 ? 0 : (long) Math.floor((double) pot * e.getValue() / total);
            if (e.getKey().equals(top)) share += bonus;
            if (share <= 0) continue;
            paid += share; // floor rounding can leave a few cents of the pot unpaid
            MailService.sendMoney(server, e.getKey(), share, "Weekly Challenge",
                    Component.translatable(c.type.key()).getString());
        }
        // record everything actually paid out, top bonus included, as newly created money
        EconomyStats.get(server).created("weekly challenges", paid);
        // Shows "-" when nobody contributed and "?" when the top contributor has no entry in
        // d.players.
        String topName = top == null ? "-"
                : d.players.containsKey(top) ? d.players.get(top).name : "?";
        // The broadcast shows the configured pot and bonus, not the floored amounts that were
        // actually mailed.
        server.getPlayerList().broadcastSystemMessage(Component.translatable(
                "torletra.challenge.complete", Component.translatable(c.type.key()),
                Money.format(pot), topName, Money.format(bonus)).withStyle(ChatFormatting.GOLD), false);
    }

    public static String amount(Type t, long v) { return t.money ? Money.format(v) : String.valueOf(v); }

    public static void show(ServerPlayer player) {
        if (!TorleTraConfig.CHALLENGES_ENABLED.get()) {
            player.sendSystemMessage(Component.translatable("torletra.challenge.disabled")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        ensureWeek(player.server);
        StatsData d = StatsData.get(player.server);
        player.sendSystemMessage(Component.translatable("torletra.challenge.header",
                daysLeft(),
                Money.format(net.torletra.config.TorleTraConfig.cents(
                        net.torletra.config.TorleTraConfig.CHALLENGE_REWARD)),
                Money.format(net.torletra.config.TorleTraConfig.cents(
                        net.torletra.config.TorleTraConfig.CHALLENGE_TOP_BONUS)))
                .withStyle(ChatFormatting.GOLD));
        for (StatsData.Challenge c : d.challenges) {
            long mine = c.contrib.getOrDefault(player.getUUID(), 0L);
            // The percent uses integer division with the divisor held at 1 or more: 45 of 60 shows
            // 75, and a zero goal avoids division by zero.
            player.sendSystemMessage(Component.translatable("torletra.challenge.line",
                    Component.translatable(c.type.key()),
                    amount(c.type, c.progress), amount(c.type, c.goal),
                    c.progress * 100 / Math.max(1, c.goal), amount(c.type, mine))
                    .withStyle(c.done ? ChatFormatting.GREEN : ChatFormatting.WHITE));
        }
    }

    // ---- leaderboards ---------------------------------------------------

    public enum Board { RICHEST, QUESTS, STREAKS }

    /**
     * value is already formatted for display, as money or as a plain count.
     */
    public record Rank(String name, String value) {}

    public static List<Rank> board(MinecraftServer server, Board board, int max) {
        List<Rank> out = new ArrayList<>();
        switch (board) {
            case RICHEST -> {
                // Keeps the order EconomyStats.richest gives, skips non-positive balances and
                // stops once max entries are collected.
                for (var e : EconomyStats.get(server).richest(server)) {
                    if (out.size() >= max) break;
                    if (e.getValue() > 0) out.add(new Rank(e.getKey(), Money.format(e.getValue())));
                }
            }
            // Players with a quests value of 0 are left out; the rest are sorted highest first and
            // cut to max.
            case QUESTS -> StatsData.get(server).players().values().stream()
                    .filter(p -> p.quests > 0)
                    .sorted(Comparator.comparingLong((StatsData.Player p) -> p.quests).reversed())
                    .limit(max)
                    .forEach(p -> out.add(new Rank(p.name, String.valueOf(p.quests))));
            case STREAKS -> StatsData.get(server).players().values().stream()
                    .filter(p -> p.bestStreak > 0)
                    .sorted(Comparator.comparingInt((StatsData.Player p) -> p.bestStreak).reversed())
                    .limit(max)
                    .forEach(p -> out.add(new Rank(p.name, String.valueOf(p.bestStreak))));
        }
        return out;
    }

    public static void showBoard(ServerPlayer player, Board board) {
        player.sendSystemMessage(Component.translatable("torletra.leaderboard." + board.name().toLowerCase(Locale.ROOT))
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // Fixed at ten entries; the first three lines are gold, white and yellow, and the rest
        // gray.
        List<Rank> ranks = board(player.server, board, 10);
        if (ranks.isEmpty()) {
            player.sendSystemMessage(Component.translatable("torletra.leaderboard.empty")
                    .withStyle(ChatFormatting.GRAY));
        }
        for (int i = 0; i < ranks.size(); i++) {
            Rank r = ranks.get(i);
            ChatFormatting color = i == 0 ? ChatFormatting.GOLD
                    : i == 1 ? ChatFormatting.WHITE : i == 2 ? ChatFormatting.YELLOW : ChatFormatting.GRAY;
            player.sendSystemMessage(Component.literal((i + 1) + ". " + r.name() + "  " + r.value())
                    .withStyle(color));
        }
    }
}
