/*
 * Builds one player's view of the market screen on the server and routes that screen's button
 * actions to the market, mail, land and loan services. open and handle record the chosen tab and
 * leaderboard index in the shared LAST map and then call send. send reads that entry, builds rows
 * for only the remembered tab from current saved data, and pushes a single MarketPayload to that
 * player. Every action except OPEN is followed by a send with open set to false. forget removes a
 * player's entry from the map.
 */
package net.torletra.market;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.claims.ClaimData;
import net.torletra.claims.ClaimService;
import net.torletra.component.OwnerData;
import net.torletra.config.TorleTraConfig;
import net.torletra.land.LandService;
import net.torletra.mail.MailService;
import net.torletra.network.payload.MarketActionPayload;
import net.torletra.network.payload.MarketPayload;
import net.torletra.social.ChallengeService;
import net.torletra.social.StatsData;
import net.torletra.util.Money;
import net.torletra.wallet.AccountData;
import net.torletra.wallet.Credit;
import net.torletra.wallet.LoanService;
import net.torletra.wallet.PlayerEconomy;
import net.torletra.wallet.WalletManager;

/**
 * Server-side snapshot and action dispatch for the market screen.
 * The six tabs share one payload; each snapshot serialises the requesting
 * player's tab through the same row shape, so the client rendering stays a
 * single clickable list. Tab and leaderboard state are kept in memory per
 * player so a refresh restores the last open tab.
 */
public final class MarketView {
    /**
     * Only static members; the class is never instantiated.
     */
    private MarketView() {}

    /** Per-player {tab, leaderboard-board index}, restored on open/refresh. */
    private static final Map<UUID, int[]> LAST = new HashMap<>();

    /** Opens the market on {@code tab} (or the player's last tab when negative). */
    public static void open(ServerPlayer player, int tab) {
        int[] last = LAST.computeIfAbsent(player.getUUID(), k -> new int[2]);
        // A negative tab keeps the remembered tab. floorMod wraps out-of-range values, so a tab
        // equal to TABS becomes 0 and TABS + 1 becomes 1.
        if (tab >= 0) last[0] = Math.floorMod(tab, MarketPayload.TABS);
        send(player, true);
    }

