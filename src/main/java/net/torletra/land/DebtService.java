package net.torletra.land;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.entity.DebtCollector;
import net.torletra.entity.DebtOmen;
import net.torletra.util.Money;
import net.torletra.wallet.AccountData;

/** Summons debt collectors, pays their bounties and handles seizures and foreclosures. */
public final class DebtService {
    private DebtService() {}

    /** active collector per land, keyed by land key — lives on the server only */
    private static final Map<String, UUID> ACTIVE = new HashMap<>();

    public static boolean hasCollector(AccountData.Account land) {
        return ACTIVE.containsKey(AccountData.key(land.name));
    }

    public static boolean isTracked(DebtCollector c) {
        return c.getUUID().equals(ACTIVE.get(AccountData.key(c.landName())));
    }

    public static void forget(DebtCollector c) {
        // The two-argument remove drops the entry only while it still maps to this collector's
        // UUID, so a stale collector cannot untrack a newer one summoned for the same land.
        ACTIVE.remove(AccountData.key(c.landName()), c.getUUID());
    }

    /**
     * Resetting the cache makes the next bossBaseline call scan the registry again.
     */
    public static void clear() { ACTIVE.clear(); baseline = null; }

    private static double[] baseline;

    /** The strongest boss in the pack — base health and base damage. Computed once and cached. */
    public static double[] bossBaseline() {
        if (baseline != null) return baseline;
        // These floors mean bosses weaker than 500 health or 30 damage never lower the baseline.
        double health = 500, damage = 30;
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (!type.builtInRegistryHolder().is(Tags.EntityTypes.BOSSES)) continue;
            try {
                if (!DefaultAttributes.hasSupplier(type)) continue;
                AttributeSupplier s = DefaultAttributes.getSupplier(type);
                if (s.hasAttribute(Attributes.MAX_HEALTH))
                    health = Math.max(health, s.getBaseValue(Attributes.MAX_HEALTH));
                if (s.hasAttribute(Attributes.ATTACK_DAMAGE))
                    damage = Math.max(damage, s.getBaseValue(Attributes.ATTACK_DAMAGE));
            } catch (Throwable ignored) { }
        }
        baseline = new double[] {health, damage};
        TorleTra.LOGGER.info("Quest Bridge: strongest boss in this pack has {} health / {} damage",
            health, damage);
        return baseline;
    }

    /** Spawns a debt collector near the debtor for the given land. */
    public static void summon(ServerPlayer debtor, AccountData.Account land) {
        ServerLevel level = debtor.serverLevel();
        var c = net.torletra.registry.ModEntities.DEBT_COLLECTOR.get().create(level);
        if (c == null) return;

        double[] boss = bossBaseline();
        double mult = TorleTraConfig.COLLECTOR_BOSS_MULTIPLIER.get();

        // First visit: remember what they owed. Later visits are measured from this number
        // rather than the current debt.
        if (land.collectorFirstDebt <= 0) land.collectorFirstDebt = Math.max(1, land.debt());
        boolean finalNotice = isFinalNotice(land);
        int tier = land.collectorDefeats + 1;
        double growth = 1.0 + TorleTraConfig.COLLECTOR_GROWTH.get() * land.collectorDefeats;
        // Growth scales health only; damage stays flat. For example, a boss with 500 health, a
        // multiplier of 2 and growth of 0.25 after two defeats gives 1000 × 1.5 = 1500.
        double health = Math.max(TorleTraConfig.COLLECTOR_MIN_HEALTH.get(), boss[0] * mult) * growth;
        double damage = Math.max(TorleTraConfig.COLLECTOR_MIN_DAMAGE.get(), boss[1] * mult);

        Vec3 spot = spawnSpot(level, debtor);
        c.moveTo(spot.x, spot.y, spot.z, debtor.getYRot() + 180f, 0f);
        c.configure(debtor, land.name, health, damage, TorleTraConfig.COLLECTOR_WARNING_SECONDS.get());
        // the final notice carries no bounty purse
        c.setTier(tier, finalNotice);
        // The purse is truncated toward zero. For example, a debt of 10000 with a share of 0.1
        // gives 1000.
        c.setPurse(finalNotice ? 0 : (long) (land.debt() * TorleTraConfig.COLLECTOR_PURSE_SHARE.get()));
        level.addFreshEntity(c);
        // This overwrites any earlier entry for the land, so only the newest collector is tracked.
        ACTIVE.put(AccountData.key(land.name), c.getUUID());
        AccountData.get(debtor.server).changed();

        // A final notice skips the arrival messages and the sound.
        if (finalNotice) {
            c.beginFinalNotice(debtor);
            return;
        }

        debtor.sendSystemMessage(Component.translatable("torletra.collector.arrives",
            Money.format(land.debt()), land.name, TorleTraConfig.COLLECTOR_WARNING_SECONDS.get())
            .withStyle(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.BOLD));
        if (land.collectorDefeats > 0)
            debtor.sendSystemMessage(Component.translatable("torletra.collector.tier",
                tier, land.collectorDefeats).withStyle(net.minecraft.ChatFormatting.RED));
        level.playSound(null, c.blockPosition(), net.minecraft.sounds.SoundEvents.WITHER_SPAWN,
            net.minecraft.sounds.SoundSource.HOSTILE, 0.6f, 0.6f);
    }

    /** True once the collector has been defeated often enough for the final notice. */
    public static boolean isFinalNotice(AccountData.Account land) {
        // With a threshold of 0, every summon is a final notice.
        return land.collectorDefeats >= TorleTraConfig.COLLECTOR_FINAL_AFTER.get();
    }

    /** Debt the collector books for visit number {@code defeats + 1}, measured against the amount
     *  the land owed at the first visit. */
    static long debtForVisit(AccountData.Account land, int defeats) {
        List<? extends Number> levels = TorleTraConfig.COLLECTOR_DEBT_LEVELS.get();
        // With an empty level list the multiplier grows by half per defeat (two defeats give 2.0).
        // Otherwise the index is clamped, so visits past the end of the list reuse the last level.
        double m = levels.isEmpty() ? 1.0 + defeats * 0.5
            : TorleTraConfig.listDouble(levels, Math.min(defeats, levels.size() - 1), 1.0);
        long first = land.collectorFirstDebt > 0 ? land.collectorFirstDebt : Math.max(1, land.debt());
        // The multiplier is floored at 1, so a booked visit never asks less than the first debt.
        // For example, a first debt of 1001 with a level of 1.5 gives 1501.5, rounded up to 1502.
        return (long) Math.ceil(first * Math.max(1, m));
    }

    /** A spot about six blocks behind the debtor with room to stand on solid ground.
     *  Falls back to the surface under open sky, or to the debtor's own position. */
    private static Vec3 spawnSpot(ServerLevel level, ServerPlayer debtor) {
        Vec3 back = debtor.getLookAngle().multiply(-1, 0, -1).normalize().scale(6);
        BlockPos target = BlockPos.containing(debtor.position().add(back));
        // search a few blocks above and below for three free blocks over a solid floor
        for (int dy = 3; dy >= -3; dy--) {
            BlockPos p = target.atY(debtor.blockPosition().getY() + dy);
            if (level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir()
                    && level.getBlockState(p.above(2)).isAir()
                    && !level.getBlockState(p.below()).isAir())
                return Vec3.atBottomCenterOf(p);
        }
        // under open sky, fall back to the topmost block at that spot so it never spawns midair
        if (level.canSeeSky(debtor.blockPosition())) {
            BlockPos top = level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target);
            return Vec3.atBottomCenterOf(top);
        }
        return debtor.position();
    }

    /** The collector was beaten: count the defeat and set the debt that brings him back. */
    public static void collectorDefeated(MinecraftServer server, DebtCollector c) {
        // The collector is untracked before the land lookup, so the entry is cleared even if the
        // land no longer exists.
        forget(c);
        AccountData.Account land = AccountData.get(server).get(c.landName());
        if (land == null) return;
        land.collectorDefeats++;
        // the next visit triggers at the live debt or the figure booked for that visit, whichever is higher
        land.collectorRearmDebt = Math.max(land.debt(), debtForVisit(land, land.collectorDefeats));
        AccountData.get(server).changed();
        LandService.notifyMembers(server, land,
            Component.translatable("torletra.collector.defeated", land.name,
                Money.format(land.collectorRearmDebt)));

        // show the debtor how close the final notice is
        ServerPlayer debtor = c.debtor() == null ? null : server.getPlayerList().getPlayer(c.debtor());
        if (debtor != null) DebtOmen.show(debtor, land.collectorDefeats,
            TorleTraConfig.COLLECTOR_FINAL_AFTER.get());
    }

    /** The final notice: takes the player's wallet, coins, bank notes and sole-owned accounts. */
    public static long seizeEverything(ServerPlayer player, AccountData.Account land) {
        MinecraftServer server = player.server;
        long taken = 0;

        // the personal wallet
        long wallet = net.torletra.wallet.WalletManager.getPersonal(player);
        if (wallet > 0) {
            net.torletra.wallet.WalletManager.reason("debt collected");
            net.torletra.wallet.WalletManager.setPersonal(player, 0);
            taken += wallet;
        }
        // every coin the player carries
        taken += LandService.takeCoins(player, Long.MAX_VALUE / 4);
        // bank notes in the inventory
        var inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof net.torletra.item.BankNoteItem) {
                // A note's value is counted once per item in the stack.
                taken += net.torletra.item.BankNoteItem.valueOf(s) * s.getCount();
                inv.setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
            }
        }
        // sole-owned accounts other than this land, loans and real lands are emptied too
        for (var a : AccountData.get(server).all()) {
            // Skipped accounts are this land, loans, real lands, empty balances, accounts not
            // owned by the player and accounts with more than one member.
            if (a == land || a.isLoan() || a.isRealLand() || a.balance <= 0
                    || !player.getUUID().equals(a.owner) || a.members.size() > 1) continue;
            taken += a.balance;
            net.torletra.wallet.WalletManager.setAccount(server, a, 0);
        }
        // This pushes the cleared slots to the client.
        player.containerMenu.broadcastChanges();

        // only what covers the debt is credited to the land
        if (taken > 0 && land != null) {
            // Credit is capped at the debt. For example, if 5000 is seized against a debt of 3000,
            // 3000 is credited and 2000 is recorded as destroyed.
            long toDebt = Math.min(taken, land.debt());
            net.torletra.wallet.WalletManager.setAccount(server, land, land.balance + toDebt);
            // the part that overshot the debt is destroyed, not handed to anyone
            net.torletra.wallet.EconomyStats.get(server).destroyed("Final Notice seizures", taken - toDebt);
        }
        AccountData.get(server).changed();
        return taken;
    }

    /** Pays the collector's purse to the player who killed it. */
    public static void payBounty(DebtCollector c, ServerPlayer killer) {
        long purse = c.purse();
        // Final-notice collectors carry a purse of 0, so no bounty is paid or created for them.
        if (purse <= 0) return;
        // the bounty enters the economy as newly created money
        net.torletra.wallet.EconomyStats.get(killer.server).created("Debt Collector bounties", purse);
        net.torletra.wallet.EarningWatch.record(killer, purse);
        // bank what fits in the wallet; the rest drops as coins at the collector
        long room = Math.max(0, TorleTraConfig.maxBalanceCents() - net.torletra.wallet.WalletManager.getPersonal(killer));
        long banked = Math.min(purse, room);
        net.torletra.wallet.WalletManager.reason("debt bounty");
        if (banked > 0)
            net.torletra.wallet.WalletManager.setPersonal(killer,
                net.torletra.wallet.WalletManager.getPersonal(killer) + banked);
        long spill = purse - banked;
        if (spill > 0) {
            for (net.minecraft.world.item.ItemStack coins : net.torletra.util.CoinMath.toCoins(spill)) {
                net.minecraft.world.entity.item.ItemEntity e = new net.minecraft.world.entity.item.ItemEntity(
                    c.level(), c.getX(), c.getY() + 1, c.getZ(), coins);
                e.setDefaultPickUpDelay();
            c.level().addFreshEntity(e);
            }
        }
        killer.sendSystemMessage(Component.translatable("torletra.collector.bounty",
            Money.format(purse)).withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
        net.torletra.fx.CoinFx.chime(killer);
        // a particle burst of the highest coin tier
        if (c.level() instanceof net.minecraft.server.level.ServerLevel sl)
            sl.sendParticles(new net.minecraft.core.particles.ItemParticleOption(net.minecraft.core.particles.ParticleTypes.ITEM,
                    new net.minecraft.world.item.ItemStack(net.torletra.registry.ModItems.COINS.get(5).get())),
                c.getX(), c.getY() + 1.5, c.getZ(), 60, 0.6, 0.8, 0.6, 0.25);
    }

    /** The debtor lost the fight: foreclose on the land and send the collector away. */
    public static void debtorDefeated(MinecraftServer server, DebtCollector c, ServerPlayer debtor) {
        AccountData.Account land = AccountData.get(server).get(c.landName());
        // The collector leaves even when the land is gone.
        if (land != null) LandService.foreclose(server, land, debtor);
        c.leave("torletra.collector.leave_foreclosed");
    }
}
