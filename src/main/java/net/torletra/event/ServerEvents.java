/*
 * Connects the economy to the server's lifecycle through static event listeners. At start it
 * prices items, installs the land-claim providers and prepares the market and the weekly
 * challenges. On each server tick it runs periodic jobs, staggered by offsets on the tick counter
 * so they seldom share a tick. On login it pushes wallet, quest, market and reminder data to the
 * player, and on logout and stop it drops per-player and static state. Per-player ticks confiscate
 * stolen goods and track the claim each player stands in through LAST_CLAIM, which logout clears.
 */
package net.torletra.event;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.torletra.TorleTra;
import net.torletra.claims.ClaimService;
import net.torletra.compat.JustQuestsBridge;
import net.torletra.compat.QuestCompat;
import net.torletra.compat.claims.FtbChunksClaims;
import net.torletra.compat.claims.OpacClaims;
import net.torletra.component.OwnerData;
import net.torletra.config.TorleTraConfig;
import net.torletra.entity.DebtCollector;
import net.torletra.land.DebtService;
import net.torletra.land.Estates;
import net.torletra.land.LandService;
import net.torletra.mail.MailService;
import net.torletra.market.MarketService;
import net.torletra.market.MarketView;
import net.torletra.market.StockMarket;
import net.torletra.ownership.OwnershipService;
import net.torletra.ownership.RecoveryData;
import net.torletra.reward.RewardService;
import net.torletra.social.ChallengeService;
import net.torletra.social.StatsData;
import net.torletra.valuation.Dashboard;
import net.torletra.valuation.ItemValuation;
import net.torletra.valuation.PlayerFeedback;
import net.torletra.valuation.PriceDynamics;
import net.torletra.valuation.PriceHistory;
import net.torletra.valuation.PriceReport;
import net.torletra.valuation.Progression;
import net.torletra.wallet.AccountService;
import net.torletra.wallet.BankService;
import net.torletra.wallet.DailyLog;
import net.torletra.wallet.EarningWatch;
import net.torletra.wallet.EconomyStats;
import net.torletra.wallet.LoanService;
import net.torletra.wallet.PersonalLog;
import net.torletra.wallet.PersonalSchedules;
import net.torletra.wallet.SaleUndo;
import net.torletra.wallet.ScheduleService;
import net.torletra.wallet.SellMarks;
import net.torletra.wallet.WalletManager;
import net.torletra.wallet.Watchlist;

/** Server-side plumbing: starting and ticking the economy, and the login, logout and anti-theft reactions. */
@EventBusSubscriber(modid = "torletra")
public final class ServerEvents {

