/*
 * Runs the player market: buy orders whose full cost is held in escrow, timed auctions of a held
 * item stack, and sale or lease listings of claimed chunks. Money is taken from wallets only
 * through take, and goods, refunds and proceeds reach players by mail, so parties who are offline
 * still get paid. All market state lives in the server's MarketData, and each mutation is followed
 * by changed() on it. tick must run periodically to settle ended auctions, refund orders for air,
 * end leases and drop stale land listings. fail and ok report to the player, and fail returns
 * false so checks can end with return fail(...).
 */
package net.torletra.market;

import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.torletra.claims.ClaimData;
import net.torletra.claims.ClaimService;
import net.torletra.component.OwnerData;
import net.torletra.config.TorleTraConfig;
import net.torletra.item.BankNoteItem;
import net.torletra.item.CoinItem;
import net.torletra.item.CoinPouchItem;
import net.torletra.land.ClaimLedger;
import net.torletra.land.Estates;
import net.torletra.land.LandService;
import net.torletra.mail.MailService;
import net.torletra.ownership.OwnershipService;
import net.torletra.social.ChallengeService;
import net.torletra.util.Money;
import net.torletra.wallet.AccountData;
import net.torletra.wallet.EconomyStats;
import net.torletra.wallet.WalletManager;

import org.jetbrains.annotations.Nullable;

/** Buy orders, auctions and land listings. */
public final class MarketService {
    /**
     * Milliseconds in one day, used to turn a listing's lease days into a lease end time.
     */
    private static final long DAY_MS = 86_400_000L;
    /**
     * Milliseconds in one hour; hours * HOUR_MS is computed in long because HOUR_MS is long, so
     * large hour counts do not overflow int.
     */
    private static final long HOUR_MS = 3_600_000L;
    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private MarketService() {}

    // ---------------------------------------------------------------- orderbook

    /** Escrows each x qty from the buyer and places the order. */
    public static boolean placeOrder(ServerPlayer buyer, Item item, int qty, long each) {
        // Money items are refused so an order can never buy currency with currency.
        if (item == Items.AIR || item instanceof CoinItem || item instanceof BankNoteItem
            || item instanceof CoinPouchItem) return fail(buyer, Component.translatable("torletra.market.bad_item"));
        // The cap is 64 * 36 = 2304 items, a full 36-slot inventory of 64-stacks; the same number
        // is passed into the message.
        if (qty <= 0 || qty > 64 * 36) return fail(buyer, Component.translatable("torletra.market.bad_qty", 64 * 36));
        if (each <= 0) return fail(buyer, Component.translatable("torletra.msg.bad_amount"));
        // Unit price is capped separately from the total, which is only computed further down.
        if (each > Money.MAX_PRICE_CENTS)
            return fail(buyer, Component.translatable("torletra.cmd.price_too_high",
                    Money.format(Money.MAX_PRICE_CENTS)));

        // Counts only this buyer's open orders; a filled or cancelled order is removed from the
        // map, so it no longer counts.
        MarketData d = MarketData.get(buyer.server);
        long mine = d.orders.values().stream().filter(o -> o.owner.equals(buyer.getUUID())).count();
        if (mine >= TorleTraConfig.MAX_BUY_ORDERS.get())
            return fail(buyer, Component.translatable("torletra.market.too_many_orders", TorleTraConfig.MAX_BUY_ORDERS.get()));

        // Escrow is the whole order cost up front, e.g. 10 items at 250 cents each is 2500 cents
        // taken now.
        long total = Money.times(each, qty);
        // take reports its own failure to the buyer, so this returns false without another
        // message.
        if (!take(buyer, total, "buy order")) return false;

        // The escrowed total is stored on the order; fills draw it down and closeOrder refunds
        // whatever remains.
        MarketData.Order o = d.newOrder(buyer.getUUID(), buyer.getGameProfile().getName(), item, qty, each, total);
        ok(buyer, Component.translatable("torletra.market.order_placed", qty, new ItemStack(item).getHoverName(),
                Money.format(each), Money.format(total), o.id));
        return true;
    }

