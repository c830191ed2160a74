/*
 * Runs stall requests from clients on the server. handle rejects requests unless the player is
 * within reach of a loaded stall block entity, then dispatches buy, set-price, collect or
 * open-stock and sends a fresh view back, except after open-stock, which opens a chest menu
 * instead. buy moves money from the buyer's wallet into the stall's earnings minus a tax and moves
 * items into the buyer's inventory; collect moves earnings into the owner's wallet up to its
 * remaining room. sendDirectory works from StallRegistry snapshots rather than live block
 * entities.
 */
package net.torletra.stall;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.config.TorleTraConfig;
import net.torletra.fx.CoinFx;
import net.torletra.network.payload.StallActionPayload;
import net.torletra.network.payload.StallDirectoryPayload;
import net.torletra.network.payload.StallViewPayload;
import net.torletra.ownership.OwnershipService;
import net.torletra.social.ChallengeService;
import net.torletra.util.InventoryUtil;
import net.torletra.util.Money;
import net.torletra.wallet.EconomyStats;
import net.torletra.wallet.WalletManager;

/**
 * Server side of the stall screen: builds the view payload and executes the four
 * actions. Every action re-checks reach server-side, and owner-only actions re-check
 * ownership — the block entity is the source of truth and the client only ever gets
 * snapshots.
 */
public final class StallService {

    public static final long MAX_PRICE = Money.MAX_PRICE_CENTS;
    /** Same reach as the menu's own stillValid check. */
    private static final double REACH_SQ = 8.0 * 8.0;

    private StallService() {
    }

    public static void sendView(ServerPlayer player, ShopStallBlockEntity stall) {
        List<StallViewPayload.Entry> entries = new java.util.ArrayList<>();
        for (int i = 0; i < ShopStallBlockEntity.SLOTS; i++) {
            ItemStack s = stall.stock().getItem(i);
            if (!s.isEmpty()) {
                // Stacks are copied so the payload does not share the live inventory; the price
                // shown is what price(i) returns, so stale prices show as 0.
                entries.add(new StallViewPayload.Entry(i, s.copy(), stall.price(i)));
            }
        }
        // Only the owner is sent the earnings; everyone else gets 0.
        boolean owner = stall.isOwner(player);
        PacketDistributor.sendToPlayer(player, new StallViewPayload(
                stall.getBlockPos(), stall.ownerName(), owner,
                owner ? stall.earnings() : 0, WalletManager.getBalance(player), entries));
    }