    /**
     * Every member is a static listener, so the class is never instantiated.
     */
    private ServerEvents() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Each startup step is wrapped on its own, so a failed pricing pass still lets the claim
        // providers and the weekly challenges set up. The value from PriceDynamics.get is
        // discarded; only the call itself is wanted here.
        safely("pricing", () -> ItemValuation.recompute(event.getServer(), true));
        if (QuestCompat.justQuests()) {
            safely("JustQuests levels", () -> JustQuestsBridge.refresh(event.getServer(), true));
        }
        safely("claim mods", () -> installClaimProviders(event.getServer()));
        safely("supply and demand", () -> PriceDynamics.get(event.getServer()));
        safely("weekly challenges", () -> ChallengeService.ensureWeek(event.getServer()));
    }

    /**
     * Run one step: log a failure and carry on, so a single broken step names itself in
     * the log and never stops the rest.
     */
    private static void safely(String what, Runnable r) {
        // Catches Throwable, so Errors are contained as well as exceptions.
        try {
            r.run();
        } catch (Throwable t) {
            // The throwable goes last without a placeholder, so the logger records its stack
            // trace, not just its message.
            TorleTra.LOGGER.error("Quest Bridge: {} failed", what, t);
        }
    }

    /**
     * Install the land-claim providers. Quest Bridge's own claims module is always registered
     * first; per-mod providers are then installed only when that exact mod is loaded.
     */
    private static void installClaimProviders(MinecraftServer server) {
        // The built-in provider goes in first, then the mod-specific ones; reconcileAll runs only
        // after all of them are registered.
        LandService.register(new ClaimService.Provider());
        if (ModList.get().isLoaded("openpartiesandclaims")) {
            OpacClaims.install(server);
        }
        if (ModList.get().isLoaded("ftbchunks")) {
            FtbChunksClaims.install(server);
        }
        LandService.reconcileAll(server);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // At the normal 20 ticks per second, a modulus of 20 is about a second and 1200 is about a
        // minute. Offsets spread the minute jobs: with t = 1800, 1800 % 1200 = 600, so rent runs
        // but the batch at 300 does not.
        int t = event.getServer().getTickCount();
        if (t % 200 == 0 && QuestCompat.justQuests()) {
            JustQuestsBridge.refresh(event.getServer(), false);
        }
        // The quest refresh, rent and collections calls run unwrapped, unlike the jobs below them.
        if (t % 1200 == 600) {
            LandService.tickRent(event.getServer());
        }
        if (t % 100 == 50) {
            LandService.tickCollections(event.getServer());
        }
        if (t % 20 == 5) {
            safely("market", () -> MarketService.tick(event.getServer()));
        }
        if (t % 20 == 11) {
            safely("sale undo", () -> SaleUndo.tick(event.getServer()));
        }
        if (t % 10 == 3) {
            safely("claim borders", () -> ClaimService.tickShow(event.getServer()));
        }
        if (t % 20 == 17) {
            safely("quest shares", () -> RewardService.tickShares(event.getServer()));
        }
        if (t % 20 == 15) {
            safely("stocks", () -> StockMarket.tick(event.getServer()));
        }
        if (t % 1200 == 900) {
            safely("watchlist", () -> Watchlist.tick(event.getServer()));
        }
        if (t % 1200 == 1000) {
            safely("economy alerts", () -> EarningWatch.tick(event.getServer()));
        }
        // The config is read on every tick, so a changed interval takes effect without a restart;
        // zero or less turns the dashboard off.
        int dash = TorleTraConfig.DASHBOARD_MINUTES.get();
        // With dash = 5 the period is 6000 ticks and the write happens at t = 1100, 7100, 13100
        // and so on.
        if (dash > 0 && t % (1200 * dash) == 1100) {
            safely("dashboard", () -> {
                try {
                    // Dashboard.write can throw a checked exception, which a Runnable cannot;
                    // rethrowing it unchecked lets safely log it under "dashboard".
                    Dashboard.write(event.getServer());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
        // Once a minute at offset 300, and each job is guarded separately, so a failing loan pass
        // still lets estates, schedules and the rest run.
        if (t % 1200 == 300) {
            safely("loans", () -> LoanService.tick(event.getServer()));
            safely("estates", () -> Estates.tick(event.getServer()));
            safely("personal schedules", () -> PersonalSchedules.tick(event.getServer()));
            safely("scheduled payments", () -> ScheduleService.tick(event.getServer()));
            safely("market", () -> PriceDynamics.get(event.getServer()).tick(event.getServer()));
            safely("price history", () -> PriceHistory.get(event.getServer()).tick());
            // Passes the current online count, so recorded play time grows by that many
            // player-minutes.
            safely("play time",
                    () -> EconomyStats.get(event.getServer()).minutePlayed(event.getServer().getPlayerCount()));
            safely("player feedback", () -> PlayerFeedback.get(event.getServer()).decay());
            safely("weekly challenges", () -> ChallengeService.ensureWeek(event.getServer()));
        }
    }

    /** Server-wide re-sync (e.g. /reload): recompute prices and refresh quest grades as well. */
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A null player marks the server-wide sync; per-player syncs at join carry a player and
        // are skipped here.
        if (event.getPlayer() == null) {
            Progression.questsChanged();        // quests may have come or gone with the reload
            ItemValuation.recompute(event.getPlayerList().getServer());
            if (QuestCompat.justQuests()) {
                JustQuestsBridge.refresh(event.getPlayerList().getServer(), true);
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The steps up to the economy stats call run unguarded; from the sell marks on, each step
        // is wrapped so its failure does not stop the later ones.
        if (event.getEntity() instanceof ServerPlayer player) {
            WalletManager.sync(player);
            if (QuestCompat.justQuests()) {
                JustQuestsBridge.sendGrades(player);
            }
            RewardService.offerNext(player, false);
            StockMarket.login(player);
            PersonalLog.weekly(player);
            PersonalSchedules.run(player);
            // Recovered items waiting for the player, if any.
            int waiting = RecoveryData.get(player.server).count(player.getUUID());
            if (waiting > 0) {
                player.sendSystemMessage(
                        Component.translatable("torletra.msg.own.recovery_waiting", waiting)
                                .withStyle(ChatFormatting.GOLD));
            }
            AccountService.tellInvites(player);
            MailService.onLogin(player);
            LandService.remindOnLogin(player);
            LoanService.remindOnLogin(player);
            StatsData.get(player.server).seen(player);
            EconomyStats.get(player.server).seenWallet(player);
            safely("sell marks", () -> SellMarks.sync(player));
            safely("daily summary", () -> DailyLog.onLogin(player));
            // Refresh the tooltip price hints for the joining player.
            if (TorleTraConfig.SEND_PRICES_ON_LOGIN.get()) {
                safely("tooltip prices", () -> BankService.sendPrices(player));
            }
            safely("price update note", () -> {
                // Nothing is sent unless the price report marks its update as fresh.
                if (!PriceReport.freshUpdate()) {
                    return;
                }
                // The first two entries of the returned array fill the two arguments of the
                // message.
                int[] ud = PriceReport.updateUpDown();
                player.sendSystemMessage(
                        Component.translatable("torletra.msg.prices_updated", ud[0], ud[1])
                                .withStyle(ChatFormatting.AQUA));
                // Only players with permission level 2 or higher see the list of the five biggest
                // movers.
                if (player.hasPermissions(2)) {
                    StringBuilder b = new StringBuilder();
                    // Names are joined with ", ", each followed by its factor to two decimals, as
                    // in "Name x1.25, Name x0.80". Locale.ROOT keeps the decimal point a dot
                    // whatever the server locale.
                    for (Map.Entry<Item, Double> mover : PriceReport.biggestMovers(5)) {
                        if (b.length() > 0) {
                            b.append(", ");
                        }
                        b.append(new ItemStack(mover.getKey()).getHoverName().getString())
                                .append(String.format(Locale.ROOT, " x%.2f", mover.getValue()));
                    }
                    player.sendSystemMessage(
                            Component.translatable("torletra.msg.prices_updated_op", b.toString())
                                    .withStyle(ChatFormatting.GRAY));
                }
            });
            // Active market news, so a player knows why prices are what they are.
            try {
                var market = PriceDynamics.get(player.server);
                for (var n : market.activeNews()) {
                    player.sendSystemMessage(PriceDynamics.describe(n));
                }
            } catch (Throwable ignored) {
                // A broken news source must never block anyone from joining.
            }
        }
    }

    /** A debtor killed by their own debt collector is handed over to the debt service. */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Only server players are handled; deaths of other living entities return at once.
        if (!(event.getEntity() instanceof ServerPlayer victim)) {
            return;
        }
        // Both conditions must hold: the killer is a DebtCollector, and its debtor UUID is the
        // victim's. Deaths to other collectors or from other causes are ignored.
        if (event.getSource().getEntity() instanceof DebtCollector c
                && victim.getUUID().equals(c.debtor())) {
            DebtService.debtorDefeated(victim.server, c, victim);
        }
    }

    /** Clear static state so nothing survives into the title screen or the next world. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        DebtService.clear();
        PriceDynamics.unload();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Sale undo and watchlist cleanup are done only for server players, each guarded
        // separately.
        if (event.getEntity() instanceof ServerPlayer sp) {
            safely("sale undo", () -> SaleUndo.logout(sp));
            safely("watchlist", () -> Watchlist.logout(sp));
        }
        // Removing the entry makes the next claim check after a relog record the position quietly,
        // since put then returns null.
        LAST_CLAIM.remove(event.getEntity().getUUID());
        MarketView.forget(event.getEntity().getUUID());
    }

    /** Re-sync the wallet after respawn and dimension changes. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // The wallet is synced again whenever the player respawns.
        if (event.getEntity() instanceof ServerPlayer player) {
            WalletManager.sync(player);
        }
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WalletManager.sync(player);
        }
    }

    /**
     * Maps a player's UUID to the owner name last seen under them, with "" standing for unclaimed
     * land, so the next check can tell whether it changed.
     */
    private static final Map<UUID, String> LAST_CLAIM =
            new HashMap<>();

    /** Every two seconds keep stolen goods off the player; every half second say when claim land is entered or left. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Fake players are skipped, so automated block breakers never trigger confiscation or
        // claim messages.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player instanceof FakePlayer) {
            return;
        }
        // Uses the player's own tick count, so each player's two-second and half-second checks
        // keep their own phase, not the server's.
        int t = player.tickCount;
        if (t % 40 == 0) {
            OwnershipService.confiscate(player);
        }
        if (t % 10 == 0) {
            OwnerData owner = ClaimService.ownerAt(
                    player.level(), player.blockPosition());
            // Mapping null to "" makes unclaimed ground a value that can be compared and stored.
            String now = owner == null ? "" : owner.name();
            // put returns the previous value. Null means this is the first check since login, so
            // nothing is shown.
            String before = LAST_CLAIM.put(player.getUUID(), now);
            // Leaving one owner's claim straight into another's shows "entering" with the new
            // name. Going from a claim to "" shows "leaving".
            if (before != null && !before.equals(now)) {
                Component msg = now.isEmpty()
                        ? Component.translatable("torletra.msg.claim.leaving")
                                .withStyle(ChatFormatting.GRAY)
                        : Component.translatable("torletra.msg.claim.entering", now)
                                .withStyle(ChatFormatting.GOLD);
                // The true flag puts the message in the action bar instead of chat.
                player.displayClientMessage(msg, true);
            }
        }
    }
}
