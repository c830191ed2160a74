/*
 * Runs on the server for payloads sent by a client and turns each one into a call on the game
 * services. Each handler first checks that the context player is a ServerPlayer and does nothing
 * otherwise. Reward choices, purchases and sells each go to a single service call. Bank actions
 * pass through two switches: the first performs the action and returns early for screens that send
 * their own reply, and the second resends bank info, plus the account's details for some account
 * actions, so the client sees the result.
 */
package net.torletra.network;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.torletra.claims.ClaimService;
import net.torletra.land.LandCommands;
import net.torletra.land.LandService;
import net.torletra.market.StockMarket;
import net.torletra.network.payload.BankActionPayload;
import net.torletra.network.payload.PurchasePayload;
import net.torletra.network.payload.RewardChoicePayload;
import net.torletra.network.payload.SellPayload;
import net.torletra.ownership.OwnershipService;
import net.torletra.reward.LootInfo;
import net.torletra.reward.RewardService;
import net.torletra.stall.StallService;
import net.torletra.valuation.PriceEditor;
import net.torletra.valuation.PriceHistory;
import net.torletra.wallet.AccountData;
import net.torletra.wallet.AccountService;
import net.torletra.wallet.BankService;
import net.torletra.wallet.HudSettings;
import net.torletra.wallet.SaleUndo;
import net.torletra.wallet.SellMarks;
import net.torletra.wallet.WalletManager;

/**
 * Holds only static handlers; the private constructor keeps the class from being instantiated.
 */
public final class ServerPayloadHandler {
    private ServerPayloadHandler() {}