    /** Sends a fresh view of the player's remembered tab. */
    public static void send(ServerPlayer player, boolean open) {
        int[] last = LAST.computeIfAbsent(player.getUUID(), k -> new int[2]);
        int tab = last[0], board = last[1];
        List<MarketPayload.Row> rows = new ArrayList<>();
        // These defaults are what gets sent for tabs that don't override them; for example, the
        // orders tab sends no plot line, HERE_NONE and a suggestion of 0.
        Component here = Component.empty(), footer = Component.empty();
        int hereState = MarketPayload.HERE_NONE;
        long hereId = 0, suggest = 0;
        MarketData d = MarketData.get(player.server);
        UUID me = player.getUUID();
        // Read once, so every remaining-time label in one snapshot is measured from the same
        // instant.
        long now = System.currentTimeMillis();
        // open and handle keep the tab within [0, TABS), but an index with no case falls to
        // default and sends an empty row list.
        switch (tab) {
            case MarketPayload.ORDERS -> { // orders: your orders first, then newest first
                List<MarketData.Order> orders = d.orders();
                // false sorts before true, so the player's own orders come first; negating created
                // puts larger creation times first within each group.
                orders.sort(Comparator.comparing((MarketData.Order o) -> !o.owner.equals(me))
                        .thenComparing(o -> -o.created));
                for (MarketData.Order o : orders) {
                    boolean mine = o.owner.equals(me);
                    // Own orders count as holding nothing, so they never get the ACTION bit and their
                    // last value stays 0.
                    int have = mine ? 0 : MarketService.countPlain(player, o.item);
                    // The last value caps what the player holds at what the order still wants:
                    // holding 40 against 25 left gives 25.
                    rows.add(new MarketPayload.Row(o.id, new ItemStack(o.item),
                            Component.translatable("torletra.market.row.order", o.left(),
                                    new ItemStack(o.item).getHoverName()),
                            mine ? Component.translatable("torletra.market.row.your_order",
                                    o.filled, o.wanted)
                                 : Component.translatable("torletra.market.row.order_by",
                                    o.ownerName, have),
                            Component.translatable("torletra.market.each", Money.format(o.each)),
                            (mine ? MarketPayload.MINE | MarketPayload.CANCEL : 0) | (!mine && have > 0 ? MarketPayload.ACTION : 0),
                            Math.min(have, o.left())));
                }
                footer = Component.translatable("torletra.market.footer.orders");
            }
            case MarketPayload.AUCTIONS -> { // auctions: ending soonest first
                List<MarketData.Auction> list = d.auctions();
                // Ascending end time, so the auction closing soonest is listed first.
                list.sort(Comparator.comparingLong(a -> a.endsAt));
                for (MarketData.Auction a : list) {
                    // Written as me.equals(a.bidder), so if bidder is null the result is false
                    // instead of throwing.
                    boolean mine = a.seller.equals(me), top = me.equals(a.bidder);
                    Component sub = a.bid > 0
                            ? Component.translatable(top ? "torletra.market.row.you_lead"
                                : "torletra.market.row.top_bid",
                                Money.format(a.bid), a.bidderName, timeLeft(a.endsAt - now))
                            : Component.translatable("torletra.market.row.no_bids",
                                a.sellerName, timeLeft(a.endsAt - now));
                    // The price column shows the current bid in gold, or the start price in gray
                    // when nobody has bid. The seller gets MINE, plus CANCEL only while there is
                    // no bid. Everyone else gets ACTION, and the current leader also gets DONE.
                    rows.add(new MarketPayload.Row(a.id, a.item.copy(),
                            Component.translatable("torletra.market.row.auction",
                                    a.item.getCount(), a.item.getHoverName()),
                            sub,
                            Component.literal(Money.format(a.bid > 0 ? a.bid : a.start))
                                    .withStyle(a.bid > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY),
                            (mine ? MarketPayload.MINE : MarketPayload.ACTION) | (mine && a.bid == 0 ? MarketPayload.CANCEL : 0)
                                    | (top ? MarketPayload.DONE : 0),
                            MarketService.minBid(a)));
                }
                footer = Component.translatable("torletra.market.footer.auctions",
                        TorleTraConfig.MAX_AUCTION_HOURS.get(),
                        TorleTraConfig.AUCTION_FEE_PERCENT.get().intValue());
            }
            case MarketPayload.LAND -> { // stalls: plot under the player, then nearest listings
                String dim = ClaimService.dim(player.level());
                ChunkPos chunk = player.chunkPosition();
                OwnerData owner = ClaimData.get(player.server).owner(dim, chunk);
                MarketData.LandListing listedHere = d.listingAt(dim, chunk.x, chunk.z);
                MarketData.Lease lease = d.lease(dim, chunk);
                // Lease and listing details for the plot underfoot are only shown to its owner;
                // anyone else sees only whether the chunk is wild or whose it is.
                if (owner != null && owner.isOwner(me)) {
                    hereState = listedHere != null ? MarketPayload.HERE_MINE_LISTED : MarketPayload.HERE_MINE;
                    hereId = listedHere != null ? listedHere.id() : 0;
                    here = lease != null
                            ? Component.translatable("torletra.market.here.leased",
                                chunk.x, chunk.z, lease.tenantName(),
                                timeLeft(lease.until() - now))
                            : Component.translatable(listedHere != null
                                ? "torletra.market.here.listed" : "torletra.market.here.yours",
                                chunk.x, chunk.z);
                } else {
                    hereState = owner == null ? MarketPayload.HERE_NONE : MarketPayload.HERE_OTHER;
                    here = owner == null
                            ? Component.translatable("torletra.market.here.wild",
                                chunk.x, chunk.z)
                            : Component.translatable("torletra.market.here.other",
                                chunk.x, chunk.z, owner.name());
                }
                List<MarketData.LandListing> list = d.landListings();
                // Same-dimension listings are ordered by chunk distance: a player at chunk (0,0)
                // puts (3,4) at 5. Other dimensions get the key 1e9, which places them after every
                // same-dimension listing.
                list.sort(Comparator.comparingDouble(l -> l.dim().equals(dim)
                        ? Math.hypot(l.x() - chunk.x, l.z() - chunk.z) : 1e9));
                for (MarketData.LandListing l : list) {
                    boolean mine = l.seller().equals(me);
                    // Chunk distance times 16, truncated to an int, gives a rough block distance:
                    // (3,4) gives 80. For another dimension, the text after the first colon is
                    // shown; with no colon, indexOf returns -1 and the whole id is kept.
                    String where = l.dim().equals(dim)
                            ? Component.translatable("torletra.screen.stalls.distance",
                                (int) (Math.hypot(l.x() - chunk.x, l.z() - chunk.z) * 16)).getString()
                            : l.dim().substring(l.dim().indexOf(':') + 1);
                    // Leases get a sign icon and sales a grass block. The subtitle multiplies
                    // chunk coordinates by 16, the chunk's lowest block corner. The seller gets
                    // MINE and CANCEL, others get ACTION, and leases add LEASE. The last value
                    // carries the price.
                    rows.add(new MarketPayload.Row(l.id(),
                            new ItemStack(l.isLease() ? Items.OAK_SIGN : Items.GRASS_BLOCK),
                            Component.translatable(l.isLease() ? "torletra.market.row.lease"
                                    : "torletra.market.row.land",
                                    l.x(), l.z(), l.sellerName(), l.leaseDays()),
                            Component.literal("blocks " + (l.x() * 16) + ", " + (l.z() * 16)
                                    + "  " + "\u00b7" + "  " + where),
                            Component.literal(Money.format(l.price())).withStyle(ChatFormatting.GOLD),
                            (mine ? MarketPayload.MINE | MarketPayload.CANCEL : MarketPayload.ACTION)
                                    | (l.isLease() ? MarketPayload.LEASE : 0), l.price()));
                }
                // The footer reflects the land-market config switch, but listings are still built
                // above when the switch is off.
                footer = TorleTraConfig.LAND_MARKET_ENABLED.get()
                        ? Component.translatable("torletra.market.footer.land", TorleTraConfig.MAX_LEASE_DAYS.get())
                        : Component.translatable("torletra.market.land_off");
            }
            case MarketPayload.LOAN -> { // loan office: current loan status, or terms when there is none
                AccountData.Account loan = LoanService.loanOf(player);
                long today = PlayerEconomy.today();
                // With no loan, the tab shows the player's terms and suggests the maximum loan;
                // with a loan, it shows the debt and due status and suggests the full debt.
                if (loan == null) {
                    rows.add(info(Component.translatable("torletra.market.loan.none"),
                            Component.translatable("torletra.market.loan.terms",
                                    Money.format(Credit.maxLoan(player.server, me)),
                                    Math.round(Credit.interest(player.server, me) * 100),
                                    TorleTraConfig.LOAN_DAYS.get())));
                    long ban = AccountData.get(player.server).loanBanUntil(me);
                    // The ban row appears only while the ban day is after today, and shows the
                    // days still to wait.
                    if (ban > today)
                        rows.add(info(Component.translatable("torletra.loan.banned", ban - today)
                                .withStyle(ChatFormatting.RED), Component.empty()));
                    suggest = Credit.maxLoan(player.server, me);
                } else {
                    // Negative once the due day has passed. The late message then shows -left days
                    // overdue alongside the grace days the land service reports.
                    long left = loan.dueDay - today;
                    rows.add(info(Component.translatable("torletra.market.loan.owed",
                                    Money.format(loan.debt())).withStyle(ChatFormatting.RED),
                            Component.translatable("torletra.market.loan.borrowed",
                                    Money.format(loan.principal))));
                    rows.add(info(left >= 0
                            ? Component.translatable("torletra.loan.due_in", left)
                            : Component.translatable("torletra.loan.late", -left,
                                    LandService.graceDaysLeft(loan)).withStyle(ChatFormatting.RED),
                            Component.translatable("torletra.market.loan.collector")));
                    suggest = loan.debt();
                }
                footer = Component.translatable("torletra.market.footer.loan");
            }
            case MarketPayload.LEADERS -> { // leaderboards
                // floorMod keeps a remembered board index inside the enum even if it came in out
                // of range.
                ChallengeService.Board b = ChallengeService.Board.values()[
                        Math.floorMod(board, ChallengeService.Board.values().length)];
                // Fetches at most the top 50 ranks for the chosen board.
                List<ChallengeService.Rank> ranks = ChallengeService.board(player.server, b, 50);
                for (int i = 0; i < ranks.size(); i++) {
                    ChallengeService.Rank r = ranks.get(i);
                    // Matches by profile name, not UUID, to mark the player's own rank.
                    boolean mine = r.name().equals(player.getGameProfile().getName());
                    // Gold, iron and copper blocks mark ranks 1 to 3; lower ranks get no icon.
                    ItemStack icon = i == 0 ? new ItemStack(Items.GOLD_BLOCK)
                            : i == 1 ? new ItemStack(Items.IRON_BLOCK)
                            : i == 2 ? new ItemStack(Items.COPPER_BLOCK) : ItemStack.EMPTY;
                    rows.add(new MarketPayload.Row(i, icon,
                            Component.literal("#" + (i + 1) + "  " + r.name()),
                            Component.empty(),
                            Component.literal(r.value()).withStyle(ChatFormatting.GOLD),
                            mine ? MarketPayload.MINE : 0, 0));
                }
                footer = Component.translatable("torletra.leaderboard." + b.name().toLowerCase(Locale.ROOT));
            }
            case MarketPayload.CHALLENGES -> { // weekly challenges
                ChallengeService.ensureWeek(player.server);
                for (StatsData.Challenge ch : StatsData.get(player.server).challenges()) {
                    // A player who has not contributed counts as 0.
                    long mine = ch.contrib.getOrDefault(me, 0L);
                    rows.add(new MarketPayload.Row(ch.type.ordinal(),
                            new ItemStack(icon(ch.type)),
                            Component.translatable(ch.type.key()),
                            Component.translatable("torletra.market.row.challenge",
                                    ChallengeService.amount(ch.type, ch.progress),
                                    ChallengeService.amount(ch.type, ch.goal),
                                    ChallengeService.amount(ch.type, mine)),
                            Component.literal(Math.min(100, ch.progress * 100 / Math.max(1, ch.goal)) + "%")
                                    .withStyle(ch.done ? ChatFormatting.GREEN : ChatFormatting.YELLOW),
                            ch.done ? MarketPayload.DONE : 0, ch.progress * 1000L / Math.max(1, ch.goal)));
                }
                footer = TorleTraConfig.CHALLENGES_ENABLED.get()
                        ? Component.translatable("torletra.challenge.header",
                                ChallengeService.daysLeft(),
                                Money.format(TorleTraConfig.cents(TorleTraConfig.CHALLENGE_REWARD)),
                                Money.format(TorleTraConfig.cents(TorleTraConfig.CHALLENGE_TOP_BONUS)))
                        : Component.translatable("torletra.challenge.disabled");
            }
            default -> {}
        }
        // Besides the tab data, each snapshot carries mail waiting, balance, active wallet name
        // and a copy of the main-hand item, so every tab refreshes these together.
        PacketDistributor.sendToPlayer(player, new MarketPayload(tab, board, open,
                MailService.waiting(player), WalletManager.getBalance(player),
                WalletManager.activeName(player), player.getMainHandItem().copy(),
                here, hereState, hereId, suggest, rows, footer));
    }

