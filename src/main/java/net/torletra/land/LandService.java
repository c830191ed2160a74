package net.torletra.land;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.fx.CoinFx;
import net.torletra.item.CoinItem;
import net.torletra.item.CoinPouchItem;
import net.torletra.social.ChallengeService;
import net.torletra.util.Money;
import net.torletra.wallet.AccountData;
import net.torletra.wallet.EconomyStats;
import net.torletra.wallet.LoanService;
import net.torletra.wallet.PlayerEconomy;
import net.torletra.wallet.WalletManager;

/**
 * Quest Bridge's land accounting.
 *
 * <p>A claim mod tells us who owns which chunks; {@link ClaimProvider}
 * adapters do that. This class makes the ownership mean something: each
 * claimed chunk costs money up front, every claimed chunk is charged rent
 * every day, and a land account that cannot pay its rent is first chased for
 * what it owes and then, if the bill is still unpaid, has pieces of itself
 * foreclosed.
 *
 * <p>The claim price grows with every chunk the land already owns.
 */
public final class LandService {

    /** The provider id of the built-in claims. */
    public static final String BUILTIN = "torletra";

    /**
     * Registration order is kept, so providers() and reconcileAll visit providers in the order
     * they were added.
     */
    private static final Map<String, ClaimProvider> PROVIDERS = new LinkedHashMap<>();

    private LandService() {
    }

    // ------------------------------------------------------------------
    // Providers
    // ------------------------------------------------------------------

    public static void register(ClaimProvider provider) {
        // Registering a second provider with the same id replaces the first.
        PROVIDERS.put(provider.id(), provider);
        TorleTra.LOGGER.info("Quest Bridge land: charging for claims made with {}", provider.displayName());
    }

    public static List<ClaimProvider> providers() {
        return List.copyOf(PROVIDERS.values());
    }

    public static void reconcileAll(MinecraftServer server) {
        for (ClaimProvider p : PROVIDERS.values()) {
            try {
                p.reconcile(server);
            } catch (Throwable t) {
                TorleTra.LOGGER.warn("Quest Bridge could not sync claims from {}: {}",
                        p.displayName(), t.toString());
            }
        }
    }

    // ------------------------------------------------------------------
    // Land accounts
    // ------------------------------------------------------------------

    /** The account key a player's land lives under. */
    public static String playerKey(UUID player) {
        return "player:" + player;
    }

    /** The account backing a land, created with the given owner if it does not exist. */
    public static AccountData.Account landAccount(MinecraftServer server, String landKey,
                                                  UUID owner, String ownerName, String displayName) {
        AccountData data = AccountData.get(server);
        AccountData.Account account = data.landByKey(landKey);
        // A land account is created the first time its key is used, with the given owner and name.
        if (account == null) {
            account = data.createLand(displayName, landKey, owner, ownerName);
        }
        return account;
    }

    /** The player's own land account. */
    public static AccountData.Account landOf(ServerPlayer player) {
        String name = player.getGameProfile().getName();
        return landAccount(player.server, playerKey(player.getUUID()),
                player.getUUID(), name, name + "'s Land");
    }

    /** Every land account a player belongs to. */
    public static List<AccountData.Account> landsOf(ServerPlayer player) {
        return AccountData.get(player.server).accountsOf(player.getUUID()).stream()
                .filter(AccountData.Account::isRealLand).toList();
    }

    @Nullable
    public static AccountData.Account landByKey(MinecraftServer server, String landKey) {
        return AccountData.get(server).landByKey(landKey);
    }

    // ------------------------------------------------------------------
    // Prices
    // ------------------------------------------------------------------

    /** What the next chunk newly added to {@code landKey} costs, before its resources. */
    public static long claimPrice(MinecraftServer server, String landKey) {
        int owned = ClaimLedger.get(server).countFor(landKey);
        double base = TorleTraConfig.cents(TorleTraConfig.CLAIM_BASE_PRICE);
        double price = base
                * (1.0 + TorleTraConfig.CLAIM_PRICE_GROWTH.get() * owned)
                * Math.pow(TorleTraConfig.CLAIM_PRICE_MULTIPLIER.get(), owned);
        // Capping at a quarter of Long.MAX_VALUE leaves room to add the resource price and to
        // multiply by chunk counts without overflowing. For example, a base of 1000 cents with
        // growth 0.1 and multiplier 1.05 and 2 owned chunks gives 1000 × 1.2 × 1.1025 = 1323
        // cents.
        return price >= Long.MAX_VALUE / 4.0 ? Long.MAX_VALUE / 4 : Math.round(price);
    }

