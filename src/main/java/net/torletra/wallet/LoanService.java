/*
 * Runs the loan lifecycle, where the debt is the negative balance of a loan account. take checks
 * settings, credit cap, existing loan, ban and wallet cap, then books the debt and pays the
 * principal into the personal wallet. Both repay paths end in applyPayment, which raises the
 * balance and hands off to closeIfPaid. closeIfPaid adjusts credit and deletes the loan once it is
 * no longer negative. tick runs the daily states: close when settled, mark overdue once past
 * dueDay, and remind the day before. default_ seizes, writes off, bans and deletes.
 */
package net.torletra.wallet;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.fx.CoinFx;
import net.torletra.land.LandService;
import net.torletra.util.Money;

import org.jetbrains.annotations.Nullable;

/**
 * Loans.
 *
 * <p>A loan is an ordinary {@link AccountData.Account} held by its borrower; its negative balance
 * is the debt, principal plus interest.
 *
 * <p>On default the borrower's personal wallet is seized, up to the debt and only as far as the
 * balance goes, and the rest is written off.
 */
public final class LoanService {
    private LoanService() {}

    /**
     * Only the configured cap in cents. take enforces Credit.maxLoan, not this value.
     */
    public static long maxLoan() { return TorleTraConfig.cents(TorleTraConfig.MAX_LOAN); }

    /** What repaying [cents] will cost, given the configured interest. */
    public static long withInterest(long cents) {
        // Partial cents round up. Example: 999 cents at 0.05 interest is 1048.95, which becomes
        // 1049. take books its debt with Credit.interest instead of this config value.
        return (long) Math.ceil(cents * (1 + TorleTraConfig.LOAN_INTEREST.get()));
    }

    public static @Nullable AccountData.Account loanOf(ServerPlayer player) {
        return AccountData.get(player.server).loanOf(player.getUUID());
    }

    /** Disburses a loan: pays out the principal, books principal plus interest as debt. */
    public static boolean take(ServerPlayer player, long cents) {
        // Each check below sends a red message and returns false before any state changes.
        if (!TorleTraConfig.LOANS_ENABLED.get()) return fail(player, Component.translatable("torletra.loan.disabled"));
        if (cents <= 0) return fail(player, Component.translatable("torletra.msg.bad_amount"));

        // One credit calculation for everything: the cap shown to the player is the cap enforced.
        var most = Credit.maxLoan(player.server, player.getUUID());
        if (cents > most)
            return fail(player, Component.translatable("torletra.loan.too_much", Money.format(most)));

        var data = AccountData.get(player.server);
        if (data.loanOf(player.getUUID()) != null)
            return fail(player, Component.translatable("torletra.loan.already"));

        var today = PlayerEconomy.today();
        // A ban lasts while loanBanUntil is after today. The message shows the number of days
        // left.
        if (data.loanBanUntil(player.getUUID()) > today)
            return fail(player, Component.translatable("torletra.loan.banned", data.loanBanUntil(player.getUUID()) - today));

        var personal = WalletManager.getPersonal(player);
        // Paying out the principal must not push the personal wallet past the balance cap.
        if (personal + cents > TorleTraConfig.maxBalanceCents())
            return fail(player, Component.translatable("torletra.msg.wallet_full"));

        var name = player.getGameProfile().getName();
        var loan = data.createLoan(name + "'s Loan", player.getUUID(), name);
        loan.principal = cents;
        loan.dueDay = today + TorleTraConfig.LOAN_DAYS.get();
        // The debt is stored as a negative balance priced with the player's own Credit.interest.
        // Example: 10000 cents at 0.1 gives a balance of -11000.
        WalletManager.setAccount(player.server, loan, -(long) Math.ceil(cents * (1 + Credit.interest(player.server, player.getUUID()))));
        WalletManager.reason("loan");
        WalletManager.setPersonal(player, personal + cents);
        EconomyStats.get(player.server).created("loans", cents);
        // Marks the data for saving, because principal and dueDay were set directly on the
        // account.
        data.changed();

        player.sendSystemMessage(Component
                .translatable("torletra.loan.taken", Money.format(cents), Money.format(loan.debt()), TorleTraConfig.LOAN_DAYS.get())
                .withStyle(ChatFormatting.GREEN));
        CoinFx.chime(player);
        return true;
    }

