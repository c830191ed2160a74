/*
 * Runs the player-facing operations on shared accounts: creating and closing them, members and
 * invites, roles and daily limits, choosing which account pays, moving money to and from the
 * personal wallet, and showing lists, history and details. Each public method loads the account
 * store from the player's server, checks who may act, changes the account, and calls changed() on
 * the store after edits made here. Balances go through WalletManager, which is told the reason
 * just before the personal wallet changes. Players learn the outcome through fail (red text,
 * returns false) or ok (green text with a click sound).
 */
package net.torletra.wallet;

import com.mojang.authlib.GameProfile;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.config.TorleTraConfig;
import net.torletra.network.payload.AccountDetailPayload;
import net.torletra.util.Money;

import org.jetbrains.annotations.Nullable;

/**
 * All shared-account operations. Every method validates permissions itself,
 * tells the player the outcome and returns true on success.
 */
public final class AccountService {

    /**
     * Only static methods, so the class is never instantiated.
     */
    private AccountService() {}

    // -- lifecycle ----------------------------------------------------------

    public static boolean create(ServerPlayer owner, String name) {
        // The account store is fetched fresh in each method from the server the acting player is
        // on, so no state is held here.
        AccountData data = AccountData.get(owner.server);
        String clean = name.trim();
        // Allows 2 to 24 letters, digits, spaces, underscores, apostrophes or hyphens after
        // trimming. The word "personal" is refused because use() reads it as the personal wallet,
        // so an account by that name could never be selected.
        if (!clean.matches("[A-Za-z0-9 _'\\-]{2,24}") || clean.equalsIgnoreCase("personal")) {
            return fail(owner, Component.translatable("torletra.account.bad_name"));
        }
        // Duplicates are checked on the trimmed name, the same string that is stored and shown
        // below.
        if (data.get(clean) != null) {
            return fail(owner, Component.translatable("torletra.account.exists", clean));
        }
        // The cap counts accounts this player already owns. With a cap of 3, a fourth create is
        // refused and the cap value is shown in the message.
        if (data.ownedCount(owner.getUUID()) >= TorleTraConfig.MAX_ACCOUNTS_OWNED.get()) {
            return fail(owner, Component.translatable("torletra.account.too_many", TorleTraConfig.MAX_ACCOUNTS_OWNED.get()));
        }

        // The owner's current profile name is stored with the account so it can be shown later
        // without a lookup.
        AccountData.Account acc = data.create(clean, owner.getUUID(), owner.getGameProfile().getName());
        acc.log(owner.getGameProfile().getName(), AccountData.LogType.CREATE, 0L, "");
        ok(owner, Component.translatable("torletra.account.created", clean));
        return true;
    }

    /** Deleting an account refunds its balance to the owner's personal wallet. */
    public static boolean delete(ServerPlayer owner, String name) {
        // Only the owner passes this check, and a missing account gives the same not_owner message
        // as someone else's account.
        AccountData data = AccountData.get(owner.server);
        AccountData.Account acc = data.get(name);
        if (acc == null || !acc.isOwner(owner.getUUID())) {
            return fail(owner, Component.translatable("torletra.account.not_owner", name));
        }
        // Land accounts can't be closed this way, whatever their balance.
        if (acc.isLand()) return fail(owner, Component.translatable("torletra.land.cant_delete"));
        // The balance is read into refund and then zeroed before the account is dropped, so the
        // same money is not left on the account and also paid out.
        long refund = acc.balance;
        acc.balance = 0L;
        data.delete(acc.name);
        // The reason is set just before setPersonal, so it labels the refund that follows.
        WalletManager.reason("closed account " + acc.name);
        WalletManager.setPersonal(owner, WalletManager.getPersonal(owner) + refund);
        // Members who are online are synced after the delete, so their wallet view is refreshed.
        // Offline members are not contacted here.
        for (UUID member : acc.members.keySet()) {
            ServerPlayer online = owner.server.getPlayerList().getPlayer(member);
            if (online != null) WalletManager.sync(online);
        }
        ok(owner, Component.translatable("torletra.account.deleted", acc.name, Money.format(refund)));
        return true;
    }

