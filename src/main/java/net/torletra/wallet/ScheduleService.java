/*
 * Runs recurring payments drawn from shared accounts rather than a player's wallet; schedules are
 * records kept on each AccountData.Account. add and remove need the account's owner and refuse
 * land accounts, while list is open to members. tick walks every account on the server, whether
 * the owner is online or not. It takes each due amount from the account balance through
 * WalletManager.setAccount and sends it to the recipient with MailService.sendMoney. A due
 * schedule moves a full period ahead whether it was paid or skipped.
 */
package net.torletra.wallet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.torletra.config.TorleTraConfig;
import net.torletra.mail.MailService;
import net.torletra.util.Money;

public final class ScheduleService {

    private ScheduleService() {}

    public static boolean add(ServerPlayer owner, String accountName, String toName,
                              long cents, int everyDays, String note) {
        AccountData.Account a = AccountData.get(owner.server).get(accountName);
        if (a == null || a.isLand() || !a.isOwner(owner.getUUID()))
            return fail(owner, Component.translatable("torletra.account.not_owner", accountName));

        if (a.schedules.size() >= TorleTraConfig.MAX_SCHEDULES.get())
            return fail(owner, Component.translatable("torletra.schedule.too_many",
                    TorleTraConfig.MAX_SCHEDULES.get()));

        MailService.Who who = MailService.find(owner.server, toName);
        if (who == null)
            return fail(owner, Component.translatable("torletra.account.unknown_player", toName));

        // Amounts above the configured maximum balance are refused, as well as zero and negative
        // ones.
        if (cents <= 0 || cents > TorleTraConfig.maxBalanceCents())
            return fail(owner, Component.translatable("torletra.msg.bad_amount"));

        if (everyDays < 1 || everyDays > 365)
            return fail(owner, Component.translatable("torletra.schedule.bad_days"));

        // The next id is one above the highest on this account, so an id can be reused after the
        // top one is removed.
        int id = a.schedules.stream().mapToInt(AccountData.Schedule::id).max().orElse(0) + 1;
        // Notes are cut to 40 characters: a 55-character note keeps its first 40.
        String n = note == null ? "" : (note.length() > 40 ? note.substring(0, 40) : note);
        // The recipient is kept by UUID for payment and by name for display; nextDay is today, so
        // the schedule is due straight away.
        a.schedules.add(new AccountData.Schedule(id, who.id(), who.name(), cents, everyDays,
                PlayerEconomy.today(), n));
        // Logged under the LIMIT type with the amount; remove below logs the same type with 0.
        a.log(owner.getGameProfile().getName(), AccountData.LogType.LIMIT, cents,
                "scheduled " + Money.format(cents) + " to " + who.name() + " every " + everyDays + "d");
        AccountData.get(owner.server).changed();

        owner.sendSystemMessage(Component.translatable("torletra.schedule.added",
                Money.format(cents), who.name(), everyDays, a.name, id).withStyle(ChatFormatting.GREEN));
        // This runs the tick for all accounts, not just this one, so any schedule due today
        // anywhere is paid now, including the new one.
        tick(owner.server);
        return true;
    }

    public static boolean remove(ServerPlayer owner, String accountName, int id) {
        AccountData.Account a = AccountData.get(owner.server).get(accountName);
        if (a == null || a.isLand() || !a.isOwner(owner.getUUID()))
            return fail(owner, Component.translatable("torletra.account.not_owner", accountName));

        boolean removed = a.schedules.removeIf(s -> s.id() == id);
        if (!removed)
            return fail(owner, Component.translatable("torletra.schedule.unknown", id));

        a.log(owner.getGameProfile().getName(), AccountData.LogType.LIMIT, 0,
                "cancelled scheduled payment #" + id);
        AccountData.get(owner.server).changed();
        owner.sendSystemMessage(Component.translatable("torletra.schedule.removed",
                id, a.name).withStyle(ChatFormatting.YELLOW));
        return true;
    }

    public static void list(ServerPlayer player, String accountName) {
        AccountData.Account a = AccountData.get(player.server).get(accountName);
        // Viewing needs only membership, which is looser than the ownership that add and remove
        // require.
        if (a == null || !a.isMember(player.getUUID()) || a.isLand()) {
            fail(player, Component.translatable("torletra.account.not_member",
                    player.getGameProfile().getName(), accountName));
            return;
        }
        player.sendSystemMessage(Component.translatable("torletra.schedule.header", a.name)
                .withStyle(ChatFormatting.GOLD));
        if (a.schedules.isEmpty())
            player.sendSystemMessage(Component.translatable("torletra.schedule.none")
                    .withStyle(ChatFormatting.GRAY));
        long today = PlayerEconomy.today();
        for (AccountData.Schedule s : a.schedules) {
            // Days until due are clamped at 0, so a schedule whose day has passed shows 0 rather
            // than a negative number.
            player.sendSystemMessage(Component.translatable("torletra.schedule.line",
                    s.id(), Money.format(s.cents()), s.toName(), s.everyDays(),
                    Math.max(0, s.nextDay() - today), s.note())
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /** Pays every due schedule once and moves it on to its next day. */
    public static void tick(MinecraftServer server) {
        long today = PlayerEconomy.today();
        AccountData data = AccountData.get(server);
        for (AccountData.Account a : data.all()) {
            if (a.isLand() || a.schedules.isEmpty()) continue;
            // Schedules are records, so the list is rebuilt from s.next replacements and swapped
            // in after the loop instead of being edited while it is iterated.
            List<AccountData.Schedule> next = new ArrayList<>();
            boolean changed = false;
            for (AccountData.Schedule s : a.schedules) {
                if (s.nextDay() > today) {
                    next.add(s);
                    continue;
                }
                changed = true;
                // The next day counts from today and is set before the balance check, so a skipped
                // payment waits a full period: on a 7-day schedule that is short on day 100, the
                // next try is day 107.
                next.add(s.next(today + s.everyDays()));
                if (a.balance >= s.cents()) {
                    WalletManager.setAccount(server, a, a.balance - s.cents());
                    a.log("schedule", AccountData.LogType.SPEND, s.cents(),
                            "to " + s.toName() + (s.note().isEmpty() ? "" : ": " + s.note()));
                    MailService.sendMoney(server, s.to(), s.cents(), a.name,
                            s.note().isEmpty() ? "scheduled payment" : s.note());
                } else {
                    a.log("schedule", AccountData.LogType.SPEND, 0,
                            "SKIPPED " + Money.format(s.cents()) + " to " + s.toName()
                                    + " (not enough)");
                    // Only an online owner is told; the skip is in the account log either way.
                    ServerPlayer owner = server.getPlayerList().getPlayer(a.owner);
                    if (owner != null)
                        owner.sendSystemMessage(Component.translatable(
                                "torletra.schedule.skipped",
                                Money.format(s.cents()), s.toName(), a.name)
                                .withStyle(ChatFormatting.RED));
                }
            }
            // The data is marked changed only when at least one schedule was due.
            if (changed) {
                a.schedules.clear();
                a.schedules.addAll(next);
                data.changed();
            }
        }
    }

    private static boolean fail(ServerPlayer p, Component msg) {
        p.displayClientMessage(msg.copy().withStyle(ChatFormatting.RED), false);
        return false;
    }
}