    public static void handleRewardChoice(RewardChoicePayload payload, IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer player) {
            RewardService.choose(player, payload.id(), payload.choice(), payload.theme());
        }
    }

    public static void handlePurchase(PurchasePayload payload, IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer player) {
            BankService.purchase(player, payload.item(), payload.quantity(), payload.variant());
        }
    }

    /**
     * Selling goes through SaleUndo.quietly, as SELL_JUNK does below, with the payload's protected
     * and owned flags passed along unchanged.
     */
    public static void handleSell(SellPayload payload, IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer player) {
            SaleUndo.quietly(() -> BankService.sell(player, payload.item(), payload.quantity(), -1, payload.variant(),
                    payload.includeProtected(), payload.includeOwned()));
        }
    }

    /**
     * Actions that return inside the first switch skip the refresh at the end. All others fall
     * through to the second switch, which always sends bank info, and this includes account cases
     * whose input check fails.
     */
    public static void handleBankAction(BankActionPayload payload, IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer player) {
            switch (payload.action()) {
                // REFRESH asks for info with true, the same flag used after deleting or leaving an
                // account, and returns so that no second send follows.
                case REFRESH -> {
                    BankService.sendInfo(player, true);
                    return;
                }
                case OPEN_SHOP -> {
                    BankService.openShop(player);
                    return;
                }
                case WITHDRAW -> BankService.withdraw(player, payload.amount());
                // PAY takes the recipient's name from text and the sum from amount.
                case PAY -> BankService.payByName(player, payload.text(), payload.amount());
                case SELL_HELD -> BankService.sellHeld(player);
                case PROTECT_HELD -> OwnershipService.protectHeld(player);
                case RELEASE_HELD -> OwnershipService.releaseHeld(player);
                case CLAIM_CHUNK -> ClaimService.buy(player);
                case UNCLAIM_CHUNK -> ClaimService.unclaim(player);
                case RECOVER_ITEMS -> OwnershipService.recover(player);
                case CYCLE_ACCOUNT -> AccountService.cycle(player);
                // Both land actions act on the land that LandService.landOf returns for the
                // sender; the deposit amount comes from the payload.
                case LAND_DEPOSIT -> LandCommands.deposit(player, LandService.landOf(player), payload.amount());
                case LAND_PAY -> LandService.payDebt(player, LandService.landOf(player));
                // Moves the HUD to the next accounts setting and makes it visible, even if it was
                // hidden, in a single setHud call.
                case CYCLE_HUD_ACCOUNTS -> {
                    HudSettings hud = WalletManager.hud(player);
                    WalletManager.setHud(player, hud.withAccounts(hud.accounts().next()).withVisible(true));
                }
                // Only the create name is trimmed; delete, leave and use pass the text exactly as
                // sent.
                case ACC_CREATE -> AccountService.create(player, payload.text().trim());
                case ACC_DELETE -> AccountService.delete(player, payload.text());
                case ACC_LEAVE -> AccountService.leave(player, payload.text());
                case ACC_USE -> AccountService.use(player, payload.text());
                case ACC_DEPOSIT -> AccountService.depositInto(player, payload.text(), payload.amount());
                case ACC_WITHDRAW -> AccountService.withdrawFrom(player, payload.text(), payload.amount());
                // The amount picks the mark: 1 gives JUNK, 2 gives LOCKED and any other value
                // passes null. An unparsable or unregistered id does nothing.
                case MARK_ITEM -> {
                    ResourceLocation id = ResourceLocation.tryParse(payload.text());
                    if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                        SellMarks.Mark mark =
                                payload.amount() == 1 ? SellMarks.Mark.JUNK
                                : payload.amount() == 2 ? SellMarks.Mark.LOCKED : null;
                        SellMarks.set(player, BuiltInRegistries.ITEM.get(id), mark);
                    }
                    return;
                }
                case SELL_JUNK -> {
                    SaleUndo.quietly(() -> BankService.sellJunk(player));
                    return;
                }
                case SET_PRICE -> {
                    ResourceLocation id = ResourceLocation.tryParse(payload.text());
                    // Price edits need permission level 2; without it, or with an unknown item,
                    // the request is dropped without a message.
                    if (id != null && BuiltInRegistries.ITEM.containsKey(id) && player.hasPermissions(2)) {
                        PriceEditor.set(player, id, payload.amount());
                    }
                    return;
                }
                case EXPLORE -> {
                    // "<item>" opens the explorer for that item; "<item>@<text>" opens the kind explorer
                    // with the text after '@'.
                    String text = payload.text();
                    // Only the first '@' splits the text, so for "minecraft:chest@tools" the item
                    // is minecraft:chest and the kind text is "tools"; the id part must still
                    // parse and be registered.
                    int at = text.indexOf('@');
                    ResourceLocation id = ResourceLocation.tryParse(at < 0 ? text : text.substring(0, at));
                    if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                        if (at >= 0) {
                            BankService.sendKindExplorer(player, BuiltInRegistries.ITEM.get(id),
                                    text.substring(at + 1));
                        } else {
                            BankService.sendExplorer(player, BuiltInRegistries.ITEM.get(id));
                        }
                    }
                    return;
                }
                case STOCKS -> {
                    // An amount of 1 sends true and any other amount sends false; the stock
                    // actions below always resend with false.
                    StockMarket.send(player, payload.amount() == 1);
                    return;
                }
                case STOCK_BUY -> {
                    // Each stock action resends the market view with false after acting, and it
                    // does so unconditionally.
                    StockMarket.get(player.server).buy(player, payload.text(), payload.amount());
                    StockMarket.send(player, false);
                    return;
                }
                case STOCK_SELL -> {
                    StockMarket.get(player.server).sell(player, payload.text(), payload.amount());
                    StockMarket.send(player, false);
                    return;
                }
                case STOCK_MARGIN -> {
                    StockMarket.get(player.server).setMargin(player, payload.amount() == 1);
                    StockMarket.send(player, false);
                    return;
                }
                case STOCK_NOTIFY -> {
                    // floorMod wraps any amount onto a Notify constant: with n constants, -1
                    // selects the last one and n selects the first.
                    StockMarket.get(player.server).setNotify(player,
                            StockMarket.Notify.values()[Math.floorMod(payload.amount(),
                                    StockMarket.Notify.values().length)]);
                    StockMarket.send(player, false);
                    return;
                }
                case STOCK_REPAY -> {
                    StockMarket.get(player.server).repay(player, payload.amount());
                    StockMarket.send(player, false);
                    return;
                }
                case SELL_CONTENTS -> {
                    // text = "<id>" optionally followed by a tab and extra data.
                    String[] parts = payload.text().split("\t", 2);
                    ResourceLocation id = ResourceLocation.tryParse(parts[0]);
                    if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                        // With no tab, parts has one element and an empty string is passed as the
                        // extra data; because of the split limit of 2, any further tabs stay
                        // inside parts[1].
                        BankService.sellContents(player, BuiltInRegistries.ITEM.get(id),
                                parts.length > 1 ? parts[1] : "");
                    }
                    return;
                }
                // Both actions share the item parse and differ only in the call made for a valid
                // item.
                case BUY_INGREDIENTS, PRICE_HISTORY -> {
                    ResourceLocation id = ResourceLocation.tryParse(payload.text());
                    if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                        Item item = BuiltInRegistries.ITEM.get(id);
                        if (payload.action() == BankActionPayload.Action.PRICE_HISTORY) {
                            PriceHistory.send(player, item);
                        } else {
                            BankService.buyIngredients(player, item);
                        }
                    }
                    return;
                }
                case UNDO_SALE -> {
                    SaleUndo.undo(player);
                    return;
                }
                case OPEN_LOOT -> {
                    LootInfo.send(player);
                    return;
                }
                case OPEN_STALLS -> {
                    StallService.sendDirectory(player);
                    return;
                }
                case ACC_DETAILS -> {
                    AccountService.sendDetails(player, payload.text());
                    return;
                }
                case ACC_PERM -> {
                    // Text is an account name, a tab, then the target name. Without a tab, or with
                    // a blank target, nothing is set, but the account details and info are still
                    // resent below.
                    String[] parts = payload.text().split("\t", 2);
                    // floorMod the client-supplied ordinal back into range.
                    AccountData.Perm[] perms =
                            AccountData.Perm.values();
                    if (parts.length == 2 && !parts[1].isBlank()) AccountService.setPerm(
                            player, parts[0], parts[1],
                            perms[Math.floorMod(payload.amount(), perms.length)]);
                }
                case ACC_LIMIT -> AccountService.setLimit(player, payload.text(), payload.amount());
                // Invite and uninvite use the same account, tab, name format and the same blank
                // check as ACC_PERM.
                case ACC_INVITE -> {
                    String[] parts = payload.text().split("\t", 2);
                    if (parts.length == 2 && !parts[1].isBlank())
                        AccountService.invite(player, parts[0], parts[1]);
                }
                case ACC_UNINVITE -> {
                    String[] parts = payload.text().split("\t", 2);
                    if (parts.length == 2 && !parts[1].isBlank())
                        AccountService.cancelInvite(player, parts[0], parts[1]);
                }
                case ACC_ACCEPT -> AccountService.accept(player, payload.text());
                case ACC_DECLINE -> AccountService.decline(player, payload.text());
                case ACC_ADD_MEMBER, ACC_REMOVE_MEMBER -> {
                    String[] parts = payload.text().split("\t", 2);
                    if (parts.length == 2 && !parts[1].isBlank()) {
                        String account = parts[0];
                        // The member name is trimmed here, unlike the ACC_PERM and invite targets.
                        String who = parts[1].trim();
                        if (payload.action() == BankActionPayload.Action.ACC_REMOVE_MEMBER) {
                            AccountService.removeMember(player, account, who);
                        } else {
                            // Adding needs the target to be online: the name is looked up in the
                            // player list, and a miss shows a red player_not_found message on the
                            // action bar. Removal passes the name without a lookup.
                            ServerPlayer target = player.server.getPlayerList().getPlayerByName(who);
                            if (target == null) {
                                player.displayClientMessage(Component
                                        .translatable("torletra.msg.player_not_found", who)
                                        .withStyle(ChatFormatting.RED), true);
                            } else {
                                AccountService.addMember(player, account, target);
                            }
                        }
                    }
                }
            }
            // Account changes also refresh that account's details screen.
            switch (payload.action()) {
                case ACC_PERM, ACC_INVITE, ACC_DEPOSIT, ACC_WITHDRAW, ACC_LIMIT, ACC_UNINVITE,
                        ACC_ADD_MEMBER, ACC_REMOVE_MEMBER -> {
                    // Only the text before the first tab is used as the account name, so
                    // "acct<tab>name" refreshes acct; text with no tab is used whole.
                    AccountService.sendDetails(player, payload.text().split("\t", 2)[0]);
                    BankService.sendInfo(player, false);
                }
                // Deleting or leaving an account sends a full refresh.
                case ACC_DELETE, ACC_LEAVE -> BankService.sendInfo(player, true);
                // Every other action that reaches here, such as WITHDRAW or CLAIM_CHUNK, resends
                // info with false.
                default -> { BankService.sendInfo(player, false); }
            }
        }
    }
}