    /** A stack of this item with no component changes and no owner. */
    public static boolean plain(ItemStack s, Item item) {
        // Enchanted, renamed, damaged or otherwise changed stacks and owned stacks never count, so
        // buyers receive only stock items of the ordered type.
        return s.is(item) && s.getComponentsPatch().isEmpty() && OwnershipService.owner(s) == null;
    }

    /**
     * Sums plain stacks of the item across the main inventory list only; armor and offhand slots
     * are not scanned.
     */
    public static int countPlain(ServerPlayer p, Item item) {
        int n = 0;
        var inv = p.getInventory();
        for (int i = 0; i < inv.items.size(); i++) if (plain(inv.items.get(i), item)) n += inv.items.get(i).getCount();
        return n;
    }

    /** The seller fills an order from their inventory. */
    public static boolean fillOrder(ServerPlayer seller, long id, int want) {
        MarketData d = MarketData.get(seller.server);
        MarketData.Order o = d.orders.get(id);
        if (o == null) return fail(seller, Component.translatable("torletra.market.gone"));
        if (o.owner.equals(seller.getUUID())) return fail(seller, Component.translatable("torletra.market.own_order"));
        // The fill is the smaller of what the order still wants and what the seller holds in plain
        // stacks.
        int give = Math.min(o.left(), countPlain(seller, o.item));
        // want of zero or less means fill as much as possible.
        if (want > 0) give = Math.min(give, want);
        // Also capped by what the remaining escrow can pay; with escrow 500 and each 100 at most 5
        // items go through, and Math.max guards division by zero.
        give = (int) Math.min(give, o.escrow / Math.max(1, o.each));
        // A zero here covers both an empty inventory and an order whose escrow is used up.
        if (give <= 0) return fail(seller, Component.translatable("torletra.market.none_to_fill", new ItemStack(o.item).getHoverName()));

        // Take the goods from the seller's inventory.
        var inv = seller.getInventory();
        int left = give;
        // Shrinks matching stacks in slot order until exactly give items are removed; countPlain
        // already proved there are enough.
        for (int i = 0; i < inv.items.size() && left > 0; i++) {
            ItemStack s = inv.items.get(i);
            if (plain(s, o.item)) {
                int k = Math.min(left, s.getCount());
                s.shrink(k);
                left -= k;
            }
        }
        // Pushes the shrunk slots to the seller's open menu so the client view matches the server.
        seller.containerMenu.broadcastChanges();
        // Payment is the unit price times the items actually given, taken from escrow rather than
        // the buyer's wallet.
        long pay = Money.times(o.each, give);
        o.filled += give;
        o.escrow -= pay;
        // Marks the market data dirty so the order's new filled and escrow values are saved.
        d.changed();

        // Goods to the buyer in max-size stacks, coins to the seller.
        int maxStack = new ItemStack(o.item).getMaxStackSize();
        // Splits the delivery into full stacks plus a remainder, e.g. 130 items with max stack 64
        // becomes mail of 64, 64 and 2.
        for (int k = give; k > 0; k -= maxStack)
            MailService.sendItem(seller.server, o.owner, new ItemStack(o.item, Math.min(maxStack, k)),
                    seller.getGameProfile().getName(), "buy order #" + o.id);
        // The seller is paid by mail from escrow, so this works even if the buyer is offline.
        MailService.sendMoney(seller.server, seller.getUUID(), pay, o.ownerName, "buy order #" + o.id);
        // Only the seller's side is counted for the trade challenge here, with the payment as its
        // value.
        ChallengeService.add(seller, ChallengeService.Type.TRADE, pay);

        // A fully filled order is closed at once, which also mails back any escrow left over.
        if (o.left() <= 0) closeOrder(seller.server, d, o);
        CoinFxSafe.clink(seller);
        return true;
    }

