/*
 * Keeps each player's queue of unclaimed quest rewards and resolves each one as either coins or a
 * loot bag, with every amount rolled on the server. queue stores a reward, advances the daily
 * streak, schedules helper shares and offers the oldest entry to the client. choose then pays the
 * clicked entry and offers the next one. The streak scales coin amounts and can add a loot kind,
 * and helper shares wait in a static list until tickShares pays them. A helper's own completion of
 * the same quest, recorded in OWN, blocks the share.
 */
package net.torletra.reward;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.config.TorleTraConfig;
import net.torletra.network.payload.LootRevealPayload;
import net.torletra.network.payload.RewardChoicePayload;
import net.torletra.network.payload.RewardOfferPayload;
import net.torletra.registry.ModAttachments;
import net.torletra.social.StatsData;
import net.torletra.util.CoinMath;
import net.torletra.util.InventoryUtil;
import net.torletra.util.Money;
import net.torletra.valuation.ItemValuation;
import net.torletra.valuation.LootBags;
import net.torletra.valuation.LootTheme;
import net.torletra.wallet.AccountData;
import net.torletra.wallet.DailyLog;
import net.torletra.wallet.EarningWatch;
import net.torletra.wallet.EconomyStats;
import net.torletra.wallet.PlayerEconomy;
import net.torletra.wallet.WalletManager;

/**
 * Pending rewards live in a player attachment.
 * The server rolls every value — the client only ever sees numbers and
 * presses buttons.
 */
public final class RewardService {
    /**
     * Per-player limit on queued rewards; once the list holds this many, queue drops the oldest
     * entry before adding a new one.
     */
    private static final int MAX_PENDING = 200;    private RewardService() {}

    public static List<PendingReward> pending(ServerPlayer player) {
        // The returned list is whatever setPending last stored, which is an immutable List.copyOf,
        // so callers copy it before editing.
        return player.getData(ModAttachments.PENDING_REWARDS);
    }

    private static void setPending(ServerPlayer player, List<PendingReward> list) {
        // Storing an immutable copy means later edits to the caller's list can't reach the
        // attachment without another setPending.
        player.setData(ModAttachments.PENDING_REWARDS, List.copyOf(list));
    }

    public static void queue(ServerPlayer player, Component questTitle, QuestLevel level, int sub) {
        // Queues an unthemed reward, stored with an empty theme name.
        queue(player, questTitle, level, sub, null);
    }

    /** Queues a reward, optionally locked to a loot bag theme. */
    public static void queue(ServerPlayer player, Component questTitle, QuestLevel level, int sub,
                             @Nullable LootTheme theme) {
        // A mutable copy is needed because the stored list is immutable.
        List<PendingReward> list = new java.util.ArrayList<>(pending(player));
        // Cap the list: the oldest reward is dropped first.
        if (list.size() >= MAX_PENDING) list.remove(0);
        // The id is a random long and is not checked for uniqueness; choose resolves a click to
        // the first entry with a matching id.
        list.add(new PendingReward(player.getRandom().nextLong(), questTitle,
                level.level(), QuestLevel.clampSub(sub), theme == null ? "" : theme.name()));
        setPending(player, list);

        // The streak advances before the message and offer, so the offer already shows the updated
        // streak and multiplier.
        advanceStreak(player);
        // Recorded before sharing, so if this player is another player's helper on the same quest,
        // tickShares can see this completion and skip the share.
        OWN.put(player.getUUID(), new Object[]{questTitle.getString(), System.currentTimeMillis()});
        shareWithHelpers(player, questTitle, level, sub);

        player.sendSystemMessage(Component.translatable("torletra.msg.reward_ready",
                        levelTag(level, sub), questTitle)
                .withStyle(ChatFormatting.GOLD));
        player.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.PLAYERS, 0.6f, 1.2f);