    /**
     * What a specific chunk costs: the land price plus the chunk's resource
     * price, capped.
     */
    public static long claimPrice(MinecraftServer server, String landKey, String dim, int x, int z) {
        long land = claimPrice(server, landKey);
        long ore = LandResources.priceCents(server, dim, x, z);
        // Written as a subtraction so that land + ore is never computed when it would pass the
        // cap. A sum over the cap returns the same cap as the land price alone.
        return land > Long.MAX_VALUE / 4 - ore ? Long.MAX_VALUE / 4 : land + ore;
    }

    /**
     * Always returns true, so it can sit inside the condition in onClaimed and set the spending
     * reason only on the branch that charges the wallet.
     */
    private static boolean reasonThen(String why) {
        WalletManager.reason(why);
        return true;
    }

    /** What one claimed chunk is charged per day. */
    public static long rentPerChunk() {
        return TorleTraConfig.cents(TorleTraConfig.RENT_PER_CHUNK);
    }

    /** What {@code land} owes per day. */
    public static long dailyRent(MinecraftServer server, AccountData.Account land) {
        return rentPerChunk() * ClaimLedger.get(server).countFor(land.landKey);
    }

    /** What a foreclosed chunk takes off the bill: half the base claim price. */
    public static long foreclosureCreditPerChunk() {
        return Math.round(TorleTraConfig.cents(TorleTraConfig.CLAIM_BASE_PRICE) * 0.5);
    }

    /** Ops may claim free when configured; everyone else pays. */
    public static boolean claimsAreFree(@Nullable ServerPlayer player) {
        // A null player is never free. Otherwise the player needs the config switch and permission
        // level 2.
        return player != null && TorleTraConfig.OPS_CLAIM_FREE.get() && player.hasPermissions(2);
    }

    // ------------------------------------------------------------------
    // Claiming and releasing
    // ------------------------------------------------------------------

    /**
     * Whether the land account or {@code payer}'s wallet can cover the price
     * of claiming this chunk.
     */
    public static boolean canAfford(ServerPlayer payer, String landKey, String dim, int x, int z) {
        if (claimsAreFree(payer)) {
            return true;
        }
        long price = claimPrice(payer.server, landKey, dim, x, z);
        AccountData.Account land = landByKey(payer.server, landKey);
        // A land in debt counts as having nothing to spend.
        long fromLand = land == null ? 0 : Math.max(0, land.balance);
        // Either the land or the wallet must cover the full price on its own, matching how
        // onClaimed charges.
        return fromLand >= price || WalletManager.getBalance(payer) >= price;
    }

