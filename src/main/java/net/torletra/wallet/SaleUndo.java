/*
 * Holds at most one pending /sell sale per player in memory so it can be undone within a
 * configured window. The sale is made final only later: when the window runs out in tick, when a
 * new sale replaces it, at logout, or at once when the window is 0. Until commit runs, none of the
 * stats, earning watch, price, feedback, challenge or daily-log updates happen, so undo has none
 * of those to reverse. beginBatch and endBatch merge several sold calls into one record, offered
 * once through offerBatch. Every public method locks the class, so the map and the quiet flag
 * change under one lock.
 */
package net.torletra.wallet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.social.ChallengeService;
import net.torletra.util.InventoryUtil;
import net.torletra.util.Money;
import net.torletra.valuation.PlayerFeedback;
import net.torletra.valuation.PriceDynamics;

/** One-step undo for selling to the shop (/sell). */
public final class SaleUndo {

    private SaleUndo() {}

    private static final class Sale {
        final UUID player;
        final String name;
        /**
         * Time of the latest item added, so in a batch the undo window counts from the last item
         * sold, not the first.
         */
        long time;
        long payout;
        /**
         * Handed back as copies on undo.
         */
        final List<ItemStack> stacks = new ArrayList<>();
        final Map<Item, Integer> counts = new LinkedHashMap<>();
        // Per item money so a mixed record can hand the best earner to the daily log.
        final Map<Item, Long> paid = new LinkedHashMap<>();
        /**
         * While true, tick won't expire the record, and sold adds to it instead of replacing it.
         */
        boolean batch;

        Sale(ServerPlayer p) {
            this.player = p.getUUID();
            this.name = p.getGameProfile().getName();
        }
    }

    private static final Map<UUID, Sale> LAST = new HashMap<>();

    /** While set, sales made don't show the undo offer. */
    private static boolean quiet;

    /**
     * The flag is one static value, not per player, and the class lock is held for the whole run;
     * the same thread can still call sold because the lock is reentrant. finally clears the flag
     * even if work throws.
     */
    public static synchronized void quietly(Runnable work) {
        quiet = true;
        try {
            work.run();
        } finally {
            quiet = false;
        }
    }

    /** 0 = undo disabled. */
    private static long windowMs() {
        return TorleTraConfig.UNDO_SECONDS.get() * 1000L;
    }

    /** Open a multi match /sell sale: one undo covers the whole pass, not just the last item. */
    public static synchronized void beginBatch(ServerPlayer player) {
        // Any earlier pending sale is made final first, so the batch's undo can only give back
        // this pass's items.
        commit(player.server, LAST.remove(player.getUUID()));
        Sale s = new Sale(player);
        s.batch = true;
        s.time = System.currentTimeMillis();
        LAST.put(player.getUUID(), s);
    }

    public static synchronized void endBatch(ServerPlayer player) {
        Sale s = LAST.get(player.getUUID());
        if (s == null)
            return;
        s.batch = false;
        // A batch that sold nothing is dropped; one with items stays pending and from now on
        // expires through tick.
        if (s.stacks.isEmpty())
            LAST.remove(player.getUUID());
    }

    public static synchronized void sold(ServerPlayer player, Item item, List<ItemStack> stacks,
                                         int count, long payout) {
        Sale s = LAST.get(player.getUUID());
        // Outside a batch, each sale replaces the pending one after committing it, so only the
        // latest sale stays undoable.
        if (s == null || !s.batch) {
            commit(player.server, s);
            s = new Sale(player);
            LAST.put(player.getUUID(), s);
        }
        s.time = System.currentTimeMillis();
        s.payout += payout;
        s.stacks.addAll(stacks);
        s.counts.merge(item, count, Integer::sum);
        s.paid.merge(item, payout, Long::sum);

        if (!s.batch && !quiet && windowMs() > 0)
            offer(player, s);
        // With undo disabled, the record is committed and removed at once; inside a batch this
        // ends the batch record too, so each remaining item of that pass becomes its own committed
        // sale.
        if (windowMs() <= 0)
            commit(player.server, LAST.remove(player.getUUID()));
    }

    /** Records a sale that can't be undone and makes it final at once. */
    public static synchronized void recordFinal(ServerPlayer player, Map<Item, Integer> counts,
                                                Map<Item, Long> paid, List<ItemStack> stacks, long payout) {
        // Never placed in LAST, so an earlier pending sale stays undoable alongside this one.
        Sale s = new Sale(player);
        s.time = System.currentTimeMillis();
        s.payout = payout;
        s.stacks.addAll(stacks);
        s.counts.putAll(counts);
        s.paid.putAll(paid);
        commit(player.server, s);
    }