        // Not forced; offerNext still runs when other rewards are already pending, and it always
        // offers the oldest entry rather than the new one.
        offerNext(player, false);
    }

    /**
     * Each player's latest own completion (quest title, time), so a helper
     * share for the same quest isn't paid on top of the player's own reward.
     */
    private static final java.util.Map<java.util.UUID, Object[]> OWN = new java.util.HashMap<>();

    /**
     * A delayed cash payment to a nearby helper. quest holds the title string, compared against
     * OWN, and by holds the completing player's profile name for the message.
     */
    private record Share(java.util.UUID helper, String quest, Component title,
                         long cents, long dueMs, String by) {}
    /**
     * Read and written only inside synchronized (SHARES) blocks.
     */
    private static final List<Share> SHARES = new java.util.ArrayList<>();

    private static void shareWithHelpers(ServerPlayer player, Component questTitle,
                                         QuestLevel level, int sub) {
        double share = TorleTraConfig.SHARED_QUEST_SHARE.get();
        int radius = TorleTraConfig.SHARED_QUEST_RADIUS.get();
        // A share of zero or less, or a radius of zero or less, turns helper sharing off.
        if (share <= 0 || radius <= 0) return;
        List<AccountData.Account> accounts =
                AccountData.get(player.server).accountsOf(player.getUUID());
        for (ServerPlayer other : player.serverLevel().players()) {
            // The squared distance is compared against radius² computed as a double, so a large
            // configured radius can't overflow an int. Only players in the same level are
            // considered.
            if (other == player || other.distanceToSqr(player) > (double) radius * radius
                    || other.isSpectator()) continue;
            // A helper qualifies through the same non-null team, or through membership in one of
            // the completer's accounts that is not a land account.
            boolean team = player.getTeam() != null && player.getTeam() == other.getTeam();
            boolean shared = accounts.stream()
                    .anyMatch(a -> !a.isLand() && a.isMember(other.getUUID()));
            if (!team && !shared) continue;
            // Each helper gets an independent cash roll for the same level and sub, scaled by the
            // share. For example, a roll of 400 cents at share 0.25 gives 100 cents. Rounding down
            // to zero skips the helper.
            long cents = Math.round(RewardMath.rollCash(
                    player.getRandom(), level, sub) * share);
            if (cents <= 0) continue;
            synchronized (SHARES) {
                // The 3-second delay gives a helper who finished the same quest time to register
                // in OWN before the share is checked.
                SHARES.add(new Share(other.getUUID(), questTitle.getString(), questTitle,
                        cents, System.currentTimeMillis() + 3000L,
                        player.getGameProfile().getName()));
            }
        }
    }

    /** Pays out shares whose delay has passed. */
    public static void tickShares(net.minecraft.server.MinecraftServer server) {
        long now = System.currentTimeMillis();
        List<Share> due = new java.util.ArrayList<>();
        synchronized (SHARES) {
            // Due shares are taken out under the lock and paid afterwards, outside it. A share is
            // therefore removed even if it is later skipped or the helper is offline.
            SHARES.removeIf(share -> {
                if (share.dueMs() > now) return false;
                due.add(share);
                return true;
            });
        }
        for (Share s : due) {
            // Your own completion already ran the full path; skip the double pay.
            Object[] own = OWN.get(s.helper());
            // The share is skipped if the helper's own latest completion has the same title and
            // happened within 10 seconds of now. For example, a share is due at t+3000 and the
            // helper completed the same quest at t+500: the difference is 2500, so nothing is
            // paid.
            if (own != null && s.quest().equals(own[0])
                    && Math.abs((Long) own[1] - now) < 10_000L) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(s.helper());
            // An offline helper's share is simply lost, because it was already removed from
            // SHARES.
            if (p == null) continue;
            CoinMath.give(p, CoinMath.toCoins(s.cents()));
            EconomyStats.get(server).created("quest rewards", s.cents());
            EarningWatch.record(p, s.cents());
            p.sendSystemMessage(Component.translatable("torletra.msg.quest_share",
                            Money.format(s.cents()), s.by(), s.title())
                    .withStyle(ChatFormatting.GREEN));
            p.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.PLAYERS, 0.7f, 1.3f);
        }
    }

    /** Sends the oldest pending reward to the client, if any. */
    public static boolean offerNext(ServerPlayer player, boolean force) {
        List<PendingReward> list = pending(player);
        // The wallet is synced even when nothing is pending, so callers can use this as a refresh.
        WalletManager.sync(player);

        if (list.isEmpty()) {
            return false;
        }

        PendingReward r = list.get(0);
        QuestLevel level = r.questLevel();
        // The cash band for this level and sub is scaled by the current streak multiplier for
        // display. For example, a band of 100–200 at ×1.1 is shown as 110–220.
        long[] cash = RewardMath.subBand(level, r.sub());
        // Show the multiplied amounts; the same streak multiplier is
        // applied again when coins are claimed.
        double bonus = streakMultiplier(player);
        int[] kinds = TorleTraConfig.lootTypes(level.ordinal());
        // The streak bonus kind is added to both ends of the configured loot kind range.
        int extra = extraKinds(player);
        PacketDistributor.sendToPlayer(player, new RewardOfferPayload(r.id(), r.title(),
                level.level(), r.sub(),
                Math.round(cash[0] * bonus), Math.round(cash[1] * bonus),
                kinds[0] + extra, kinds[1] + extra,
                permille(LootHistory.get(player.server).odds(player.getUUID(), level.ordinal())),
                list.size(), force, r.theme(), currentStreak(player),
                // The theme choice unlocks at a configurable quest level.
                level.level() >= TorleTraConfig.LOOT_THEME_CHOICE_LEVEL.get(), pityMask(player)));
        return true;
    }

    /** Resolves the pending reward the player clicked, then offers the next one. */
    public static void choose(ServerPlayer player, long id, RewardChoicePayload.Choice choice,
                              String themeChoice) {
        // The list is copied so the resolved entry can be removed and the result stored again
        // through setPending.
        List<PendingReward> list = new java.util.ArrayList<>(pending(player));
        @Nullable PendingReward reward = list.stream()
                .filter(r -> r.id() == id).findFirst().orElse(null);
        if (reward == null) {
            offerNext(player, false); // stale click; just re-offer
            return;
        }

        boolean given = switch (choice) {
            case COINS -> giveCoins(player, reward);
            case LOOT_BAG -> giveLootBag(player, reward, themeChoice);
        };

        // A reward stays queued when its payout reports failure, such as an empty loot bag, so the
        // player can pick again.
        if (given) {
            list.remove(reward);
            setPending(player, list);
        }
        offerNext(player, false);
    }

    private static boolean giveCoins(ServerPlayer player, PendingReward r) {
        // The cash is rolled at claim time, so the amount can land anywhere in the band that was
        // shown, scaled by the same streak multiplier.
        long amount = Math.round(RewardMath.rollCash(player.getRandom(),
                r.questLevel(), r.sub()) * streakMultiplier(player));
        List<ItemStack> coins = CoinMath.toCoins(amount);
        CoinMath.give(player, coins);
        EconomyStats.get(player.server).created("quest rewards", amount);
        EarningWatch.record(player, amount);
        DailyLog.quest(player, amount);
        player.sendSystemMessage(Component.translatable("torletra.msg.coin_reward",
                        Money.format(amount), levelTag(r.questLevel(), r.sub()), r.title())
                .withStyle(ChatFormatting.GREEN));
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.75f, 1.2f);
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.6f, 1.8f);
        return true;
    }

    private static boolean giveLootBag(ServerPlayer player, PendingReward r,
                                       String themeChoice) {
        QuestLevel level = r.questLevel();
        // The theme locked in at queue time is the default. An empty stored name becomes whatever
        // LootTheme.byName returns for it.
        LootTheme theme = LootTheme.byName(r.theme());
        // A client theme choice overrides the stored theme only at or above the configured choice
        // level, and "ANY" clears the theme.
        if (themeChoice != null && !themeChoice.isEmpty()
                && level.level() >= TorleTraConfig.LOOT_THEME_CHOICE_LEVEL.get()) {
            theme = "ANY".equals(themeChoice) ? null : LootTheme.byName(themeChoice);
        }
        return openLootBag(player, level, theme);
    }

    /** Assembles and gives a quest loot bag. */
    public static boolean openLootBag(ServerPlayer player, QuestLevel level,
                                      @Nullable LootTheme theme) {
        LootHistory history = LootHistory.get(player.server);
        // The roll takes the player's recent loot history and per-rarity odds, plus the streak
        // bonus kind.
        List<LootBags.Pick> picks = LootBags.roll(player.server, player.getRandom(),
                level.ordinal(), extraKinds(player), theme,
                TorleTraConfig.LOOT_PICK_MOD_FIRST.get(),
                history.recent(player.getUUID()),
                history.odds(player.getUUID(), level.ordinal()));
        // The picked stacks are copied so the stacks held by the picks are never handed to the
        // player.
        List<ItemStack> loot = new java.util.ArrayList<>(
                picks.stream().map(pk -> pk.stack().copy()).toList());
        List<Integer> rarities = picks.stream().map(LootBags.Pick::rarity).toList();

        // An empty roll returns false, which keeps the reward pending in choose.
        if (loot.isEmpty()) {
            player.displayClientMessage(Component.translatable("torletra.msg.loot_unavailable")
                    .withStyle(ChatFormatting.RED), false);
            return false;
        }
        double totalDollars = 0;
        // The reveal copies are taken before giving, so the revealed list doesn't depend on what
        // giving does to the stacks.
        List<ItemStack> shown = loot.stream().map(ItemStack::copy).toList();
        for (ItemStack stack : loot) {
            // The value is summed before each stack is handed over, and the total is sent to the
            // client in cents.
            totalDollars += ItemValuation.stackValue(stack);
            InventoryUtil.giveOrDrop(player, stack);
        }
        // Only a successful bag is recorded, storing the level number and theme name (empty for
        // none).
        history.record(player.getUUID(), level.level(),
                theme == null ? "" : theme.name(), picks); // loot history memory
        announce(player, picks);
        // Ship the bag contents to the client so the GUI can reveal them.
        PacketDistributor.sendToPlayer(player, new LootRevealPayload(
                level.ordinal(), shown, rarities, Money.toCents(totalDollars)));
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.CHEST_OPEN, SoundSource.PLAYERS, 0.8f, 1.0f);
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5f, 1.4f);
        return true;
    }

    // ---------- daily streaks ----------

    /** Called per queued reward: consecutive days extend the streak. */
    private static void advanceStreak(ServerPlayer player) {
        var e = WalletManager.economy(player);
        long today = PlayerEconomy.today();
        // Only the first queued reward of a day counts, so repeat quests on the same day leave the
        // streak unchanged.
        if (e.streakDay() == today) return; // counted for today already
        // If the last counted day was yesterday, the streak grows by one; otherwise it restarts at
        // 1.
        int streak = e.streakDay() == today - 1 ? e.streak() + 1 : 1;
        WalletManager.setEconomy(player, e.withStreak(today, streak));
        StatsData.get(player.server).streak(player, streak);
        if (streak > 1) {
            // The percentage uses the multiplier after the update. For example, at streak 3 with a
            // bonus of 0.05 per day: (1.10 − 1) × 100 = 10.
            player.sendSystemMessage(Component.translatable("torletra.msg.streak",
                            streak, Math.round((streakMultiplier(player) - 1) * 100))
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /** The streak, or 0 if it has already lapsed (missed a day boundary). */
    public static int currentStreak(ServerPlayer player) {
        var e = WalletManager.economy(player);
        long today = PlayerEconomy.today();
        // A streak last counted yesterday still counts, so the bonus holds all day until today's
        // first reward.
        return e.streakDay() >= today - 1 ? e.streak() : 0;
    }

    public static double streakMultiplier(ServerPlayer player) {
        // Day one gives no bonus, and the bonus days are capped at STREAK_MAX_DAYS. For example,
        // at streak 5, a cap of 3 and 0.05 per day: min(4, 3) = 3, giving 1.15.
        int days = Math.min(Math.max(0, currentStreak(player) - 1),
                TorleTraConfig.STREAK_MAX_DAYS.get());
        return 1.0 + days * TorleTraConfig.STREAK_BONUS_PER_DAY.get();
    }

    /** Bit N is set when rarity N has pity built up. */
    private static int pityMask(ServerPlayer player) {
        double[] pity = LootHistory.get(player.server).pity(player.getUUID());
        int mask = 0;
        // Reads the first five pity entries. For example, pity values {0, 1.5, 0, 0, 2} give bits
        // 1 and 4, which is mask 18.
        for (int r = 0; r < 5; r++) if (pity[r] > 0) mask |= 1 << r;
        return mask;
    }

    /** Rarities at or above the configured bar are announced to the server. */
    private static void announce(ServerPlayer player, List<LootBags.Pick> picks) {
        int at = TorleTraConfig.LOOT_ANNOUNCE_RARITY.get();
        // A bar above 4 turns announcements off.
        if (at > 4 || picks.isEmpty()) return;
        // Only the last pick is broadcast, when it clears the announce bar.
        LootBags.Pick best = picks.get(picks.size() - 1);
        if (best.rarity() < at) return;
        // The pick's rarity index is mapped onto QuestLevel only for its translation id and
        // colour.
        QuestLevel r = QuestLevel.byIndex(best.rarity());
        player.server.getPlayerList().broadcastSystemMessage(
                Component.translatable("torletra.loot.announce",
                        player.getDisplayName(),
                        Component.translatable("torletra.tier." + r.id).withStyle(r.color),
                        best.stack().getDisplayName())
                        .withStyle(ChatFormatting.GOLD), false);
    }

    /** Weights → percentages (×10) for the client odds table. */
    static int[] permille(double[] odds) {
        double total = 0;
        // The weights are normalised by their sum and each result is rounded on its own. For
        // example, {1, 3} becomes {250, 750}, while {1, 1, 1} becomes {333, 333, 333}, which sums
        // to 999.
        for (double v : odds) total += v;
        int[] out = new int[odds.length];
        for (int i = 0; i < odds.length; i++) {
            // A total of zero or less yields all zeros and avoids dividing by zero.
            out[i] = total <= 0 ? 0 : (int) Math.round(odds[i] / total * 1000);
        }
        return out;
    }

    /** One extra loot kind once the streak reaches the configured days. */
    private static int extraKinds(ServerPlayer player) {
        int at = TorleTraConfig.STREAK_EXTRA_LOOT_DAYS.get();
        // A threshold of 0 or less turns the bonus kind off.
        return at > 0 && currentStreak(player) >= at ? 1 : 0;
    }

    /** Direct coin grant, e.g. from a command or advancement. */
    public static boolean giveCoins(ServerPlayer player, long cents, Component reason) {
        // Amounts of zero or less are rejected with no message.
        if (cents <= 0) return false;
        CoinMath.give(player, CoinMath.toCoins(cents));
        // Unlike the quest coin path, no EarningWatch or DailyLog entry is made here.
        EconomyStats.get(player.server).created("command / advancement coins", cents);
        player.sendSystemMessage(Component.translatable("torletra.msg.reward_coins",
                        Money.format(cents), reason)
                .withStyle(ChatFormatting.GREEN));
        player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.PLAYERS, 0.7f, 1.3f);
        return true;
    }

    public static Component levelTag(QuestLevel level, int sub) {
        // The tag is built from the level number and level colour alone; sub is not used.
        return Component.translatable("torletra.level_tag", level.level()).withStyle(level.color);
    }

    public static String money(long cents) {
        // Formats cents through Money.format.
        return Money.format(cents);
    }
}
