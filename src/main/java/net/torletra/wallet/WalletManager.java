package net.torletra.wallet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.config.TorleTraConfig;
import net.torletra.network.payload.SellLimitPayload;
import net.torletra.network.payload.WalletSyncPayload;
import net.torletra.registry.ModAttachments;
import net.torletra.util.Money;

public final class WalletManager {

    private WalletManager() {
    }

    // ========== Личный счёт vs общие счета ==========
    //
    // Все трати игрока (покупка, взнос, снятие со счёта) идут по выбранной сумме:
    // если выбран банковский счёт — деньги берутся оттуда, иначе — с личного.

    /** Выбранный игроком активный счёт — <b>сначала проверяется, что это всё ещё его счёт</b>:
     *  если его выгнали из совета, сняли полномочие или счёт уже нет — выбор тихо сбрасывается. */
    @Nullable
    public static AccountData.Account activeAccount(ServerPlayer player) {
        String name = economy(player).activeAccount();
        if (name.isEmpty()) {
            return null;
        }
        AccountData.Account account = AccountData.get(player.server).get(name);
        if (account == null || !account.isMember(player.getUUID())
                || account.isLand() // счёт привата не считается даже если в списке остался
                || !account.perm(player.getUUID()).canSpend()) {
            // Asking for the active account can clear the choice as a side effect: a missing
            // account, lost membership, a land account or no spend permission all reset the
            // selection to the personal wallet.
            setEconomy(player, economy(player).withActive(""));
            return null;
        }
        return account;
    }

    /** Имя выбранного счёта либо пустая строка — для пояснений «списано со счёта X». */
    public static String activeName(ServerPlayer player) {
        AccountData.Account active = activeAccount(player);
        return active == null ? "" : active.name;
    }

    /** Комментарий к ближайшему setBalance — запишется в историю счёта. Разовый: читается и сбрасывается. */
    private static String reason = "";

    /** Причина ближайшего изменения баланса — оплата/взнос/снятие/выплата. */
    public static void reason(String reason) {
        // A one-shot note that only the next balance change picks up. Null is stored as an empty
        // string.
        WalletManager.reason = reason == null ? "" : reason;
    }

    /** Баланс того, на что тратим: активного счёта либо личного кошелька, если счёт не выбран. */
    public static long getBalance(ServerPlayer player) {
        AccountData.Account active = activeAccount(player);
        return active == null ? getPersonal(player) : active.balance;
    }

    /** Провести операцию по текущему активному источнику: личный кошелёк или выбранный счёт. */
    public static void setBalance(ServerPlayer player, long value) {
        AccountData.Account active = activeAccount(player);
        if (active == null) {
            setPersonal(player, value);
        } else {
            // The change has to be worked out before setAccount overwrites the balance. A zero
            // change writes no history entry.
            long delta = value - active.balance;
            setAccount(player.server, active, value);
            if (delta != 0) {
                active.log(player.getGameProfile().getName(),
                        delta < 0 ? AccountData.LogType.SPEND : AccountData.LogType.INCOME,
                        Math.abs(delta), reason);
            }
        }
        // Cleared on both paths so a stale reason never attaches to a later, unrelated change.
        reason = "";
    }

    // ---- Лимит снятия для не-владельцев ----

    /** Можно ли снять {@code amount} сейчас: лимит дня и полномочие. Владелец — без ограничений. */
    public static boolean mayTakeOut(ServerPlayer player, long amount) {
        AccountData.Account active = activeAccount(player);
        // With no account selected the money comes from the personal wallet, so there is no limit.
        // The owner is never limited either.
        if (active == null || active.isOwner(player.getUUID())) {
            return true;
        }
        if (!active.perm(player.getUUID()).canWithdraw()) {
            player.displayClientMessage(Component.translatable("torletra.account.no_withdraw", active.name)
                    .withStyle(ChatFormatting.RED), false);
            return false;
        }
        // A daily limit of 0 or less turns the limit off. For example, with a limit of 1000, 700
        // already withdrawn and 400 requested, the total is 1100, so the withdrawal is refused and
        // the message shows 300 left. The max keeps that figure from going negative.
        if (active.dailyLimit > 0 && active.withdrawnToday(player.getUUID()) + amount > active.dailyLimit) {
            player.displayClientMessage(Component.translatable("torletra.account.over_limit",
                    active.name, Money.format(active.dailyLimit),
                    Money.format(Math.max(0L, active.dailyLimit - active.withdrawnToday(player.getUUID()))))
                    .withStyle(ChatFormatting.RED), false);
            return false;
        }
        return true;
    }