    /** Show the undo offer for a multi match /sell batch. */
    public static synchronized void offerBatch(ServerPlayer player) {
        Sale s = LAST.get(player.getUUID());
        if (s != null && !s.stacks.isEmpty() && windowMs() > 0)
            offer(player, s);
    }

    private static void offer(ServerPlayer player, Sale s) {
        Component button = Component.translatable("torletra.msg.undo_button")
                .withStyle(st -> st.withColor(ChatFormatting.AQUA).withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/sell undo"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("torletra.msg.undo_hover",
                                        Money.format(s.payout), TorleTraConfig.UNDO_SECONDS.get()))));
        player.sendSystemMessage(Component.translatable("torletra.msg.undo_offer",
                        Money.format(s.payout)).withStyle(ChatFormatting.GRAY)
                .append(" ").append(button));
    }

    public static synchronized boolean canUndo(ServerPlayer player) {
        Sale s = LAST.get(player.getUUID());
        // The same window test undo uses: with 30 seconds configured, a sale stamped at time t is
        // undoable until t + 30000 ms inclusive.
        return s != null && !s.stacks.isEmpty()
                && System.currentTimeMillis() - s.time <= windowMs();
    }

    public static synchronized void undo(ServerPlayer player) {
        Sale s = LAST.get(player.getUUID());
        if (s == null || s.stacks.isEmpty()
                || System.currentTimeMillis() - s.time > windowMs()) {
            player.displayClientMessage(Component.translatable("torletra.msg.undo_none")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Spending more than you have is not allowed, even to undo (no debt growth).
        if (WalletManager.getBalance(player) < s.payout) {
            player.displayClientMessage(Component.translatable("torletra.msg.undo_no_money",
                    Money.format(s.payout)).withStyle(ChatFormatting.RED), true);
            return;
        }
        // The payout is being taken back, so attribute it to the undo on the books.
        WalletManager.reason("undo sale");
        // trySpend can still fail after the balance check; the record then stays, so the player
        // can try again.
        if (!WalletManager.trySpend(player, s.payout))
            return;
        // The record is removed only once the money is taken; commit never runs for it, so an
        // undone sale leaves no stats or price changes behind.
        LAST.remove(player.getUUID());
        for (ItemStack st : s.stacks)
            InventoryUtil.giveOrDrop(player, st.copy());
        // Undoing a sale also pulls it out of the recorded sales.
        BankService.unrecordSale(player, s.payout, s.counts);
        player.containerMenu.broadcastChanges();
        player.displayClientMessage(Component.translatable("torletra.msg.undo_done",
                Money.format(s.payout)).withStyle(ChatFormatting.GREEN), true);
        player.playNotifySound(SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6f, 0.8f);
    }

    public static synchronized void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // The iterator's remove lets entries be dropped while looping over the map; batch records
        // are skipped until endBatch clears their flag.
        Iterator<Sale> it = LAST.values().iterator();
        while (it.hasNext()) {
            Sale s = it.next();
            if (!s.batch && now - s.time > windowMs()) {
                it.remove();
                commit(server, s);
            }
        }
    }

    public static synchronized void logout(ServerPlayer player) {
        // Commit at once so a sale made moments before logging is never silently lost.
        commit(player.server, LAST.remove(player.getUUID()));
    }

    /**
     * Makes a sale final: records the money created, the earning watch, price and
     * feedback changes, challenge progress and the daily log.
     */
    private static void commit(MinecraftServer server, Sale s) {
        // Null and empty records are ignored, which lets callers pass LAST.remove results straight
        // in.
        if (s == null || s.stacks.isEmpty())
            return;
        try {
            EconomyStats.get(server).created("selling to the shop", s.payout);
            EarningWatch.record(s.player, s.name, s.payout);
            ServerPlayer p = server.getPlayerList().getPlayer(s.player);
            s.counts.forEach((item, n) -> {
                // Sold quantities are passed as negative counts; feedback is recorded only when
                // the seller is online.
                PriceDynamics.traded(server, item, -n);
                if (p != null)
                    PlayerFeedback.record(p, item, -n);
            });
            ChallengeService.add(server, s.player, s.name, ChallengeService.Type.SELL, s.payout);
            Item best = null;
            // Starting below zero lets even an item that paid 0 be picked, and the strict > keeps
            // the first entry on ties: paid {A: 500, B: 500, C: 200} picks A. With no paid
            // entries, best stays null and the log gets count 0 and -1.
            long bestPaid = -1;
            for (Map.Entry<Item, Long> e : s.paid.entrySet())
                if (e.getValue() > bestPaid) {
                    bestPaid = e.getValue();
                    best = e.getKey();
                }
            DailyLog.sold(server, s.player, s.payout, best, best == null ? 0 : s.counts.getOrDefault(best, 0), bestPaid);
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: could not finish recording a sale: {}", t.toString());
        }
    }
}
