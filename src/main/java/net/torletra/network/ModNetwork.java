/*
 * Registers every custom payload this mod sends or receives, pinned to a single protocol string,
 * and routes each decoded message to its handler. Server-to-client payloads go to client receivers
 * such as ClientPayloadHandler, ClientShopData, StocksScreen and JustQuestsClient;
 * client-to-server payloads go to ServerPayloadHandler, Watchlist, MarketView, TestMenu and
 * StallService. Each handler is wrapped twice: enqueueWork defers the call to the main thread, and
 * safe turns any exception into a log line. register holds no state of its own and must be given
 * the RegisterPayloadHandlersEvent by its caller.
 */
package net.torletra.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.torletra.TorleTra;
import net.torletra.client.ClientPayloadHandler;
import net.torletra.client.ClientShopData;
import net.torletra.client.JustQuestsClient;
import net.torletra.client.screen.StocksScreen;
import net.torletra.compat.QuestCompat;
import net.torletra.market.MarketView;
import net.torletra.network.payload.AccountDetailPayload;
import net.torletra.network.payload.BankActionPayload;
import net.torletra.network.payload.BankInfoPayload;
import net.torletra.network.payload.ExplorerPayload;
import net.torletra.network.payload.LootInfoPayload;
import net.torletra.network.payload.LootRevealPayload;
import net.torletra.network.payload.MarketActionPayload;
import net.torletra.network.payload.MarketPayload;
import net.torletra.network.payload.PriceHistoryPayload;
import net.torletra.network.payload.PurchasePayload;
import net.torletra.network.payload.QuestGradesPayload;
import net.torletra.network.payload.RewardChoicePayload;
import net.torletra.network.payload.RewardOfferPayload;
import net.torletra.network.payload.SellLimitPayload;
import net.torletra.network.payload.SellMarksPayload;
import net.torletra.network.payload.SellPayload;
import net.torletra.network.payload.ShopCatalogPayload;
import net.torletra.network.payload.StallActionPayload;
import net.torletra.network.payload.StallDirectoryPayload;
import net.torletra.network.payload.StallViewPayload;
import net.torletra.network.payload.StatementPayload;
import net.torletra.network.payload.StocksPayload;
import net.torletra.network.payload.TestActionPayload;
import net.torletra.network.payload.TestMenuPayload;
import net.torletra.network.payload.WalletSyncPayload;
import net.torletra.network.payload.WatchlistPayload;
import net.torletra.stall.StallService;
import net.torletra.testing.TestMenu;
import net.torletra.wallet.Watchlist;

/**
 * Every network message between server and client, registered in one place.
 * Each handler runs on the main thread and hands the payload to the code that
 * processes it.
 *
 * <p>Client and server must use the same protocol version.
 */
public final class ModNetwork {

    /**
     * The registrar is keyed to this string, so both sides must carry the same value; raising it
     * whenever a payload is added, removed or has its codec changed keeps a peer with the older
     * layout from connecting.
     */
    private static final String PROTOCOL_VERSION = "27";