    public static boolean addMember(ServerPlayer owner, String name, ServerPlayer member) {
        AccountData data = AccountData.get(owner.server);
        AccountData.Account acc = data.get(name);
        // Unlike invite, addMember takes a player who is online and needs no acceptance.
        if (acc == null || !acc.isOwner(owner.getUUID())) {
            return fail(owner, Component.translatable("torletra.account.not_owner", name));
        }
        if (acc.isMember(member.getUUID())) {
            return fail(owner, Component.translatable("torletra.account.already_member", member.getDisplayName(), acc.name));
        }
        // Only current members count toward the cap here; pending invites do not, while invite()
        // counts both.
        if (acc.members.size() >= TorleTraConfig.MAX_ACCOUNT_MEMBERS.get()) {
            return fail(owner, Component.translatable("torletra.account.full", TorleTraConfig.MAX_ACCOUNT_MEMBERS.get()));
        }
        acc.members.put(member.getUUID(), member.getGameProfile().getName());
        // New members get the configured default role, falling back to FULL when that setting
        // names no known role.
        acc.perms.put(member.getUUID(), defaultPerm());
        // Any pending invite for the same player is dropped, since they are now a member.
        acc.invites.remove(member.getUUID());
        acc.log(member.getGameProfile().getName(), AccountData.LogType.JOIN, 0L,
                "added by " + owner.getGameProfile().getName());
        // changed() is called after all edits so the store records them.
        data.changed();
        ok(owner, Component.translatable("torletra.account.added", member.getDisplayName(), acc.name));
        member.sendSystemMessage(Component.translatable("torletra.account.you_were_added", acc.name, owner.getDisplayName())
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    public static boolean removeMember(ServerPlayer owner, String name, String memberName) {
        AccountData data = AccountData.get(owner.server);
        AccountData.Account acc = data.get(name);
        if (acc == null || !acc.isOwner(owner.getUUID())) {
            return fail(owner, Component.translatable("torletra.account.not_owner", name));
        }
        // The member is found by their stored name, ignoring case, and the first match wins. The
        // name is not trimmed here, unlike in memberId.
        UUID target = acc.members.entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(memberName))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        if (target == null) return fail(owner, Component.translatable("torletra.account.not_member", memberName, acc.name));
        // The owner can't be removed, so an account always keeps its owner as long as the owner is
        // a member.
        if (acc.isOwner(target)) return fail(owner, Component.translatable("torletra.account.owner_cant_leave"));

        // remove returns the stored name, which is used in the log so the entry shows the exact
        // spelling rather than what was typed.
        String removedName = acc.members.remove(target);
        acc.perms.remove(target);
        acc.log(removedName, AccountData.LogType.REMOVE, 0L, "by " + owner.getGameProfile().getName());
        data.changed();
        // The removed player is synced and told only if online.
        ServerPlayer online = owner.server.getPlayerList().getPlayer(target);
        if (online != null) {
            WalletManager.sync(online);
            online.sendSystemMessage(Component.translatable("torletra.account.you_were_removed", acc.name)
                    .withStyle(ChatFormatting.YELLOW));
        }
        ok(owner, Component.translatable("torletra.account.removed", memberName, acc.name));
        return true;
    }

    public static boolean leave(ServerPlayer player, String name) {
        AccountData data = AccountData.get(player.server);
        AccountData.Account acc = data.get(name);
        // Non-members and missing accounts get the same not_member message.
        if (acc == null || !acc.isMember(player.getUUID())) {
            return fail(player, Component.translatable("torletra.account.not_member", player.getGameProfile().getName(), name));
        }
        if (acc.isOwner(player.getUUID())) return fail(player, Component.translatable("torletra.account.owner_cant_leave"));

        // Members and perms are cleared together, as in removeMember, so no role is left behind
        // for a non-member.
        acc.members.remove(player.getUUID());
        acc.perms.remove(player.getUUID());
        acc.log(player.getGameProfile().getName(), AccountData.LogType.LEAVE, 0L, "");
        data.changed();
        // Sync so the leaving player's client stops showing the account.
        WalletManager.sync(player);
        ok(player, Component.translatable("torletra.account.left", acc.name));
        return true;
    }

    // -- active selection ---------------------------------------------------

    public static boolean use(ServerPlayer player, String name) {
        // Null, blank or "personal" switches back to the personal wallet; an empty active name
        // stands for personal throughout this class.
        if (name == null || name.isBlank() || name.equalsIgnoreCase("personal")) {
            WalletManager.setEconomy(player, WalletManager.economy(player).withActive(""));
            WalletManager.sync(player);
            ok(player, Component.translatable("torletra.account.using_personal"));
            return true;
        }
        AccountData.Account acc = AccountData.get(player.server).get(name);
        if (acc == null || !acc.isMember(player.getUUID())) {
            return fail(player, Component.translatable("torletra.account.not_member", player.getGameProfile().getName(), name));
        }
        // Land accounts can't be chosen to pay from.
        if (acc.isLand()) return fail(player, Component.translatable("torletra.land.not_spendable", acc.name));
        // Deposit-only members can't select the account for spending.
        if (!acc.perm(player.getUUID()).canSpend()) {
            return fail(player, Component.translatable("torletra.account.deposit_only", acc.name));
        }
        // The stored active name comes from the account rather than the typed text, so its
        // spelling matches how list() and cycle() compare it.
        WalletManager.setEconomy(player, WalletManager.economy(player).withActive(acc.name));
        WalletManager.sync(player);
        // The reply shows the account balance at the time of switching.
        ok(player, Component.translatable("torletra.account.using", acc.name, Money.format(acc.balance)));
        return true;
    }

    /** Cycles personal → each spendable account you belong to → personal. */
    public static void cycle(ServerPlayer player) {
        // Skip accounts you can't spend from — there's nothing to select them for.
        List<AccountData.Account> accounts = AccountData.get(player.server).accountsOf(player.getUUID()).stream()
                .filter(a -> !a.isLand() && a.perm(player.getUUID()).canSpend()).toList();
        // With no spendable accounts the player is put back on personal, even if an account was
        // active before.
        String active = WalletManager.activeName(player);
        if (accounts.isEmpty()) { use(player, "personal"); return; }

        // idx stays -1 when the active name matches none of the listed accounts, including when
        // personal is active, so idx + 1 picks the first account. With accounts A and B: personal
        // goes to A, A (idx 0) goes to B, and B (idx 1, the last) goes back to personal.
        int idx = -1;
        for (int i = 0; i < accounts.size(); i++) if (accounts.get(i).name.equalsIgnoreCase(active)) idx = i;
        // A stored active account that is no longer in the list leaves idx at -1, so the cycle
        // restarts from the first account.
        if (idx == accounts.size() - 1) use(player, "personal");
        else use(player, accounts.get(idx + 1).name);
    }

    // -- money --------------------------------------------------------------

    public static boolean depositInto(ServerPlayer player, String name, long cents) {
        AccountData.Account acc = AccountData.get(player.server).get(name);
        // Members may deposit into any of their accounts; anyone may deposit into a land account,
        // even without being a member.
        if (acc == null || (!acc.isMember(player.getUUID()) && !acc.isLand())) {
            return fail(player, Component.translatable("torletra.account.not_member", player.getGameProfile().getName(), name));
        }
        // Zero and negative amounts are refused before any money moves.
        if (cents <= 0) return fail(player, Component.translatable("torletra.msg.bad_amount"));
        // A loan receives repayments, not deposits.
        if (acc.isLoan()) return LoanService.repayFromPersonal(player, acc, cents);
        // The personal balance is read once and used both for the check and for the new value
        // below.
        long personal = WalletManager.getPersonal(player);
        // For example, depositing 500 with 300 in the wallet fails and both figures are shown.
        if (personal < cents) {
            return fail(player, Component.translatable("torletra.msg.insufficient_funds", Money.format(cents), Money.format(personal)));
        }
        // The account is credited first. If that is refused because the account would be too full,
        // the method returns before the personal wallet is touched, so nothing is lost.
        if (!WalletManager.depositToAccount(player.server, acc, cents)) {
            return fail(player, Component.translatable("torletra.msg.wallet_full"));
        }
        // Record where the money went, so the drop in the personal wallet is explained.
        WalletManager.reason("to account " + acc.name);
        // Personal is debited only after the account credit succeeded.
        WalletManager.setPersonal(player, personal - cents);
        acc.log(player.getGameProfile().getName(), AccountData.LogType.DEPOSIT, cents, "");
        AccountData.get(player.server).changed();
        ok(player, Component.translatable("torletra.account.deposited", Money.format(cents), acc.name, Money.format(acc.balance)));
        return true;
    }

    public static boolean withdrawFrom(ServerPlayer player, String name, long cents) {
        AccountData.Account acc = AccountData.get(player.server).get(name);
        // Withdrawal needs membership on every account type, unlike deposit.
        if (acc == null || !acc.isMember(player.getUUID())) {
            return fail(player, Component.translatable("torletra.account.not_member", player.getGameProfile().getName(), name));
        }
        // Only the owner may withdraw from a land account.
        if (acc.isLand() && !acc.isOwner(player.getUUID())) {
            return fail(player, Component.translatable("torletra.account.not_owner", acc.name));
        }
        if (cents <= 0) return fail(player, Component.translatable("torletra.msg.bad_amount"));

        // The role and daily limit apply only to ordinary members of non-land accounts. The owner,
        // and the owner of a land account, withdraw without them.
        boolean limited = !acc.isLand() && !acc.isOwner(player.getUUID());
        // Roles without withdraw rights are refused before the limit and balance are checked.
        if (limited && !acc.perm(player.getUUID()).canWithdraw()) {
            return fail(player, Component.translatable("torletra.account.no_withdraw", acc.name));
        }
        // A dailyLimit of 0 means no cap. Example: limit 1000, 700 already taken today, asking 400
        // gives 1100 > 1000, so it fails and shows 300 left. Math.max keeps the remaining figure
        // from going negative.
        if (limited && acc.dailyLimit > 0
                && acc.withdrawnToday(player.getUUID()) + cents > acc.dailyLimit) {
            return fail(player, Component.translatable("torletra.account.over_limit", acc.name,
                    Money.format(acc.dailyLimit),
                    Money.format(Math.max(0, acc.dailyLimit - acc.withdrawnToday(player.getUUID())))));
        }
        // The account must hold the full amount; partial withdrawals are not made.
        if (acc.balance < cents) {
            return fail(player, Component.translatable("torletra.msg.insufficient_funds", Money.format(cents), Money.format(acc.balance)));
        }
        long personal = WalletManager.getPersonal(player);
        // The personal wallet must stay within the configured maximum after the transfer, checked
        // before either side changes.
        if (personal + cents > TorleTraConfig.maxBalanceCents()) {
            return fail(player, Component.translatable("torletra.msg.wallet_full"));
        }
        // The account is debited before the personal wallet is credited, and both checks above
        // already passed.
        WalletManager.setAccount(player.server, acc, acc.balance - cents);
        WalletManager.reason("from account " + acc.name);
        WalletManager.setPersonal(player, personal + cents);
        // Only limited withdrawals are counted toward withdrawnToday, matching the check above, so
        // owner withdrawals never use up a daily limit.
        if (limited) acc.recordWithdrawal(player.getUUID(), cents);
        acc.log(player.getGameProfile().getName(), AccountData.LogType.WITHDRAW, cents, "to wallet");
        AccountData.get(player.server).changed();
        ok(player, Component.translatable("torletra.account.withdrew", Money.format(cents), acc.name, Money.format(acc.balance)));
        return true;
    }

    // -- info ---------------------------------------------------------------

    public static void list(ServerPlayer player) {
        List<AccountData.Account> accounts = AccountData.get(player.server).accountsOf(player.getUUID());
        // The star marks the active wallet: personal when the active name is empty, otherwise the
        // account whose name matches ignoring case.
        String active = WalletManager.activeName(player);
        player.sendSystemMessage(Component.translatable("torletra.account.list_header").withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.translatable("torletra.account.list_personal",
                Money.format(WalletManager.getPersonal(player)), active.isEmpty() ? "★" : ""));
        for (AccountData.Account acc : accounts) {
            // Land accounts show their balance, or their debt when negative.
            if (acc.isLand()) {
                player.sendSystemMessage(Component.translatable(
                        acc.balance < 0
                                ? "torletra.account.list_land_debt" : "torletra.account.list_land",
                        acc.name, Money.format(Math.abs(acc.balance))));
                continue;
            }
            // Ordinary accounts show balance, owner name, member count and the active star.
            player.sendSystemMessage(Component.translatable("torletra.account.list_line",
                    acc.name, Money.format(acc.balance), acc.ownerName, acc.members.size(),
                    acc.name.equalsIgnoreCase(active) ? "★" : ""));
        }
    }

    public static void info(ServerPlayer player, String name) {
        AccountData.Account acc = AccountData.get(player.server).get(name);
        // Any member, the owner included, may view info; no role is checked.
        if (acc == null || !acc.isMember(player.getUUID())) {
            fail(player, Component.translatable("torletra.account.not_member", player.getGameProfile().getName(), name));
            return;
        }
        player.sendSystemMessage(Component.translatable("torletra.account.info", acc.name, Money.format(acc.balance), acc.ownerName)
                .withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.translatable("torletra.account.members",
                String.join(", ", acc.members.values())));
    }

    // -- roles, limits, invites ---------------------------------------------

    private static AccountData.Perm defaultPerm() {
        // byName returns null for an unknown name, so a misspelled config value falls back to FULL
        // rather than failing.
        AccountData.Perm p = AccountData.Perm.byName(TorleTraConfig.DEFAULT_MEMBER_PERM.get());
        return p == null ? AccountData.Perm.FULL : p;
    }

    public static boolean setPerm(ServerPlayer owner, String name, String memberName, AccountData.Perm perm) {
        AccountData data = AccountData.get(owner.server);
        AccountData.Account acc = data.get(name);
        // The land purse has no member roles.
        if (acc == null || acc.isLand() || !acc.isOwner(owner.getUUID())) {
            return fail(owner, Component.translatable("torletra.account.not_owner", name));
        }
        // The member is matched by stored name, trimmed and ignoring case.
        UUID target = memberId(acc, memberName);
        if (target == null) return fail(owner, Component.translatable("torletra.account.not_member", memberName, acc.name));
        // The owner's role can't be changed.
        if (acc.isOwner(target)) return fail(owner, Component.translatable("torletra.account.owner_always_full"));

        acc.perms.put(target, perm);
        // The new role is logged under the member's stored name, in lower case.
        acc.log(acc.members.get(target), AccountData.LogType.PERM, 0L, perm.name().toLowerCase(Locale.ROOT));
        data.changed();
        // The role name is itself a translation key built from the lower-case enum name, so each
        // role needs a torletra.perm.<name> entry.
        ok(owner, Component.translatable("torletra.account.perm_set", acc.members.get(target), acc.name,
                Component.translatable("torletra.perm." + perm.name().toLowerCase(Locale.ROOT))));
        ServerPlayer online = owner.server.getPlayerList().getPlayer(target);
        if (online != null) {
            WalletManager.sync(online); // push the new role to them
            online.sendSystemMessage(Component.translatable("torletra.account.your_perm", acc.name,
                    Component.translatable("torletra.perm." + perm.name().toLowerCase(Locale.ROOT)))
                    .withStyle(ChatFormatting.YELLOW));
        }
        return true;
    }

    /** Sets the per-member daily withdrawal cap; 0 = no limit. */
    public static boolean setLimit(ServerPlayer owner, String name, long cents) {
        AccountData data = AccountData.get(owner.server);
        AccountData.Account acc = data.get(name);
        if (acc == null || acc.isLand() || !acc.isOwner(owner.getUUID())) {
            return fail(owner, Component.translatable("torletra.account.not_owner", name));
        }
        // Negative input is clamped to 0, so -50 turns the limit off.
        acc.dailyLimit = Math.max(0, cents);
        // The log entry records the new limit as its amount, 0 when turned off.
        acc.log(owner.getGameProfile().getName(), AccountData.LogType.LIMIT, acc.dailyLimit, "");
        data.changed();
        ok(owner, acc.dailyLimit == 0
                ? Component.translatable("torletra.account.limit_off", acc.name)
                : Component.translatable("torletra.account.limit_set", acc.name, Money.format(acc.dailyLimit)));
        return true;
    }

    public static boolean invite(ServerPlayer owner, String name, String playerName) {
        AccountData data = AccountData.get(owner.server);
        AccountData.Account acc = data.get(name);
        if (acc == null || acc.isLand() || !acc.isOwner(owner.getUUID())) {
            return fail(owner, Component.translatable("torletra.account.not_owner", name));
        }
        // An online player is found by exact name first; their profile gives the stored spelling.
        ServerPlayer online = owner.server.getPlayerList().getPlayerByName(playerName.trim());
        UUID id;
        String exact;
        if (online != null) {
            id = online.getUUID();
            exact = online.getGameProfile().getName();
        } else {
            // Offline players can be invited too: resolve against the profile
            // cache. An unknown name still fails, rather than recording an
            // invite nobody could ever accept.
            GameProfileCache cache = owner.server.getProfileCache();
            // A missing cache is treated the same as a name the cache does not know.
            Optional<GameProfile> profile = cache == null ? Optional.empty() : cache.get(playerName.trim());
            if (profile.isEmpty()) {
                return fail(owner, Component.translatable("torletra.account.unknown_player", playerName));
            }
            // The id and name come from the cached profile, so the invite is stored under the real
            // id and spelling.
            id = profile.get().getId();
            exact = profile.get().getName();
        }
        if (acc.isMember(id)) {
            return fail(owner, Component.translatable("torletra.account.already_member", exact, acc.name));
        }
        // Pending invites count toward the cap, so with a cap of 5, 3 members and 2 invites no
        // further invite is sent.
        if (acc.members.size() + acc.invites.size() >= TorleTraConfig.MAX_ACCOUNT_MEMBERS.get()) {
            return fail(owner, Component.translatable("torletra.account.full", TorleTraConfig.MAX_ACCOUNT_MEMBERS.get()));
        }
        // The invite is keyed by player id, so inviting the same player again replaces the stored
        // name rather than adding a second entry.
        acc.invites.put(id, exact);
        acc.log(exact, AccountData.LogType.INVITE, 0L, "by " + owner.getGameProfile().getName());
        data.changed();
        ok(owner, Component.translatable("torletra.account.invited", exact, acc.name));
        // Only online players are shown the invite now; tellInvites can send it to them later.
        if (online != null) tellInvite(online, acc);
        return true;
    }

    public static boolean cancelInvite(ServerPlayer owner, String name, String playerName) {
        AccountData data = AccountData.get(owner.server);
        AccountData.Account acc = data.get(name);
        if (acc == null || !acc.isOwner(owner.getUUID())) {
            return fail(owner, Component.translatable("torletra.account.not_owner", name));
        }
        // The invite is found by stored name, trimmed and ignoring case.
        UUID id = acc.invites.entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(playerName.trim()))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        if (id == null) {
            return fail(owner, Component.translatable("torletra.account.no_invite", playerName, acc.name));
        }
        // Cancelling writes no log entry, unlike invite.
        acc.invites.remove(id);
        data.changed();
        ok(owner, Component.translatable("torletra.account.invite_cancelled", playerName, acc.name));
        return true;
    }