    /** Учесть снятие, если оно пошло со счёта не владельца. */
    public static void recordTakeOut(ServerPlayer player, long amount) {
        // The active account is looked up again here, so call this right after the withdrawal,
        // while the same account is still selected. Owners' withdrawals are not counted.
        AccountData.Account active = activeAccount(player);
        if (active != null && !active.isOwner(player.getUUID())) {
            active.recordWithdrawal(player.getUUID(), amount);
            AccountData.get(player.server).changed();
        }
    }

    // ========== Проверка перед взаимодействием ==========

    /** Сколько ещё поместится до потолка — единая граница для всех вводов суммы. */
    public static long roomLeft(ServerPlayer player) {
        // Never negative. If the balance already sits at or above the cap, the room left is 0.
        return Math.max(0, TorleTraConfig.maxBalanceCents() - getBalance(player));
    }

    /** Проверка ТЕКУЩЕГО состояния: поместится ли {@code amount}, не пробивая потолок. */
    public static boolean canDeposit(ServerPlayer player, long amount) {
        // Negative amounts are refused, so depositing cannot be used to take money out.
        return amount >= 0 && amount <= roomLeft(player);
    }

    /**
     * Зачислить {@code amount} на активный источник (личный кошелёк или выбранный счёт).
     * Возвращает успех; при отказе причина сбрасывается.
     */
    public static boolean deposit(ServerPlayer player, long amount) {
        if (!canDeposit(player, amount)) {
            // The reason is dropped on refusal so it does not label the next successful change.
            reason = "";
            return false;
        }
        setBalance(player, getBalance(player) + amount);
        return true;
    }

    /** Списать сумму с активного источника (счёта или кошелька). Возвращает false если не хватает. */
    public static boolean trySpend(ServerPlayer player, long amount) {
        // A negative spend would raise the balance, so it is refused.
        if (amount < 0) {
            return false;
        }
        long balance = getBalance(player);
        if (balance < amount) {
            reason = "";
            return false;
        }
        setBalance(player, balance - amount);
        return true;
    }

    // ========== Базовые методы ==========

    public static long getPersonal(ServerPlayer player) {
        return player.getData(ModAttachments.DIGITAL_WALLET);
    }

    public static void setPersonal(ServerPlayer player, long value) {
        // Read before the write so the log gets the change actually applied after clamping. For
        // example, with a cap of 100000, a balance of 90000 and a value of 120000, the stored
        // balance is 100000 and the log records +10000.
        long before = getPersonal(player);
        long after = clamp(value);
        player.setData(ModAttachments.DIGITAL_WALLET, after);
        PersonalLog.record(player, after - before, after, reason);
        reason = "";
        EconomyStats.get(player.server).seenWallet(player);
        sync(player);
    }

    /** Задать баланс счёта (уже провалидированное значение). */
    public static void setAccount(MinecraftServer server, AccountData.Account account, long value) {
        // Счёт привата ограничен только сверху и может уйти в минус; остальные счета
        // зажимаются в пределы от 0 до TorleTraConfig.maxBalanceCents().
        account.balance = account.isLand() ? Math.min(value, TorleTraConfig.maxBalanceCents()) : clamp(value);
        AccountData.get(server).changed();
        syncMembers(server, account);
    }

    /** Пополнить счёт суммой {@code delta} — проверка переполнения до увеличивающего вызова. */
    public static boolean depositToAccount(MinecraftServer server, AccountData.Account account, long delta) {
        // Checked before adding because setAccount would silently clamp the sum. For example, with
        // a cap of 1000000 and a balance of 999500, a delta of 600 returns false and leaves the
        // balance unchanged.
        if (delta < 0 || account.balance + delta > TorleTraConfig.maxBalanceCents()) {
            return false;
        }
        setAccount(server, account, account.balance + delta);
        return true;
    }

    /** Обновить видимый HUD участникам счёта, которые сейчас в сети. */
    public static void syncMembers(MinecraftServer server, AccountData.Account account) {
        for (UUID memberUuid : account.members.keySet()) {
            ServerPlayer online = server.getPlayerList().getPlayer(memberUuid);
            // Если HUD показывает не только активный счёт, в нём могут быть и строки этого
            // счёта — обновляем их вживую. В «только активный» синхронизируем лишь тому,
            // у кого этот счёт выбран.
            if (online != null && (account.name.equalsIgnoreCase(economy(online).activeAccount())
                    || hud(online).accounts() != HudSettings.Accounts.ACTIVE)) {
                sync(online);
            }
        }
    }

