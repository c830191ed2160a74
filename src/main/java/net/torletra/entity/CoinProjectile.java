package net.torletra.entity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.torletra.config.TorleTraConfig;
import net.torletra.item.CoinItem;
import net.torletra.land.LandService;
import net.torletra.registry.ModItems;
import net.torletra.util.Money;
import net.torletra.wallet.AccountData;
import net.torletra.wallet.WalletManager;

import org.joml.Vector3f;

/**
 * Coin thrown by a {@link DebtCollector}. Uses vanilla throwable physics with a
 * per-shot gravity, and {@link #canHitEntity} only lets it hit the collector's
 * debtor, so everything else is passed through.
 */
public class CoinProjectile extends ThrowableItemProjectile {

    /**
     * Damage per direct hit. A heavy block hit deals half of it to the debtor.
     */
    private float damage;
    private boolean heavy;
    /** Per-shot gravity; 0.03 unless launched with another value. */
    private double gravity = 0.03;
    /** Wave shot: shorter life, particle trail, and a shove instead of an i-frame reset. */
    private boolean wave;

    public CoinProjectile(EntityType<? extends CoinProjectile> type, Level level) {
        super(type, level);
    }

    public static CoinProjectile launch(EntityType<CoinProjectile> type, DebtCollector owner,
                                        Vec3 from, Vec3 velocity, Item coin, float damage,
                                        boolean heavy, double gravity) {
        CoinProjectile p = new CoinProjectile(type, owner.level());
        p.setOwner(owner);
        p.setPos(from);
        p.setItem(new ItemStack(coin));
        p.setDeltaMovement(velocity);
        p.damage = damage;
        p.heavy = heavy;
        p.gravity = gravity;
        // All fields are set before the entity joins the level, so its first tick already uses
        // them.
        owner.level().addFreshEntity(p);
        return p;
    }

    /** Mark this shot as a wave. Fluent for the collector's fire path. */
    public CoinProjectile asWave() {
        this.wave = true;
        return this;
    }

    @Override
    protected Item getDefaultItem() {
        return ModItems.COINS.get(2).get(); // used when no item stack is set
    }

    @Override
    protected double getDefaultGravity() {
        // Vanilla throwable physics reads this every tick, so the per-shot value takes effect
        // without further handling.
        return gravity;
    }