    public static boolean accept(ServerPlayer player, String name) {
        AccountData data = AccountData.get(player.server);
        AccountData.Account acc = data.get(name);
        // Only a player whose id holds an invite can join this way.
        if (acc == null || !acc.invites.containsKey(player.getUUID())) {
            return fail(player, Component.translatable("torletra.account.no_invite_you", name));
        }
        // The cap is checked again because members may have joined since the invite was sent; here
        // only members count.
        if (acc.members.size() >= TorleTraConfig.MAX_ACCOUNT_MEMBERS.get()) {
            return fail(player, Component.translatable("torletra.account.full", TorleTraConfig.MAX_ACCOUNT_MEMBERS.get()));
        }
        // The invite is removed before the player becomes a member, so no player is both invited
        // and a member.
        acc.invites.remove(player.getUUID());
        acc.members.put(player.getUUID(), player.getGameProfile().getName());
        acc.perms.put(player.getUUID(), defaultPerm());
        acc.log(player.getGameProfile().getName(), AccountData.LogType.JOIN, 0L, "accepted invite");
        data.changed();
        ok(player, Component.translatable("torletra.account.joined", acc.name));
        // The owner is told only if online.
        ServerPlayer owner = player.server.getPlayerList().getPlayer(acc.owner);
        if (owner != null) {
            owner.sendSystemMessage(Component.translatable("torletra.account.invite_accepted",
                    player.getGameProfile().getName(), acc.name).withStyle(ChatFormatting.GREEN));
        }
        WalletManager.sync(player);
        return true;
    }