    public static void handle(ServerPlayer player, StallActionPayload p) {
        BlockPos pos = p.pos();
        // Squared distance to the block's centre is checked first, and isLoaded runs before
        // getBlockEntity so an unloaded position is rejected before any block entity lookup.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > REACH_SQ
                || !player.level().isLoaded(pos)
                || !(player.level().getBlockEntity(pos) instanceof ShopStallBlockEntity stall)) {
            return;
        }
        switch (p.action()) {
            // The requested amount is clamped to 1..64: 0 becomes 1 and 500 becomes 64.
            case BUY -> buy(player, stall, p.slot(), (int) Math.max(1, Math.min(64, p.amount())));
            case SET_PRICE -> setPrice(player, stall, p.slot(), p.amount());
            case COLLECT -> collect(player, stall);
            // Returns early so sendView does not run after the chest menu opens.
            case OPEN_STOCK -> { openStock(player, stall); return; }
        }
        sendView(player, stall); // refresh after every mutating action
    }

    private static void buy(ServerPlayer player, ShopStallBlockEntity stall, int slot, int wanted) {
        if (slot < 0 || slot >= ShopStallBlockEntity.SLOTS) {
            return;
        }
        // Owners cannot buy from their own stall.
        if (stall.isOwner(player)) {
            fail(player, Component.translatable("torletra.stall.own"));
            return;
        }
        ItemStack stock = stall.stock().getItem(slot);
        long price = stall.price(slot);
        if (stock.isEmpty() || price <= 0) {
            fail(player, Component.translatable("torletra.stall.not_for_sale"));
            return;
        }
        // Items that OwnershipService reports an owner for cannot be bought here.
        if (OwnershipService.owner(stock) != null) {
            fail(player, Component.translatable("torletra.stall.owned_item"));
            return;
        }
        // How many can the shopper actually afford?
        int n = Math.min(wanted, stock.getCount());
        // Integer division floors: balance 1050 at price 300 affords 3. With 5 wanted and 4 in
        // stock, n goes 4 then 3, for a total of 900.
        long afford = WalletManager.getBalance(player) / price;
        n = (int) Math.min(n, afford);
        if (n <= 0) {
            fail(player, Component.translatable("torletra.msg.insufficient_funds",
                    Money.format(price), Money.format(WalletManager.getBalance(player))));
            return;
        }
        long total = Money.times(price, n);
        // reason is set before the spend it describes
        WalletManager.reason("stall: " + stall.ownerName());
        // If the spend fails nothing else has changed yet: no items move and earnings stay as they
        // were.
        if (!WalletManager.trySpend(player, total)) {
            return;
        }
        // Tax is the floor of the configured percentage of the total: 900 at 5 percent is 45,
        // recorded as destroyed in EconomyStats, and the stall earns 855.
        long tax = (long) Math.floor(total * TorleTraConfig.STALL_TAX_PERCENT.get() / 100.0);
        if (tax > 0) {
            EconomyStats.get(player.server).destroyed("stall tax", tax);
        }
        // n never exceeds the slot's count, so exactly n items come out; the removal also fires
        // the container's setChanged, refreshing the registry.
        ItemStack bought = stall.stock().removeItem(slot, n);
        InventoryUtil.giveOrDrop(player, bought.copy());
        // Earnings are credited net of tax.
        stall.setEarnings(stall.earnings() + total - tax);
        // Challenge progress is credited with the full total, before tax.
        ChallengeService.add(player, ChallengeService.Type.TRADE, total);
        player.displayClientMessage(Component.translatable("torletra.stall.bought",
                n, bought.getHoverName(), Money.format(total), stall.ownerName())
                .withStyle(ChatFormatting.GREEN), false);
        CoinFx.clink(player);
        if (stall.owner() != null) {
            // The seller is only told about the sale when online.
            ServerPlayer seller = player.server.getPlayerList().getPlayer(stall.owner());
            if (seller != null) {
                seller.displayClientMessage(Component.translatable("torletra.stall.sold",
                        player.getGameProfile().getName(), n, bought.getHoverName(), Money.format(total))
                        .withStyle(ChatFormatting.GOLD), false);
            }
        }
    }

    private static void setPrice(ServerPlayer player, ShopStallBlockEntity stall, int slot, long cents) {
        // Non-owners and invalid slots are ignored without any message.
        if (!stall.isOwner(player) || slot < 0 || slot >= ShopStallBlockEntity.SLOTS) {
            return;
        }
        // An empty slot cannot be priced because the price binds to the item in it.
        if (stall.stock().getItem(slot).isEmpty()) {
            return;
        }
        if (cents < 0) {
            fail(player, Component.translatable("torletra.msg.bad_amount"));
            return;
        }
        if (cents > MAX_PRICE) {
            fail(player, Component.translatable("torletra.cmd.price_too_high", Money.format(MAX_PRICE)));
            return;
        }
        // A zero price unlists the slot by binding it to AIR.
        stall.setPrice(slot, cents);
        player.displayClientMessage(cents == 0
                ? Component.translatable("torletra.stall.unlisted", stall.stock().getItem(slot).getHoverName())
                .withStyle(ChatFormatting.GRAY)
                : Component.translatable("torletra.stall.priced",
                stall.stock().getItem(slot).getHoverName(), Money.format(cents))
                .withStyle(ChatFormatting.GREEN), true);
    }

    private static void collect(ServerPlayer player, ShopStallBlockEntity stall) {
        if (!stall.isOwner(player)) {
            return;
        }
        // Takes only what the wallet can hold: earnings 5000 with room 2000 collects 2000 and
        // leaves 3000 in the till.
        long take = Math.min(stall.earnings(), WalletManager.roomLeft(player));
        if (take <= 0) {
            // Chooses the message by whether there were earnings that did not fit or none at all.
            fail(player, Component.translatable(stall.earnings() > 0
                    ? "torletra.msg.wallet_full" : "torletra.stall.till_empty"));
            return;
        }
        // Deposits before reducing earnings, so a failed deposit leaves the till untouched.
        if (!WalletManager.deposit(player, take)) {
            return;
        }
        stall.setEarnings(stall.earnings() - take);
        // An empty active account name is shown as the personal account.
        String acct = WalletManager.activeName(player);
        player.displayClientMessage(Component.translatable("torletra.stall.collected",
                Money.format(take), acct.isEmpty()
                        ? Component.translatable("torletra.stall.personal") : Component.literal(acct))
                .withStyle(ChatFormatting.GREEN), false);
        CoinFx.chime(player);
    }

    private static void openStock(ServerPlayer player, ShopStallBlockEntity stall) {
        if (!stall.isOwner(player)) {
            return;
        }
        // The chest menu works on the live stock container, so owner edits land directly in the
        // stall and fire its setChanged.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.threeRows(id, inv, stall.stock()),
                Component.translatable("block.torletra.shop_stall.stock")));
    }

    /**
     * Build and send the stall directory: every stall with at least one priced listing,
     * nearest-in-your-current-dimension first, from the registry (loaded or not), capped
     * at 300 stalls.
     */
    public static void sendDirectory(ServerPlayer player) {
        String here = player.level().dimension().location().toString();
        List<StallRegistry.Entry> all = new java.util.ArrayList<>(StallRegistry.get(player.server).all());
        // Stalls with nothing priced are left out.
        all.removeIf(entry -> entry.listings().isEmpty());
        // Stalls in other dimensions sort with Double.MAX_VALUE, so they all come after every
        // stall in the player's dimension and keep their registry order among themselves, since
        // List.sort is stable.
        all.sort(Comparator.comparingDouble(entry -> entry.dim().equals(here)
                ? entry.pos().distToCenterSqr(player.position()) : Double.MAX_VALUE));
        List<StallDirectoryPayload.Stall> out = new java.util.ArrayList<>();
        for (StallRegistry.Entry e : all) {
            // Stops at StallDirectoryPayload.MAX_STALLS entries.
            if (out.size() >= StallDirectoryPayload.MAX_STALLS) {
                break;
            }
            out.add(new StallDirectoryPayload.Stall(e.dim(), e.pos(), e.owner(),
                    e.listings().stream().limit(ShopStallBlockEntity.SLOTS)
                            .map(l -> new StallDirectoryPayload.Listing(l.item(), l.price(), l.count()))
                            .toList()));
        }
        PacketDistributor.sendToPlayer(player, new StallDirectoryPayload(out));
    }

    private static void fail(ServerPlayer player, Component msg) {
        // Copied before styling so the caller's component is left as it was; shown red on the
        // action bar rather than in chat.
        player.displayClientMessage(msg.copy().withStyle(ChatFormatting.RED), true);
    }
}