    public static boolean cancelOrder(ServerPlayer p, long id) {
        MarketData d = MarketData.get(p.server);
        MarketData.Order o = d.orders.get(id);
        if (o == null) return fail(p, Component.translatable("torletra.market.gone"));
        // Operators at permission level 2 or higher may cancel anyone's order.
        if (!o.owner.equals(p.getUUID()) && !p.hasPermissions(2))
            return fail(p, Component.translatable("torletra.market.not_yours"));
        // closeOrder refunds the unused escrow to the order owner, not to the player who
        // cancelled.
        closeOrder(p.server, d, o);
        ok(p, Component.translatable("torletra.market.order_cancelled", o.id));
        return true;
    }

    private static void closeOrder(net.minecraft.server.MinecraftServer server, MarketData d, MarketData.Order o) {
        // Removing before the refund means a second close finds nothing in the map.
        d.orders.remove(o.id);
        d.changed();
        // Refund goes by mail under the sender name Market, so the owner need not be online.
        if (o.escrow > 0) MailService.sendMoney(server, o.owner, o.escrow, "Market", "refund, buy order #" + o.id);
        // Zeroing escrow keeps a repeated close on the same object from refunding twice.
        o.escrow = 0;
    }

    // ------------------------------------------------------------------ auction

    /** Lists the item in the player's main hand. */
    public static boolean startAuction(ServerPlayer seller, long startCents, int hours) {
        // The held stack is copied and the hand cleared further down, so the item sits in the
        // auction until mailed out.
        ItemStack hand = seller.getMainHandItem();
        if (hand.isEmpty()) return fail(seller, Component.translatable("torletra.market.hold_item"));
        // Owned items cannot be auctioned.
        if (OwnershipService.owner(hand) != null)
            return fail(seller, Component.translatable("torletra.stall.owned_item"));
        if (hand.getItem() instanceof CoinItem || hand.getItem() instanceof BankNoteItem)
            return fail(seller, Component.translatable("torletra.market.bad_item"));
        if (startCents <= 0) return fail(seller, Component.translatable("torletra.msg.bad_amount"));
        if (startCents > Money.MAX_PRICE_CENTS)
            return fail(seller, Component.translatable("torletra.cmd.price_too_high",
                    Money.format(Money.MAX_PRICE_CENTS)));
        // The hour limit comes from config and is shown in the error message.
        int maxH = TorleTraConfig.MAX_AUCTION_HOURS.get();
        if (hours < 1 || hours > maxH)
            return fail(seller, Component.translatable("torletra.market.bad_hours", maxH));

        MarketData d = MarketData.get(seller.server);
        // Counts this seller's running auctions; settled or cancelled ones are removed from the
        // map.
        long mine = d.auctions.values().stream().filter(a -> a.seller.equals(seller.getUUID())).count();
        if (mine >= TorleTraConfig.MAX_AUCTIONS.get())
            return fail(seller, Component.translatable("torletra.market.too_many_auctions", TorleTraConfig.MAX_AUCTIONS.get()));

        // The copy is what the auction keeps; clearing the hand next removes the original from the
        // player.
        ItemStack item = hand.copy();
        seller.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // End time is wall clock plus the duration, e.g. 3 hours gives now plus 10,800,000 ms.
        MarketData.Auction a = d.newAuction(seller.getUUID(), seller.getGameProfile().getName(), item, startCents,
                System.currentTimeMillis() + hours * HOUR_MS);
        ok(seller, Component.translatable("torletra.market.auction_started", item.getCount(), item.getHoverName(),
                Money.format(startCents), hours, a.id));
        // Announces the new auction to every player on the server in gold text.
        seller.server.getPlayerList().broadcastSystemMessage(
                Component.translatable("torletra.market.auction_broadcast", seller.getGameProfile().getName(),
                        item.getCount(), item.getHoverName(), Money.format(startCents), hours)
                        .withStyle(ChatFormatting.GOLD), false);
        return true;
    }