    /** A plain information line without a button. */
    private static MarketPayload.Row info(Component title, Component sub) {
        // Row id 0 with no flags and no price column, so the line has no button.
        return new MarketPayload.Row(0, ItemStack.EMPTY, title, sub, Component.empty(), 0, 0);
    }

    private static Item icon(ChallengeService.Type t) {
        // A switch expression over the enum must cover every constant, so adding a Type without an
        // icon here fails to compile.
        return switch (t) {
            case QUESTS -> Items.WRITABLE_BOOK;
            case SELL -> Items.EMERALD;
            case SPEND -> Items.GOLD_INGOT;
            case TRADE -> Items.CHEST;
            case CLAIMS -> Items.GRASS_BLOCK;
        };
    }

    /** Compact remaining-time label ("3d 4h", "12h 5m", "40m", "30s"). */
    public static Component timeLeft(long ms) {
        // Milliseconds are truncated to seconds and negatives clamp to 0. For example, 93,784,000
        // ms is 93,784 s, which shows as "1d 2h"; 150 s shows as "2m", since smaller units are
        // dropped.
        long s = Math.max(0, ms / 1000);
        if (s >= 86400) return Component.literal((s / 86400) + "d " + ((s % 86400) / 3600) + "h");
        if (s >= 3600) return Component.literal((s / 3600) + "h " + ((s % 3600) / 60) + "m");
        if (s >= 60) return Component.literal((s / 60) + "m");
        return Component.literal(s + "s");
    }