    /**
     * Record a freshly issued claim and take its price.
     *
     * <p>The price is taken from the land account if it can cover it, otherwise
     * from the claimer's own wallet. The claimer joins the land's members so
     * every alert about it reaches them.
     *
     * @return false, without taking anything, if the price cannot be paid
     */
    public static boolean onClaimed(MinecraftServer server, String provider, String dim,
                                    int x, int z, String landKey, @Nullable ServerPlayer payer,
                                    UUID owner, String ownerName, String landName) {
        ClaimLedger ledger = ClaimLedger.get(server);
        // A chunk already in the ledger is treated as claimed. A repeated claim event charges
        // nothing and still reports success.
        if (ledger.get(dim, x, z) != null) {
            return true;
        }

        AccountData.Account land = landAccount(server, landKey, owner, ownerName, landName);
        // The payer is made a member before the price is checked, so the payer stays a member even
        // when this returns false.
        if (payer != null && !land.isMember(payer.getUUID())) {
            land.members.put(payer.getUUID(), payer.getGameProfile().getName());
            AccountData.get(server).changed();
        }

        long price = claimPrice(server, landKey, dim, x, z);
        if (!claimsAreFree(payer)) {
            if (payer == null) {
                // With no payer, the land is charged unconditionally and may go negative.
                // claimsAreFree(null) is false, so this branch always pays.
                WalletManager.setAccount(server, land, land.balance - price);
            } else if (land.balance >= price) {
                WalletManager.setAccount(server, land, land.balance - price);
            } else if (!reasonThen("land claim") || !WalletManager.trySpend(payer, price)) {
                payer.displayClientMessage(Component.translatable("torletra.land.cant_afford_claim",
                        Money.format(price),
                        Money.format(Math.max(0, land.balance)),
                        Money.format(WalletManager.getBalance(payer))).withStyle(ChatFormatting.RED), false);
                return false;
            }
        }

        // Only money actually taken is recorded as destroyed. Free claims leave the statistics
        // untouched.
        if (!claimsAreFree(payer)) {
            EconomyStats.get(server).destroyed("land claims", price);
        }

        // The entry is added after pricing, so the price was computed from the chunk count before
        // this chunk. The rent shown below already includes it.
        ledger.put(new ClaimLedger.Entry(dim, x, z, provider, landKey));
        if (payer != null) {
            ChallengeService.add(payer, ChallengeService.Type.CLAIMS, 1);
        }

        if (payer != null) {
            payer.displayClientMessage(Component.translatable("torletra.land.claimed",
                    x, z, claimsAreFree(payer) ? Money.format(0) : Money.format(price),
                    Money.format(dailyRent(server, land))).withStyle(ChatFormatting.GREEN), false);
            payer.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.0f);
        }
        return true;
    }

    /** Forget a released chunk. No refund. */
    public static void onReleased(MinecraftServer server, String dim, int x, int z,
                                  @Nullable ServerPlayer actor) {
        ClaimLedger.Entry e = ClaimLedger.get(server).remove(dim, x, z);
        if (e == null) {
            return;
        }
        AccountData.Account land = landByKey(server, e.landKey());
        if (land == null) {
            return;
        }
        // Releasing lowers future rent but refunds nothing. The balance is unchanged, and this
        // call only brings the grace state in line with it.
        settleDebtState(land);
        WalletManager.syncMembers(server, land);
        if (actor != null) {
            actor.displayClientMessage(Component.translatable("torletra.land.released",
                    x, z, land.name).withStyle(ChatFormatting.YELLOW), false);
        }
    }

    // ------------------------------------------------------------------
    // Rent
    // ------------------------------------------------------------------

    /**
     * Charge rent for every day that has passed, up to the configured
     * catch-up limit, then update debt state and reminders.
     */
    public static void tickRent(MinecraftServer server) {
        long today = PlayerEconomy.today();
        AccountData data = AccountData.get(server);

        for (AccountData.Account land : data.landAccounts()) {
            // A rentDay of 0 or less marks a land whose rent has never been charged.
            if (land.rentDay <= 0L) {
                // First sighting: start the clock, do not back-charge a
                // land for days that passed before rent existed.
                land.rentDay = today;
            }

            if (land.rentDay < today) {
                // The charge is capped by the catch-up limit, and rentDay jumps to today, so days
                // beyond the limit are never charged. For example, 10 missed days with a limit of
                // 3 charges 3 days.
                long days = Math.min(today - land.rentDay,
                        TorleTraConfig.RENT_MAX_CATCH_UP_DAYS.get());
                // All missed days are charged at the current chunk count, not the count each day
                // had.
                long rent = dailyRent(server, land) * days;
                land.rentDay = today;

                if (rent > 0) {
                    WalletManager.setAccount(server, land, land.balance - rent);
                    EconomyStats.get(server).destroyed("rent", rent);
                    // The message is picked from the balance after the charge. The amount shown is
                    // the absolute balance, whether it is a credit or a debt.
                    notifyMembers(server, land, Component.translatable(
                            land.balance < 0 ? "torletra.land.rent_debt" : "torletra.land.rent_paid",
                            Money.format(rent), land.name, Money.format(Math.abs(land.balance)),
                            graceDaysLeft(land)));
                }
                data.changed();
            }

            // This runs for every land on every call, even when no rent was due, so grace periods
            // and reminders track balance changes made elsewhere.
            settleDebtState(land);
            remindIfLow(server, land);
        }
    }

    /** Whole days of rent {@code land} can cover from its current balance, or -1 if it pays no rent. */
    public static long daysCovered(MinecraftServer server, AccountData.Account land) {
        long rent = dailyRent(server, land);
        if (rent <= 0) {
            return -1;
        }
        // A negative balance covers 0 days. For example, a balance of 2500 with rent of 1000
        // covers 2 days.
        return Math.max(0, land.balance) / rent;
    }

    /** Whether {@code land} covers fewer days of rent than the configured reminder threshold. */
    private static boolean isLow(MinecraftServer server, AccountData.Account land) {
        int warn = TorleTraConfig.RENT_REMINDER_DAYS.get();
        long days = daysCovered(server, land);
        // Lands already in debt are never "low", and neither are lands paying no rent (-1). A
        // threshold of 0 or less turns reminders off.
        return warn > 0 && land.balance >= 0 && days >= 0 && days < warn;
    }

    /** Warn the members when a land is running low, at most once a day. */
    private static void remindIfLow(MinecraftServer server, AccountData.Account land) {
        long today = PlayerEconomy.today();
        // reminderDay keeps tick reminders to one per day per land. Login reminders ignore it.
        if (land.reminderDay == today || !isLow(server, land)) {
            return;
        }
        land.reminderDay = today;
        AccountData.get(server).changed();
        notifyMembers(server, land, Component.translatable("torletra.land.reminder",
                land.name, daysCovered(server, land), Money.format(dailyRent(server, land))));
    }

    /** Tell {@code player}, when they log in, about any of their lands that are running low. */
    public static void remindOnLogin(ServerPlayer player) {
        for (AccountData.Account land : landsOf(player)) {
            if (isLow(player.server, land)) {
                player.sendSystemMessage(Component.translatable("torletra.land.reminder",
                        land.name, daysCovered(player.server, land),
                        Money.format(dailyRent(player.server, land))).withStyle(ChatFormatting.GOLD));
            }
        }
    }

    // ------------------------------------------------------------------
    // Debt and foreclosure
    // ------------------------------------------------------------------

    /**
     * Start or clear a land's grace period. Loans never start one here.
     */
    public static void settleDebtState(AccountData.Account land) {
        long today = PlayerEconomy.today();
        // debtSince 0 means "not in debt", so the first negative day starts the grace period.
        // Loans are left to their own handling.
        if (land.balance < 0 && land.debtSince == 0 && !land.isLoan()) {
            land.debtSince = today;
        } else if (land.balance >= 0 && land.debtSince != 0) {
            // Clearing the debt also resets all collector state, so a later debt starts
            // collections from scratch.
            land.debtSince = 0;
            land.collectorDefeats = 0;
            land.nextCollectorAt = 0;
            land.collectorRearmDebt = 0;
            land.collectorFirstDebt = 0;
        }
    }

    /** Days of grace a land has left; 0 means it is overdue. */
    public static long graceDaysLeft(AccountData.Account land) {
        if (land.debtSince == 0) {
            return TorleTraConfig.RENT_GRACE_DAYS.get();
        }
        // For example, 3 grace days with debt since day 10 leaves 1 day on day 12 and 0 from day
        // 13. The result never goes below 0.
        return Math.max(0, TorleTraConfig.RENT_GRACE_DAYS.get()
                - (PlayerEconomy.today() - land.debtSince));
    }

    /** Whether {@code land} is in debt with no grace days left. */
    public static boolean isOverdue(AccountData.Account land) {
        return land.balance < 0 && land.debtSince != 0 && graceDaysLeft(land) == 0;
    }

    /**
     * Summon a collector for, or foreclose, every overdue land. A land whose
     * debt has not grown back to its collector re-arm level is skipped.
     */
    public static void tickCollections(MinecraftServer server) {
        for (AccountData.Account land : AccountData.get(server).debtAccounts()) {
            if (!isOverdue(land)) {
                continue;
            }
            // After a collector encounter, the land is left alone until its debt grows back to the
            // re-arm level.
            if (land.collectorRearmDebt > 0L && land.debt() < land.collectorRearmDebt) {
                continue;
            }
            // With collectors disabled, an overdue land is foreclosed straight away.
            if (!TorleTraConfig.COLLECTOR_ENABLED.get()) {
                foreclose(server, land, null);
                continue;
            }
            if (DebtService.hasCollector(land)) {
                continue;
            }
            ServerPlayer debtor = responsibleOnline(server, land);
            // With nobody responsible online, nothing happens this time. The land stays overdue
            // and is tried again on the next call.
            if (debtor != null) {
                DebtService.summon(debtor, land);
            }
        }
    }

    /** The owner or a member who is online, to stand as the debtor. May be null. */
    @Nullable
    public static ServerPlayer responsibleOnline(MinecraftServer server, AccountData.Account land) {
        // The owner is preferred. Otherwise the first online member in map order stands as the
        // debtor.
        ServerPlayer owner = server.getPlayerList().getPlayer(land.owner);
        if (owner != null) {
            return owner;
        }
        for (UUID id : land.members.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * Settle what {@code land} owes using {@code player}'s account and then
     * coins from their inventory.
     *
     * @return whether the debt is now clear
     */
    public static boolean payDebt(ServerPlayer player, AccountData.Account land) {
        long debt = land.debt();
        if (debt <= 0L) {
            return true;
        }
        // Account first, then coins for whatever is left.
        long fromAccount = Math.min(debt, WalletManager.getBalance(player));
        if (fromAccount > 0L) {
            WalletManager.trySpend(player, fromAccount);
            debt -= fromAccount;
        }
        long fromCoins = debt > 0L ? takeCoins(player, debt) : 0L;
        long paid = fromAccount + fromCoins;

        // Everything taken is credited to the land, including any coin overshoot, so the land can
        // end slightly positive.
        WalletManager.setAccount(player.server, land, land.balance + paid);
        settleDebtState(land);
        if (paid > 0L) {
            player.displayClientMessage(Component.translatable("torletra.land.debt_paid",
                    Money.format(paid), land.name,
                    land.balance < 0L ? Money.format(-land.balance) : Money.format(0L))
                    .withStyle(ChatFormatting.GREEN), false);
            player.playNotifySound(SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.8f, 1.6f);
            CoinFx.chime(player);
        }
        // True only when the balance is no longer negative. A partial payment returns false.
        return land.balance >= 0L;
    }

    /**
     * Take up to {@code cents} in coins, smallest first, and then from coin
     * pouches out of {@code player}'s inventory, and return what it was worth.
     * The last coin taken may overshoot the amount.
     */
    static long takeCoins(ServerPlayer player, long cents) {
        Inventory inv = player.getInventory();
        // Smallest coins first, so the overshoot stays small.
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).getItem() instanceof CoinItem) {
                slots.add(i);
            }
        }
        // Slots are sorted by coin value, ascending. Slots whose stacks are emptied stay in the
        // list and are skipped by the isEmpty check.
        slots.sort(Comparator.comparingLong(
                (Integer s) -> ((CoinItem) inv.getItem(s).getItem()).cents()));

        long taken = 0L;
        for (int slot : slots) {
            ItemStack s = inv.getItem(slot);
            long each = ((CoinItem) s.getItem()).cents();
            // Coins are taken one at a time, so only the last coin can overshoot. For example,
            // needing 150 with only 100-cent coins takes 2 coins, worth 200.
            while (!s.isEmpty() && taken < cents) {
                s.shrink(1);
                taken += each;
            }
            if (taken >= cents) {
                break;
            }
        }
        if (taken < cents) {
            // Pouches are drained only for what loose coins did not cover.
            taken += CoinPouchItem.drain(player, cents - taken);
        }
        // Pushes the shrunken stacks to the client's open menu.
        player.containerMenu.broadcastChanges();
        return taken;
    }

    /**
     * Release claims from an overdue land, in ledger order, until its balance
     * is no longer negative or nothing is left. Each released chunk credits
     * {@link #foreclosureCreditPerChunk()}; any debt that remains is written
     * off. Loans are defaulted instead.
     */
    public static void foreclose(MinecraftServer server, AccountData.Account land,
                                 @Nullable ServerPlayer debtor) {
        if (land.isLoan()) {
            LoanService.default_(server, land, debtor);
            return;
        }
        ClaimLedger ledger = ClaimLedger.get(server);
        List<ClaimLedger.Entry> chunks = ledger.chunksOf(land.landKey);
        // The floor of 1 means each release moves the balance even if the configured credit rounds
        // to 0.
        long perChunk = Math.max(1L, foreclosureCreditPerChunk());
        int released = 0;

        // Chunks are released in ledger order. The loop stops as soon as the balance is no longer
        // negative, so a land keeps any chunks not needed to cover the debt.
        for (ClaimLedger.Entry e : chunks) {
            if (land.balance >= 0) {
                break;
            }
            ClaimProvider p = PROVIDERS.get(e.provider());
            boolean ok = false;
            try {
                ok = p != null && p.release(server, e.dim(), e.x(), e.z());
            } catch (Throwable t) {
                TorleTra.LOGGER.warn("Could not foreclose chunk {} {},{} via {}: {}",
                        e.dim(), e.x(), e.z(), e.provider(), t.toString());
            }
            if (!ok) {
                // The chunk leaves the ledger anyway, so it no longer costs rent.
                TorleTra.LOGGER.warn("Foreclosure: {} could not release {} {},{}; dropping it from rent",
                        e.provider(), e.dim(), e.x(), e.z());
            }
            // The entry is removed whether or not the provider released the chunk, and the credit
            // is still given.
            ledger.remove(e.dim(), e.x(), e.z());
            land.balance += perChunk;
            released++;
        }

        // Any debt left after all chunks are gone is forgiven. For example, -500 with 2 chunks at
        // 200 credit ends at -100, so 100 is written off and the balance becomes 0.
        long writtenOff = Math.max(0, -land.balance);
        WalletManager.setAccount(server, land, Math.max(0, land.balance));
        settleDebtState(land);
        AccountData.get(server).changed();
        notifyMembers(server, land, Component.translatable("torletra.land.foreclosed",
                land.name, released, Money.format(writtenOff)));
        TorleTra.LOGGER.info("Foreclosed {} chunk(s) of {} ({} written off)",
                released, land.name, Money.format(writtenOff));
    }

    public static void notifyMembers(MinecraftServer server, AccountData.Account land, Component msg) {
        for (UUID id : land.members.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) {
                // Each member gets a copy, so styling one does not change the shared message. The
                // colour reflects the land's balance at send time.
                p.sendSystemMessage(msg.copy().withStyle(
                        land.balance < 0 ? ChatFormatting.RED : ChatFormatting.GOLD));
            }
        }
    }

    /** One-line status for a land. */
    public static Component summary(MinecraftServer server, AccountData.Account land) {
        long rent = dailyRent(server, land);
        int chunks = ClaimLedger.get(server).countFor(land.landKey);
        // While a re-arm level is set, the summary shows that level instead of grace days.
        if (land.balance < 0 && land.collectorRearmDebt > 0L) {
            // Show the debt at which the collector returns.
            return Component.translatable("torletra.land.summary_debt_level", land.name,
                    Money.format(-land.balance), chunks, Money.format(rent),
                    Money.format(land.collectorRearmDebt)).withStyle(ChatFormatting.RED);
        }
        if (land.balance < 0) {
            return Component.translatable("torletra.land.summary_debt", land.name,
                    Money.format(-land.balance), chunks, Money.format(rent),
                    graceDaysLeft(land)).withStyle(ChatFormatting.RED);
        }
        // The balance is non-negative here. A land with no rent gets -1 and the no-rent message.
        long days = rent > 0 ? land.balance / rent : -1;
        return Component.translatable(days >= 0 ? "torletra.land.summary" : "torletra.land.summary_norent",
                land.name, Money.format(land.balance), chunks, Money.format(rent), days).withStyle(ChatFormatting.GOLD);
    }
}