    public static long minBid(MarketData.Auction a) {
        // With no bid yet, the starting price itself is the minimum.
        if (a.bid <= 0) return a.start;
        // The raise is the configured percent of the current bid, rounded up, but never below 100
        // cents; at 5 percent a 10000 bid needs 10500, while a 1000 bid needs 1100 because 50 is
        // lifted to 100.
        long raise = Math.max(100, (long) Math.ceil(a.bid * TorleTraConfig.MIN_BID_RAISE_PERCENT.get() / 100.0));
        return a.bid + raise;
    }

    /** Escrows the bid. The previous high bidder is mailed their coins back on the spot. */
    public static boolean bid(ServerPlayer bidder, long id, long amountCents) {
        MarketData d = MarketData.get(bidder.server);
        MarketData.Auction a = d.auctions.get(id);
        // An auction past its end time is treated as gone even if tick has not settled it yet.
        if (a == null || a.endsAt <= System.currentTimeMillis())
            return fail(bidder, Component.translatable("torletra.market.gone"));
        if (a.seller.equals(bidder.getUUID()))
            return fail(bidder, Component.translatable("torletra.market.own_auction"));
        long min = minBid(a);
        // A non-positive amount means bid the current minimum.
        if (amountCents <= 0) amountCents = min;
        if (amountCents < min) return fail(bidder, Component.translatable("torletra.market.bid_too_low", Money.format(min)));
        // A bid above the wallet cap is refused since no wallet could hold it.
        if (amountCents > TorleTraConfig.maxBalanceCents()) return fail(bidder, Component.translatable("torletra.msg.wallet_full"));

        // Raising your own bid only needs the difference.
        boolean raising = bidder.getUUID().equals(a.bidder);
        // Example: a bidder at 1000 raising to 1500 is charged 500, while a new bidder offering
        // 1500 is charged the full 1500.
        long charge = raising ? amountCents - a.bid : amountCents;
        if (!take(bidder, charge, "auction bid")) return false;

        // The displaced high bidder gets their escrowed bid back by mail before the auction
        // switches to the new bidder.
        if (!raising && a.bidder != null && a.bid > 0) {
            MailService.sendMoney(bidder.server, a.bidder, a.bid, "Auction House",
                    "outbid: " + a.item.getHoverName().getString());
            // The outbid notice is sent only if that player is online; the refund mail goes either
            // way.
            var old = bidder.server.getPlayerList().getPlayer(a.bidder);
            if (old != null) old.sendSystemMessage(Component.translatable("torletra.market.outbid",
                    a.item.getHoverName(), Money.format(amountCents), a.id).withStyle(ChatFormatting.YELLOW));
        }
        // Bid, bidder and name are updated together so finish and cancelAuction pay the right
        // person the right amount.
        a.bid = amountCents;
        a.bidder = bidder.getUUID();
        a.bidderName = bidder.getGameProfile().getName();
        // A bid in the closing minute pushes the end to one minute from now.
        long now = System.currentTimeMillis();
        // With 20 seconds left the end moves to 60 seconds from now; with 5 minutes left nothing
        // changes.
        if (a.endsAt - now < 60_000) a.endsAt = now + 60_000;
        d.changed();

        ok(bidder, Component.translatable("torletra.market.bid_placed", Money.format(amountCents), a.item.getHoverName()));
        var seller = bidder.server.getPlayerList().getPlayer(a.seller);
        if (seller != null)
            seller.sendSystemMessage(Component.translatable("torletra.market.new_bid", a.bidderName,
                    Money.format(amountCents), a.item.getHoverName()).withStyle(ChatFormatting.GOLD));
        return true;
    }