    public static void register(final RegisterPayloadHandlersEvent event) {
        // All registrations below go through this one registrar, so every payload shares the
        // version above.
        PayloadRegistrar r = event.registrar(PROTOCOL_VERSION);

        // --- server -> client
        r.playToClient(WalletSyncPayload.TYPE, WalletSyncPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ClientPayloadHandler.walletSync(p))));
        // Only the two fields left and cap are handed on, not the payload itself.
        r.playToClient(SellLimitPayload.TYPE, SellLimitPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ClientShopData.sellLimit(p.left(), p.cap()))));
        // Stocks data goes straight to the stocks screen.
        r.playToClient(StocksPayload.TYPE, StocksPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> StocksScreen.receive(p))));
        r.playToClient(RewardOfferPayload.TYPE, RewardOfferPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ClientPayloadHandler.rewardOffer(p))));
        // Quest grades are applied only when QuestCompat.justQuests() is true; otherwise the
        // payload is still decoded but then dropped without effect.
        r.playToClient(QuestGradesPayload.TYPE, QuestGradesPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> {
                    if (QuestCompat.justQuests()) JustQuestsClient.grades(p);
                })));

        // From here to the statement payload, each handler passes the whole payload straight to
        // the matching ClientPayloadHandler method.
        r.playToClient(LootRevealPayload.TYPE, LootRevealPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ClientPayloadHandler.lootReveal(p))));
        r.playToClient(ShopCatalogPayload.TYPE, ShopCatalogPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ClientPayloadHandler.shopCatalog(p))));
        r.playToClient(BankInfoPayload.TYPE, BankInfoPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ClientPayloadHandler.bankInfo(p))));
        r.playToClient(AccountDetailPayload.TYPE, AccountDetailPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ClientPayloadHandler.accountDetails(p))));
        r.playToClient(StallDirectoryPayload.TYPE, StallDirectoryPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ClientPayloadHandler.stallDirectory(p))));
        r.playToClient(StallViewPayload.TYPE, StallViewPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ClientPayloadHandler.stallView(p))));
        r.playToClient(MarketPayload.TYPE, MarketPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ClientPayloadHandler.market(p))));
        r.playToClient(LootInfoPayload.TYPE, LootInfoPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ClientPayloadHandler.lootInfo(p))));
        r.playToClient(TestMenuPayload.TYPE, TestMenuPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ClientPayloadHandler.testMenu(p))));
        r.playToClient(SellMarksPayload.TYPE, SellMarksPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ClientPayloadHandler.sellMarks(p))));
        r.playToClient(PriceHistoryPayload.TYPE, PriceHistoryPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ClientPayloadHandler.priceHistory(p))));
        r.playToClient(ExplorerPayload.TYPE, ExplorerPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ClientPayloadHandler.explorer(p))));
        r.playToClient(StatementPayload.TYPE, StatementPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ClientPayloadHandler.statement(p))));

        // --- client -> server
        // Stores the player's watchlist items, alerts and targets.
        r.playToServer(WatchlistPayload.TYPE, WatchlistPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> {
                    // ctx.player() is typed as Player, so the pattern both checks and casts; if
                    // the sender is not a ServerPlayer, the watchlist is left untouched and
                    // nothing is reported.
                    if (ctx.player() instanceof ServerPlayer sp)
                        Watchlist.set(sp, p.items(), p.alerts(), p.targets());
                })));
        // These four handlers pass the context on unchanged, unlike the inline handlers below,
        // which resolve the ServerPlayer here before calling their service.
        r.playToServer(RewardChoicePayload.TYPE, RewardChoicePayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ServerPayloadHandler.handleRewardChoice(p, ctx))));
        r.playToServer(PurchasePayload.TYPE, PurchasePayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ServerPayloadHandler.handlePurchase(p, ctx))));
        r.playToServer(SellPayload.TYPE, SellPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ServerPayloadHandler.handleSell(p, ctx))));
        r.playToServer(BankActionPayload.TYPE, BankActionPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> ServerPayloadHandler.handleBankAction(p, ctx))));
        r.playToServer(MarketActionPayload.TYPE, MarketActionPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> {
                    // Market actions need a ServerPlayer sender; any other sender is ignored.
                    if (ctx.player() instanceof ServerPlayer sp) MarketView.handle(sp, p);
                })));
        r.playToServer(TestActionPayload.TYPE, TestActionPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> {
                    // Both conditions must hold: a ServerPlayer sender and JustQuests present. If
                    // either is false, the test action is discarded.
                    if (ctx.player() instanceof ServerPlayer sp && QuestCompat.justQuests())
                        TestMenu.handle(sp, p);
                })));
        r.playToServer(StallActionPayload.TYPE, StallActionPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(safe(() -> {
                    // Stall actions follow the same ServerPlayer check as the market handler.
                    if (ctx.player() instanceof ServerPlayer sp) StallService.handle(sp, p);
                })));
    }

    /** Wraps a handler so any failure is logged and the message skipped. */
    private static Runnable safe(final Runnable work) {
        // A new Runnable is returned, so the given work runs only when the queued task runs, on
        // the main thread, not when register runs.
        return () -> {
            try {
                // Exceptions thrown by the wrapped handler surface here, including those from any
                // service it calls.
                work.run();
            } catch (Throwable t) {
                // Catching Throwable also stops Errors, so a failed message never escapes the
                // queued task; the throwable is passed along so its stack trace is logged with the
                // message.
                TorleTra.LOGGER.error("Quest Bridge: a network message failed and was skipped", t);
            }
        };
    }

    /**
     * The private constructor keeps this static-only holder from being instantiated.
     */
    private ModNetwork() {}
}