    @Override
    public void tick() {
        super.tick();
        // Server side only, removal reaching the client. Waves last 45 ticks and other shots 160.
        // A coin whose owner can't be resolved is dropped at once.
        if (!this.level().isClientSide() && (this.tickCount > (wave ? 45 : 160) || this.getOwner() == null)) this.discard();
        // Wave trail: dust plus an occasional coin-item particle, sent from the server.
        if (wave && this.level() instanceof ServerLevel server && this.tickCount % 2 == 0) {
            server.sendParticles(WAVE_DUST, this.getX(), this.getY(), this.getZ(),
                    2, 0.35, 0.35, 0.35, 0.0);
            if (this.random.nextInt(4) == 0) {
                server.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, this.getItem()),
                        this.getX(), this.getY() + 0.3, this.getZ(),
                        1, 0.2, 0.1, 0.2, 0.15);
            }
        }
    }

    private boolean isDebtor(Entity e) {
        // Compares UUIDs. With no debtor set, nothing matches.
        return this.getOwner() instanceof DebtCollector c && c.debtor() != null && c.debtor().equals(e.getUUID());
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Non-debtors fail here, so the coin flies through them instead of stopping.
        return super.canHitEntity(target) && isDebtor(target);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        // Checked again here because the collector's debtor may have changed since the collision
        // test.
        if (this.level().isClientSide() || !(result.getEntity() instanceof LivingEntity victim) || !isDebtor(victim)) return;
        Entity owner = this.getOwner();
        if (owner instanceof DebtCollector fc && fc.isFinalNotice() && victim instanceof ServerPlayer fsp) {
            // Past the final notice a hit on the debtor is a collection, with no damage dealt.
            fc.collect(fsp);
            return;
        }
        // Wave hits keep the victim's invulnerability frames; other shots reset them.
        if (!wave) victim.invulnerableTime = 0;
        // hurt returns false when the damage is blocked or ignored. Garnishing below depends on
        // that result.
        boolean hurt = victim.hurt(this.damageSources().thrown(this, owner), damage);
        if (wave) {
            // Horizontal travel direction. A purely vertical coin normalizes to zero, leaving only
            // the upward 0.45.
            Vec3 v = this.getDeltaMovement().multiply(1, 0, 1).normalize();
            victim.push(v.x * 1.1, 0.45, v.z * 1.1);
            // Marks the velocity change to be sent to the client, so a player actually moves.
            victim.hurtMarked = true;
        } else if (heavy) knock(victim, 1.3, 0.5);
        // A coin hit that did damage also garnishes the player's wallet.
        if (hurt && victim instanceof ServerPlayer sp && owner instanceof DebtCollector c) garnish(sp, c);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // Effects are sent from the server only. sendParticles broadcasts to nearby clients.
        if (!(this.level() instanceof ServerLevel server)) return;
        server.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, getItem()),
                getX(), getY(), getZ(), heavy ? 24 : 6, 0.15, 0.15, 0.15, 0.12);
        level().playSound(null, blockPosition(), SoundEvents.AMETHYST_CLUSTER_HIT, SoundSource.HOSTILE,
                heavy ? 1.2f : 0.6f, heavy ? 0.7f : 1.7f);
        if (heavy) {
            server.sendParticles(ParticleTypes.EXPLOSION, getX(), getY(), getZ(), 3, 0.6, 0.3, 0.6, 0.0);
            level().playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 0.8f, 1.1f);
            // Heavy coins hitting a block also catch the debtor in the blast.
            if (result.getType() == HitResult.Type.BLOCK
                    && getOwner() instanceof DebtCollector c && c.debtor() != null) {
                // Null when the debtor is offline. The same-level check then guards the distance
                // test.
                ServerPlayer p = server.getServer().getPlayerList().getPlayer(c.debtor());
                // Within 3.5 blocks: collect at final notice, otherwise half damage and knockback.
                if (p != null && p.level() == level() && p.distanceToSqr(this) < 12.25
                        && c.isFinalNotice()) {
                    c.collect(p);
                } else if (p != null && p.level() == level() && p.distanceToSqr(this) < 12.25) {
                    // Damage is attributed to the collector, not the coin's position source.
                    p.hurt(this.damageSources().thrown(this, c), damage * 0.5f);
                    knock(p, 1.0, 0.6);
                }
            }
        }
        // Any hit, block or entity, ends the coin after the effects are played at its position.
        this.discard();
    }

    /**
     * Colour as RGB floats in 0..1, particle scale 2.0.
     */
    private static final DustParticleOptions WAVE_DUST =
            new DustParticleOptions(new Vector3f(1.0f, 0.78f, 0.15f), 2.0f);

    private void knock(LivingEntity victim, double out, double up) {
        // Flattened to the horizontal so knockback never drives the victim down.
        Vec3 away = victim.position().subtract(this.position()).multiply(1, 0, 1);
        // With the victim within 0.01 block of the coin, the offset is near zero, so the coin's
        // heading is used instead.
        if (away.lengthSqr() < 1.0E-4) away = this.getDeltaMovement().multiply(1, 0, 1);
        away = away.normalize();
        victim.push(away.x * out, up, away.z * out);
        victim.hurtMarked = true;
        // 60 ticks is 3 seconds. Amplifier 1 is Slowness II.
        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1), this.getOwner());
    }

    /**
     * Moves up to the struck coin's value from the player's wallet into the
     * collector's land account, only while that account is negative and never
     * past zero. Does nothing when garnishing is disabled or the item isn't a coin.
     */
    private void garnish(ServerPlayer player, DebtCollector c) {
        if (!TorleTraConfig.COLLECTOR_GARNISH.get()
                || !(this.getItem().getItem() instanceof CoinItem coin)) return;
        net.minecraft.server.MinecraftServer server = player.server;
        AccountData.Account land = AccountData.get(server).get(c.landName());
        if (land == null || land.balance >= 0) return; // solvent land: the coin just hurts
        // Smallest of coin value, wallet and debt. Example: coin 500, wallet 300, balance -1000
        // takes 300. With balance -200 it takes 200, bringing the land to exactly zero.
        long take = Math.min(Math.min(coin.cents(), WalletManager.getPersonal(player)),
                -land.balance);
        // Zero when the wallet is empty or the coin is worth nothing.
        if (take <= 0) return;
        WalletManager.reason("land debt");
        WalletManager.setPersonal(
                player, WalletManager.getPersonal(player) - take);
        WalletManager.setAccount(server, land, land.balance + take);
        // Called after the balance rises, since the land may now be out of debt.
        LandService.settleDebtState(land);
        player.displayClientMessage(Component.translatable("torletra.collector.garnished",
                Money.format(take), land.name).withStyle(ChatFormatting.GOLD), true);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Keys must match readAdditionalSaveData.
        tag.putFloat("Damage", damage);
        tag.putBoolean("Heavy", heavy);
        tag.putDouble("Gravity", gravity);
        tag.putBoolean("Wave", wave);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        damage = tag.getFloat("Damage");
        heavy = tag.getBoolean("Heavy");
        // A missing Gravity falls back to 0.03. Missing other keys read as 0 or false.
        gravity = tag.contains("Gravity") ? tag.getDouble("Gravity") : 0.03;
        wave = tag.getBoolean("Wave");
    }
}