    public static boolean decline(ServerPlayer player, String name) {
        AccountData data = AccountData.get(player.server);
        AccountData.Account acc = data.get(name);
        // remove both checks for and drops the invite in one step; null means this player had no
        // invite.
        if (acc == null || acc.invites.remove(player.getUUID()) == null) {
            return fail(player, Component.translatable("torletra.account.no_invite_you", name));
        }
        data.changed();
        ok(player, Component.translatable("torletra.account.declined", acc.name));
        return true;
    }

    /** The clickable invite line with Accept / Decline buttons. */
    public static void tellInvite(ServerPlayer player, AccountData.Account acc) {
        // The account name is wrapped in quotes because create allows spaces in names, so the
        // command keeps it as one quoted argument.
        Component accept = Component.translatable("torletra.account.accept_button")
                .withStyle(s -> s.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/account accept \"" + acc.name + "\"")));
        Component decline = Component.translatable("torletra.account.decline_button")
                .withStyle(s -> s.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/account decline \"" + acc.name + "\"")));
        // The invite text and both buttons are sent as one chat line, in that order.
        player.sendSystemMessage(Component.translatable("torletra.account.invite_received",
                acc.ownerName, acc.name).withStyle(ChatFormatting.GOLD)
                .append(" ").append(accept).append(" ").append(decline));
    }

    /** Sends every pending invite of a player to them. */
    public static void tellInvites(ServerPlayer player) {
        // Each pending invite is sent as its own line with its own buttons.
        for (AccountData.Account acc : AccountData.get(player.server).invitesFor(player.getUUID())) {
            tellInvite(player, acc);
        }
    }

    // -- history ------------------------------------------------------------

    public static void history(ServerPlayer player, String name, int n) {
        AccountData.Account acc = AccountData.get(player.server).get(name);
        // Land accounts have no history here, and non-members are refused with the same message as
        // a missing account.
        if (acc == null || !acc.isMember(player.getUUID()) || acc.isLand()) {
            fail(player, Component.translatable("torletra.account.not_member",
                    player.getGameProfile().getName(), name));
            return;
        }
        player.sendSystemMessage(Component.translatable("torletra.account.history_header", acc.name)
                .withStyle(ChatFormatting.GOLD));
        // The log is read from its end backward, so the newest entries come first. At most n lines
        // are sent; n of 0 or less sends only the header.
        Iterator<AccountData.LogEntry> it = acc.log.descendingIterator();
        for (int i = 0; i < n && it.hasNext(); i++) {
            player.sendSystemMessage(describe(it.next()));
        }
    }

    public static Component describe(AccountData.LogEntry e) {
        // Times use the server's default time zone and a month, day and 24-hour clock pattern in
        // the root locale, so they don't vary with the client's language.
        String when = DateTimeFormatter.ofPattern("MMM d HH:mm", Locale.ROOT)
                .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(e.time()));
        // The message key comes from the lower-case log type, and the note is added in parentheses
        // only when not empty. The amount is always passed, even for entries logged with 0.
        Component body = Component.translatable("torletra.log." + e.type().name().toLowerCase(Locale.ROOT),
                e.who(), Money.format(e.amount()), e.note().isEmpty() ? "" : " (" + e.note() + ")");
        // The body is copied before styling so the gray style is applied to a new component.
        return Component.literal(when + " · ").withStyle(ChatFormatting.DARK_GRAY).append(body.copy().withStyle(ChatFormatting.GRAY));
    }

    /** Sends the full picture of one account the player belongs to, for the detail dialog. */
    public static void sendDetails(ServerPlayer player, String name) {
        AccountData.Account acc = AccountData.get(player.server).get(name);
        // Land accounts have no detail dialog.
        if (acc == null || acc.isLand() || !acc.isMember(player.getUUID())) return;

        List<AccountDetailPayload.Member> members = new ArrayList<>();
        // Each member carries its role as the enum ordinal, so the client must use the same Perm
        // order.
        acc.members.forEach((id, mname) -> members.add(new AccountDetailPayload.Member(mname,
                acc.perm(id).ordinal(), acc.isOwner(id), acc.withdrawnToday(id))));

        // The log is copied before reversing so the account's own log keeps its order.
        List<AccountData.LogEntry> logCopy = new ArrayList<>(acc.log);
        Collections.reverse(logCopy); // newest first
        // The newest entries are kept, up to MAX_HISTORY; a shorter log is sent whole.
        List<AccountData.LogEntry> tail = logCopy.subList(0, Math.min(logCopy.size(), AccountDetailPayload.MAX_HISTORY));

        PacketDistributor.sendToPlayer(player, new AccountDetailPayload(
                acc.name, acc.balance, acc.isOwner(player.getUUID()),
                acc.perm(player.getUUID()).ordinal(), acc.dailyLimit,
                acc.withdrawnToday(player.getUUID()),
                members, new ArrayList<>(acc.invites.values()), tail));
    }

    // -- helpers ------------------------------------------------------------

    /** Finds a member's id by name, ignoring case. */
    @Nullable
    private static UUID memberId(AccountData.Account acc, String name) {
        // Names are trimmed and matched ignoring case; the first match is returned, or null when
        // none match.
        return acc.members.entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(name.trim()))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    private static boolean fail(ServerPlayer p, Component msg) {
        // Failures are shown in red in chat rather than the action bar, and returning false lets
        // callers write return fail(...).
        p.displayClientMessage(msg.copy().withStyle(ChatFormatting.RED), false);
        return false;
    }

    private static void ok(ServerPlayer p, Component msg) {
        p.displayClientMessage(msg.copy().withStyle(ChatFormatting.GREEN), false);
        // Each success also plays a short button-click sound at low volume and slightly raised
        // pitch.
        p.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.4f, 1.2f);
    }
}