    /** Pays a loan from the player's balance (0 = whatever is needed to clear it). */
    public static boolean repay(ServerPlayer player, long cents) {
        var loan = loanOf(player);
        if (loan == null) return fail(player, Component.translatable("torletra.loan.none"));

        // A cents value of 0 or less means "pay it all". Either way the payment is clamped to the
        // debt and then to the spendable balance. Example: debt 500, balance 300, cents 0 gives
        // pay 300.
        var pay = Math.min(cents <= 0 ? loan.debt() : cents, loan.debt());
        pay = Math.min(pay, WalletManager.getBalance(player));
        if (pay <= 0)
            return fail(player, Component.translatable("torletra.msg.insufficient_funds", Money.format(loan.debt()), Money.format(WalletManager.getBalance(player))));
        // mayTakeOut can refuse without a message from this method. Nothing has been spent at this
        // point.
        if (!WalletManager.mayTakeOut(player, pay)) return false;

        WalletManager.reason("loan repayment");
        if (!WalletManager.trySpend(player, pay)) return false;
        // The take-out is recorded only after trySpend succeeds, so a failed spend leaves no
        // record.
        WalletManager.recordTakeOut(player, pay);
        return applyPayment(player.server, loan, pay, player);
    }

    /** Pays from the personal wallet. */
    public static boolean repayFromPersonal(ServerPlayer player, AccountData.Account loan, long cents) {
        // Unlike repay, 0 here does not mean "all". Zero or a negative amount fails as nothing
        // owed.
        var pay = Math.min(cents, loan.debt());
        if (pay <= 0) return fail(player, Component.translatable("torletra.loan.nothing_owed"));
        var personal = WalletManager.getPersonal(player);
        if (personal < pay)
            return fail(player, Component.translatable("torletra.msg.insufficient_funds", Money.format(pay), Money.format(personal)));

        WalletManager.reason("loan repayment");
        WalletManager.setPersonal(player, personal - pay);
        return applyPayment(player.server, loan, pay, player);
    }

    private static boolean applyPayment(MinecraftServer server, AccountData.Account loan, long pay, @Nullable ServerPlayer payer) {
        // Both callers clamp pay to loan.debt(). The balance is raised before closeIfPaid checks
        // it.
        WalletManager.setAccount(server, loan, loan.balance + pay);
        EconomyStats.get(server).destroyed("loan repayments", pay);
        LandService.settleDebtState(loan);

        if (payer != null) {
            payer.sendSystemMessage(Component.translatable("torletra.loan.repaid", Money.format(pay), Money.format(loan.debt())).withStyle(ChatFormatting.GREEN));
            CoinFx.chime(payer);
        }
        // This only deletes the loan once the new balance is no longer negative. A partial payment
        // leaves it open.
        closeIfPaid(server, loan);
        return true;
    }

    /** Closes a settled loan and adjusts the borrower's credit score. */
    public static void closeIfPaid(MinecraftServer server, AccountData.Account loan) {
        // Still owing, so the loan stays open and credit is untouched.
        if (loan.balance < 0) return;
        var today = PlayerEconomy.today();
        // On time means never marked overdue (debtSince not set) and paid by dueDay. Example:
        // LOAN_DAYS 10 and dueDay 20 give +50 before day 15 and +40 on days 15 to 20. The halving
        // uses integer division, so 7 days gives 3.
        if (loan.debtSince <= 0 && today <= loan.dueDay) {
            // Repaying within the first half of the term earns the bigger bonus.
            Credit.get(server).change(server, loan.owner,
                    (today < loan.dueDay - TorleTraConfig.LOAN_DAYS.get() / 2) ? 50 : 40,
                    "repaid a loan on time");
        } else
            Credit.get(server).change(server, loan.owner, -60, "repaid a loan late");

        AccountData.get(server).delete(loan.name);

        // An offline owner gets no message or sync. The loan is still deleted.
        var owner = server.getPlayerList().getPlayer(loan.owner);
        if (owner != null) {
            owner.sendSystemMessage(Component.translatable("torletra.loan.closed").withStyle(ChatFormatting.GOLD));
            WalletManager.sync(owner);
        }
    }

    public static void tick(MinecraftServer server) {
        var today = PlayerEconomy.today();
        var data = AccountData.get(server);

        for (var loan : data.loans()) {
            // A loan settled by some other path is closed here on the next tick.
            if (loan.balance >= 0) { closeIfPaid(server, loan); continue; }

            // Just past due: mark it overdue and tell the members.
            if (loan.debtSince == 0 && today > loan.dueDay) {
                loan.debtSince = loan.dueDay;
                data.changed();
                LandService.notifyMembers(server, loan,
                        Component.translatable("torletra.loan.overdue", loan.name, Money.format(loan.debt()),
                                LandService.graceDaysLeft(loan)));
                continue;
            }

            // One day before it is due, once.
            if (loan.debtSince == 0 && loan.dueDay - today == 1 && loan.reminderDay != today) {
                loan.reminderDay = today;
                data.changed();
                LandService.notifyMembers(server, loan,
                        Component.translatable("torletra.loan.due_tomorrow", Money.format(loan.debt())));
            }
        }
    }