    public static void handle(ServerPlayer player, MarketActionPayload p) {
        // Creates the {0, 0} entry if the player acts before any open.
        int[] last = LAST.computeIfAbsent(player.getUUID(), k -> new int[2]);
        switch (p.action()) {
            case OPEN -> {
                // OPEN treats id as the tab (negative keeps the current one) and a as the board.
                // The board is always overwritten, then the view is sent with open true and the
                // method returns before the closing refresh.
                if (p.id() >= 0) last[0] = Math.floorMod(p.id(), MarketPayload.TABS);
                last[1] = Math.floorMod(p.a(), ChallengeService.Board.values().length);
                send(player, true);
                return;
            }
            case COLLECT_MAIL -> MailService.deliver(player);
            // The item comes from the main hand at the time of the action. a is capped at
            // Integer.MAX_VALUE before the int cast.
            case ORDER_PLACE -> MarketService.placeOrder(player,
                    player.getMainHandItem().getItem(), (int) Math.min(Integer.MAX_VALUE, p.a()), p.b());
            // The fill amount is clamped to [0, Integer.MAX_VALUE] before the cast.
            case ORDER_FILL -> MarketService.fillOrder(player, p.id(),
                    (int) Math.min(Integer.MAX_VALUE, Math.max(0, p.a())));
            case ORDER_CANCEL -> MarketService.cancelOrder(player, p.id());
            case AUCTION_START -> MarketService.startAuction(player, p.a(),
                    (int) Math.min(Integer.MAX_VALUE, p.b()));
            case AUCTION_BID -> MarketService.bid(player, p.id(), p.a());
            case AUCTION_CANCEL -> MarketService.cancelAuction(player, p.id());
            // b is clamped to [0, Integer.MAX_VALUE] the same way before it reaches the land
            // listing.
            case LAND_LIST -> MarketService.listLand(player, p.a(),
                    (int) Math.min(Integer.MAX_VALUE, Math.max(0, p.b())));
            case LAND_UNLIST -> MarketService.unlistLand(player, p.id());
            case LAND_BUY -> MarketService.buyLand(player, p.id());
            // Loan amounts are passed on as sent, without clamping.
            case LOAN_TAKE -> LoanService.take(player, p.a());
            case LOAN_REPAY -> LoanService.repay(player, p.a());
        }
        // Every action but OPEN resends the same tab with open false once the service call
        // returns.
        send(player, false);
    }

    /** Drops the remembered tab state for a logging-out player. */
    public static void forget(UUID player) {
        // Without this, the map keeps one entry per player who ever opened or used the market.
        LAST.remove(player);
    }
}