    public static boolean cancelAuction(ServerPlayer p, long id) {
        MarketData d = MarketData.get(p.server);
        MarketData.Auction a = d.auctions.get(id);
        if (a == null) return fail(p, Component.translatable("torletra.market.gone"));
        // Operators may cancel any auction, even one that already has bids.
        boolean op = p.hasPermissions(2);
        if (!a.seller.equals(p.getUUID()) && !op) return fail(p, Component.translatable("torletra.market.not_yours"));
        // A seller without operator rights can only cancel before the first bid.
        if (a.bid > 0 && !op) return fail(p, Component.translatable("torletra.market.has_bids"));
        d.auctions.remove(id);
        d.changed();
        // Any standing bid is refunded to the high bidder by mail.
        if (a.bidder != null && a.bid > 0) MailService.sendMoney(p.server, a.bidder, a.bid, "Auction House", "auction cancelled");
        // The item always goes back to the seller by mail.
        MailService.sendItem(p.server, a.seller, a.item, "Auction House", "auction cancelled");
        ok(p, Component.translatable("torletra.market.auction_cancelled", a.id));
        return true;
    }

    /** Settles up. Both sides get mail, so an offline winner can still collect. */
    private static void finish(net.minecraft.server.MinecraftServer server, MarketData d, MarketData.Auction a) {
        // Removed first so a later tick cannot settle the same auction again.
        d.auctions.remove(a.id);
        d.changed();
        if (a.bidder != null && a.bid > 0) {
            // The fee is the configured percent of the winning bid, rounded down; at 5 percent a
            // 1999 bid gives a 99 fee and the seller receives 1900.
            long fee = (long) Math.floor(a.bid * TorleTraConfig.AUCTION_FEE_PERCENT.get() / 100.0);
            // The fee is mailed to no one; it is recorded in the economy stats as destroyed money.
            if (fee > 0) EconomyStats.get(server).destroyed("auction fees", fee);
            MailService.sendItem(server, a.bidder, a.item, a.sellerName, "auction won for " + Money.format(a.bid));
            MailService.sendMoney(server, a.seller, a.bid - fee, a.bidderName,
                    "auction sale: " + a.item.getHoverName().getString());
            // Only the winner is credited for the trade challenge here, with the winning bid as
            // the value.
            ChallengeService.add(server, a.bidder, a.bidderName, ChallengeService.Type.TRADE, a.bid);
        } else {
            // With no bids the item returns to the seller.
            MailService.sendItem(server, a.seller, a.item, "Auction House", "no bids");
        }
    }

    // --------------------------------------------------------------------- land

    public static boolean listLand(ServerPlayer seller, long priceCents, int leaseDays) {
        if (!TorleTraConfig.LAND_MARKET_ENABLED.get())
            return fail(seller, Component.translatable("torletra.market.land_off"));
        if (priceCents <= 0) return fail(seller, Component.translatable("torletra.msg.bad_amount"));
        // Land prices are capped by the wallet maximum rather than the item price cap.
        if (priceCents > TorleTraConfig.maxBalanceCents())
            return fail(seller, Component.translatable("torletra.cmd.price_too_high",
                    Money.format(TorleTraConfig.maxBalanceCents())));
        // leaseDays of zero makes a sale listing; 1 up to the config maximum makes a rental.
        if (leaseDays < 0 || leaseDays > TorleTraConfig.MAX_LEASE_DAYS.get())
            return fail(seller, Component.translatable("torletra.market.bad_days", TorleTraConfig.MAX_LEASE_DAYS.get()));

        // The listing is for the chunk the seller stands in, in their current dimension.
        String dim = ClaimService.dim(seller.level());
        ChunkPos c = seller.chunkPosition();
        // isOwner on the claim's owner data decides whether the seller may list this chunk.
        OwnerData owner = ClaimData.get(seller.server).owner(dim, c);
        if (owner == null || !owner.isOwner(seller.getUUID()))
            return fail(seller, Component.translatable("torletra.market.land_not_yours"));

        MarketData d = MarketData.get(seller.server);
        // Only one listing per chunk, and none while a lease on it is active.
        if (d.listingAt(dim, c.x, c.z) != null) return fail(seller, Component.translatable("torletra.market.land_listed"));
        if (d.lease(dim, c) != null) return fail(seller, Component.translatable("torletra.market.land_leased"));
        // Chunks that belong to an estate can't be listed.
        Estates.Estate e = Estates.get(seller.server).at(dim, c.toLong());
        if (e != null) return fail(seller, Component.translatable("torletra.estate.already", c.x, c.z));

        // The new listing carries the lease days, which later decide whether buyLand sells or
        // rents.
        MarketData.LandListing l = d.newListing(seller.getUUID(), seller.getGameProfile().getName(),
                dim, c.x, c.z, priceCents, leaseDays);
        // The message key picks rent or sale wording from leaseDays.
        ok(seller, Component.translatable(leaseDays > 0 ? "torletra.market.land_for_rent" : "torletra.market.land_for_sale",
                c.x, c.z, Money.format(priceCents), leaseDays, l.id()));
        return true;
    }