    /** A reminder in chat when the borrower logs in. */
    public static void remindOnLogin(ServerPlayer player) {
        var loan = loanOf(player);
        if (loan == null) return;
        // A negative value means overdue, and it is shown as a positive count of days late.
        var left = loan.dueDay - PlayerEconomy.today();
        player.sendSystemMessage(left >= 0
                ? Component.translatable("torletra.loan.reminder", Money.format(loan.debt()), left)
                        .withStyle(ChatFormatting.GOLD)
                : Component.translatable("torletra.loan.reminder_late", Money.format(loan.debt()), -left)
                        .withStyle(ChatFormatting.RED));
    }

    /**
     * Seizes what it can of the debt from the borrower's personal wallet, writes off the rest, bans
     * them from borrowing and lowers the credit score.  Deletes the loan.
     */
    public static void default_(MinecraftServer server, AccountData.Account loan, @Nullable ServerPlayer debtor) {
        long seized = 0;
        // The passed debtor is used only if they own the loan; otherwise the owner is looked up
        // online. An offline owner loses nothing, and the whole debt is written off.
        var owner = debtor != null && debtor.getUUID().equals(loan.owner) ? debtor
                : server.getPlayerList().getPlayer(loan.owner);

        if (owner != null) {
            // Seizure is capped by both the debt and the wallet. Example: debt 800 and personal
            // 300 give 300 seized and 500 written off.
            seized = Math.min(loan.debt(), WalletManager.getPersonal(owner));
            if (seized > 0) {
                WalletManager.reason("loan seized");
                WalletManager.setPersonal(owner, WalletManager.getPersonal(owner) - seized);
                EconomyStats.get(server).destroyed("loan repayments", seized);
            }
        }
        var writtenOff = Math.max(0, loan.debt() - seized);

        var data = AccountData.get(server);
        data.banLoans(loan.owner, PlayerEconomy.today() + TorleTraConfig.LOAN_BAN_DAYS.get());
        Credit.get(server).change(server, loan.owner, -150, "defaulted on a loan");

        LandService.notifyMembers(server, loan,
                Component.translatable("torletra.loan.defaulted", loan.name,
                        Money.format(seized), Money.format(writtenOff), TorleTraConfig.LOAN_BAN_DAYS.get()));

        // The loan is deleted only after the notice that reads its name and debt.
        data.delete(loan.name);
        if (owner != null) WalletManager.sync(owner);
        TorleTra.LOGGER.info("Loan {} defaulted: {} seized, {} written off", loan.name, Money.format(seized), Money.format(writtenOff));
    }

    /** Shows the loan offer, or the status of the current loan. */
    public static void info(ServerPlayer player) {
        var loan = loanOf(player);
        if (loan == null) {
            player.sendSystemMessage(Component
                    .translatable("torletra.loan.offer", Money.format(Credit.maxLoan(player.server, player.getUUID())),
                            Math.round(Credit.interest(player.server, player.getUUID()) * 100), TorleTraConfig.LOAN_DAYS.get())
                    .withStyle(ChatFormatting.GOLD));
            var score = Credit.get(player.server).score(player.getUUID());
            player.sendSystemMessage(Component.translatable("torletra.credit.short", score,
                    Component.translatable("torletra.credit.band." + Credit.band(score))).withStyle(ChatFormatting.GRAY));
            return;
        }

        var left = loan.dueDay - PlayerEconomy.today();
        player.sendSystemMessage(Component
                .translatable("torletra.loan.status", Money.format(loan.principal), Money.format(loan.debt()),
                        left >= 0
                                ? Component.translatable("torletra.loan.due_in", left)
                                : Component.translatable("torletra.loan.late", -left,
                                        LandService.graceDaysLeft(loan)))
                .withStyle(ChatFormatting.GOLD));
    }

    private static boolean fail(ServerPlayer player, Component msg) {
        // Always returns false, so callers can return fail(...) directly. copy() keeps the red
        // style off the caller's component.
        player.displayClientMessage(msg.copy().withStyle(ChatFormatting.RED), false);
        return false;
    }
}