    private static long clamp(long value) {
        // Limits the value to the range 0 to maxBalanceCents. For example, -50 becomes 0 and
        // anything above the cap becomes the cap.
        return Math.max(0, Math.min(value, TorleTraConfig.maxBalanceCents()));
    }

    public static PlayerEconomy economy(ServerPlayer player) {
        return player.getData(ModAttachments.ECONOMY);
    }

    public static void setEconomy(ServerPlayer player, PlayerEconomy economy) {
        player.setData(ModAttachments.ECONOMY, economy);
    }

    /** Синхронизирует видимый HUD: активный счёт крупно + мелкие строки остальных своих счетов. */
    public static void sync(ServerPlayer player) {
        HudSettings hud = player.getData(ModAttachments.HUD_SETTINGS);
        int pending = player.getData(ModAttachments.PENDING_REWARDS).size();
        String activeName = economy(player).activeAccount();
        // Reads the selection directly instead of through activeAccount, so a sync never resets
        // the player's choice. Only membership is checked.
        AccountData.Account active = activeName.isEmpty() ? null
                : AccountData.get(player.server).get(activeName);
        boolean activeIsAccount = active != null && active.isMember(player.getUUID());
        // сводные строки — только вне режима «только активный»
        List<WalletSyncPayload.Line> lines = hudLines(player, hud,
                activeIsAccount ? active.name : "");
        long balance = activeIsAccount ? active.balance : getPersonal(player);
        PacketDistributor.sendToPlayer(player, new WalletSyncPayload(
                balance,
                hud.visible(),
                hud.corner().ordinal(),
                pending,
                activeIsAccount ? active.name : "",
                lines));
        // Суточный лимит продажи: cap <= 0 — лимит выключен, тогда оба поля -1.
        long cap = TorleTraConfig.cents(TorleTraConfig.SELL_DAILY_CAP);
        PacketDistributor.sendToPlayer(player, new SellLimitPayload(
                cap <= 0 ? -1 : BankService.sellCapLeft(player),
                cap <= 0 ? -1 : cap));
    }

    /** Мелкие строки HUD: личный кошелёк и свои счета (все или только отмеченные), не больше 10. */
    private static List<WalletSyncPayload.Line> hudLines(ServerPlayer player,
            HudSettings hud, String activeName) {
        if (hud.accounts() == HudSettings.Accounts.ACTIVE) {
            // «только свой счёт» — ни одной строки, даже сводной: только активный счёт крупно.
            return List.of();
        }
        boolean listAll = hud.accounts() == HudSettings.Accounts.ALL;
        List<WalletSyncPayload.Line> out = new ArrayList<>();
        // The personal line is shown in ALL mode, when it is the current spending source (no
        // account selected) or when the player has picked it. It is flagged active only when no
        // account is selected. Type 0 marks it as personal.
        if (listAll || activeName.isEmpty() || hud.isPicked(HudSettings.PERSONAL)) {
            out.add(new WalletSyncPayload.Line("", getPersonal(player), 0, activeName.isEmpty()));
        }
        List<AccountData.Account> mine = new ArrayList<>(
                AccountData.get(player.server).accountsOf(player.getUUID()));
        // False sorts before true, so regular accounts come first and land accounts last, each
        // group ordered by name regardless of case.
        mine.sort(Comparator.comparing((AccountData.Account a) -> a.isLand())
                .thenComparing(a -> a.name.toLowerCase(Locale.ROOT)));
        for (AccountData.Account account : mine) {
            // The limit includes the personal line added above.
            if (out.size() >= WalletSyncPayload.MAX_LINES) {
                break;
            }
            // Активный счёт помечается флагом строки
            boolean active = account.name.equalsIgnoreCase(activeName);
            // вне режима «все счета» — только активный и отмеченные
            if (!listAll && !active && !hud.isPicked(account.name)) {
                continue;
            }
            // Type 1 is a regular account and type 2 is a land account.
            out.add(new WalletSyncPayload.Line(account.name, account.balance,
                    account.isLand() ? 2 : 1, active));
        }
        return out;
    }

    public static HudSettings hud(ServerPlayer player) {
        return player.getData(ModAttachments.HUD_SETTINGS);
    }

    public static void setHud(ServerPlayer player, HudSettings hud) {
        player.setData(ModAttachments.HUD_SETTINGS, hud);
        // Saving HUD settings resends the HUD at once, so the new mode takes effect immediately.
        sync(player);
    }
}