    public static boolean unlistLand(ServerPlayer p, long id) {
        MarketData d = MarketData.get(p.server);
        // A positive id selects a listing directly; zero or less unlists whatever is listed on the
        // chunk the player stands in.
        MarketData.LandListing l = id > 0 ? d.land.get(id) : d.listingAt(ClaimService.dim(p.level()), p.chunkPosition().x, p.chunkPosition().z);
        if (l == null) return fail(p, Component.translatable("torletra.market.gone"));
        if (!l.seller().equals(p.getUUID()) && !p.hasPermissions(2))
            return fail(p, Component.translatable("torletra.market.not_yours"));
        d.land.remove(l.id());
        d.changed();
        ok(p, Component.translatable("torletra.market.land_unlisted", l.x(), l.z()));
        return true;
    }

    public static boolean buyLand(ServerPlayer buyer, long id) {
        MinecraftServer server = buyer.server;
        MarketData d = MarketData.get(server);
        MarketData.LandListing l = d.land.get(id);
        if (l == null) return fail(buyer, Component.translatable("torletra.market.gone"));
        // Sellers cannot buy or rent their own listing.
        if (l.seller().equals(buyer.getUUID())) return fail(buyer, Component.translatable("torletra.market.own_land"));
        ChunkPos chunk = new ChunkPos(l.x(), l.z());

        ClaimData claims = ClaimData.get(server);
        // Ownership is checked again at purchase, since claims can change after listing.
        OwnerData owner = claims.owner(l.dim(), chunk);
        // The seller no longer owns the chunk: drop the listing.
        if (owner == null || !owner.isOwner(l.seller())) {
            d.land.remove(id);
            d.changed();
            return fail(buyer, Component.translatable("torletra.market.gone"));
        }
        // Buying counts against the buyer's claim cap.
        if (!l.isLease() && claims.countFor(buyer.getUUID()) >= TorleTraConfig.MAX_CLAIMS.get())
            return fail(buyer, Component.translatable("torletra.msg.claim.limit", TorleTraConfig.MAX_CLAIMS.get()));
        // A rental is refused while another lease on the chunk is still recorded.
        if (l.isLease() && d.lease(l.dim(), chunk) != null)
            return fail(buyer, Component.translatable("torletra.market.land_leased"));

        // Payment is taken before anything changes, so a failed payment leaves the listing and
        // claim as they were.
        if (!take(buyer, l.price(), l.isLease() ? "rented land" : "bought land")) return false;
        // The listing is removed whether it was a sale or a rental.
        d.land.remove(id);
        d.changed();
        String buyerName = buyer.getGameProfile().getName();

        if (l.isLease()) {
            // The lease records tenant, landlord and end time; the chunk's claim stays with the
            // landlord.
            d.setLease(l.dim(), chunk, new MarketData.Lease(buyer.getUUID(), buyerName, l.seller(),
                    System.currentTimeMillis() + l.leaseDays() * DAY_MS));
            ok(buyer, Component.translatable("torletra.market.land_rented", l.x(), l.z(), l.leaseDays(), l.sellerName()));
        } else {
            // Transfer the claim to the buyer...
            claims.claim(l.dim(), chunk, new OwnerData(buyer.getUUID(), buyerName));
            // ...move the ledger entry to the buyer's land account and resettle the previous one.
            ClaimLedger ledger = ClaimLedger.get(server);
            // The old ledger entry for the chunk is removed, and a new one under the buyer's land
            // key replaces it.
            ClaimLedger.Entry old = ledger.remove(l.dim(), l.x(), l.z());
            // The buyer's land account key is used as the ledger entry's key.
            var mine = LandService.landOf(buyer);
            ledger.put(new ClaimLedger.Entry(l.dim(), l.x(), l.z(), "torletra", mine.landKey));
            // If the chunk had a ledger entry, the previous land account's debt state and members
            // are resynced.
            if (old != null) {
                var theirs = LandService.landByKey(server, old.landKey());
                if (theirs != null) {
                    LandService.settleDebtState(theirs);
                    WalletManager.syncMembers(server, theirs);
                }
            }
            // Drop any other listings for this chunk.
            d.land.values().removeIf(other -> other.dim().equals(l.dim())
                    && other.x() == l.x() && other.z() == l.z());
            // Any other listing for the chunk was dropped just above, including rent listings.
            ok(buyer, Component.translatable("torletra.market.land_bought", l.x(), l.z(), Money.format(l.price()), l.sellerName()));
        }
        // Proceeds pay down the seller's land debt first.
        paySeller(server, l.seller(), l.sellerName(), l.price(), buyerName,
                (l.isLease() ? "rent for chunk " : "sold chunk ") + l.x() + ", " + l.z());
        // The buyer is credited for the trade challenge here; the seller is paid through
        // paySeller.
        ChallengeService.add(buyer, ChallengeService.Type.TRADE, l.price());
        buyer.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.2f);
        return true;
    }

    /** Uses the proceeds to clear the seller's land debt, then mails the rest to the seller. */
    private static void paySeller(MinecraftServer server, UUID seller, String sellerName, long cents, String from, String note) {
        // The seller's own land account is looked up by the player's key.
        var land = LandService.landByKey(server, LandService.playerKey(seller));
        // Only a negative balance triggers the debt payment; otherwise the full amount is mailed.
        if (land != null && land.balance < 0) {
            // The payment to debt is capped at the sale amount; if debt() reports 3000 on a 5000
            // sale, 3000 clears the debt and 2000 is mailed.
            long toDebt = Math.min(cents, land.debt());
            // The account balance is raised by the amount paid toward debt.
            WalletManager.setAccount(server, land, land.balance + toDebt);
            LandService.settleDebtState(land);
            // Only the remaining proceeds are mailed on.
            cents -= toDebt;
            LandService.notifyMembers(server, land, Component.translatable(
                    "torletra.market.land_paid_debt", Money.format(toDebt), land.name));
        }
        // The mail can be zero when the whole sale went to debt.
        MailService.sendMoney(server, seller, cents, from, note);
    }

    /** True while the player holds an unexpired lease on the chunk. */
    public static boolean isTenant(MinecraftServer server, String dim, ChunkPos chunk, UUID player) {
        MarketData.Lease l = MarketData.get(server).lease(dim, chunk);
        // An expired lease fails here at once, even before tick removes it.
        return l != null && l.tenant().equals(player) && l.until() > System.currentTimeMillis();
    }

    // ------------------------------------------------------------------ ticking

    /** Closes ended auctions, refunds unfillable orders, ends leases and drops stale land listings. */
    public static void tick(MinecraftServer server) {
        // Runs the market's periodic cleanup against one wall-clock reading.
        MarketData d = MarketData.get(server);
        long now = System.currentTimeMillis();

        // finish removes each ended auction from the map while this loop runs, so it iterates what
        // d.auctions() returns rather than the map.
        for (MarketData.Auction a : d.auctions())
            if (a.endsAt <= now) finish(server, d, a);

        // Orders for items that no longer exist cannot be filled: refund and drop.
        for (MarketData.Order o : d.orders())
            if (o.item == Items.AIR) closeOrder(server, d, o);

        // A lease ends when it expires or the landlord no longer owns the chunk.
        ClaimData claims = ClaimData.get(server);
        // Each entry pairs a dimension with a chunk and its lease.
        for (Map.Entry<String, Map.Entry<ChunkPos, MarketData.Lease>> e : d.allLeases()) {
            MarketData.Lease l = e.getValue().getValue();
            OwnerData owner = claims.owner(e.getKey(), e.getValue().getKey());
            // A lease also ends early if the landlord loses the chunk, e.g. by selling it.
            if (l.until() <= now || owner == null || !owner.isOwner(l.landlord())) {
                d.setLease(e.getKey(), e.getValue().getKey(), null);
                // The tenant is told only if online; the lease is cleared either way.
                var t = server.getPlayerList().getPlayer(l.tenant());
                if (t != null) t.sendSystemMessage(Component.translatable("torletra.market.lease_ended",
                        e.getValue().getKey().x, e.getValue().getKey().z).withStyle(ChatFormatting.YELLOW));
            }
        }

        // Drop listings whose seller no longer owns the chunk.
        if (d.land.values().removeIf(l -> {
            // Same ownership rule as buyLand; a listing whose seller lost the chunk is dropped.
            OwnerData o = claims.owner(l.dim(), new ChunkPos(l.x(), l.z()));
            return o == null || !o.isOwner(l.seller());
        })) d.changed();
    }

    // ----------------------------------------------------------------- plumbing

    private static boolean take(ServerPlayer p, long cents, String why) {
        // Rejects zero or negative charges.
        if (cents <= 0) return fail(p, Component.translatable("torletra.msg.bad_amount"));
        // Balance is checked first so the player sees the needed amount next to their current
        // balance.
        if (WalletManager.getBalance(p) < cents)
            return fail(p, Component.translatable("torletra.msg.insufficient_funds",
                    Money.format(cents), Money.format(WalletManager.getBalance(p))));
        // mayTakeOut and trySpend can each refuse; they give no message from here, so take just
        // returns false.
        if (!WalletManager.mayTakeOut(p, cents)) return false;
        // The reason is set just before the spend it describes.
        WalletManager.reason(why);
        if (!WalletManager.trySpend(p, cents)) return false;
        // Recorded only after the spend has gone through.
        WalletManager.recordTakeOut(p, cents);
        return true;
    }

    /**
     * Shows the message in red with a refusal sound, and always returns false.
     */
    static boolean fail(ServerPlayer p, Component msg) {
        p.displayClientMessage(msg.copy().withStyle(ChatFormatting.RED), false);
        p.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.6f, 1.0f);
        return false;
    }

    static void ok(ServerPlayer p, Component msg) {
        p.displayClientMessage(msg.copy().withStyle(ChatFormatting.GREEN), false);
    }

    /**
     * Holds the coin sound played after a successful order fill.
     */
    private static final class CoinFxSafe {
        static void clink(ServerPlayer p) {
            p.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6f, 1.2f);
        }
    }

    /**
     * Looks up an open order by id; returns null once it is filled, cancelled or never existed.
     */
    public static @Nullable MarketData.Order order(MinecraftServer s, long id) {
        return MarketData.get(s).orders.get(id);
    }
}
