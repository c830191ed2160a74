package net.torletra.entity;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.torletra.config.TorleTraConfig;
import net.torletra.land.DebtService;
import net.torletra.land.LandService;
import net.torletra.registry.ModEntities;
import net.torletra.registry.ModItems;
import net.torletra.util.Money;
import net.torletra.wallet.AccountData;

import org.joml.Vector3f;

/**
 * The collector that comes for an unpaid land debt. It follows the debtor, counts down a
 * warning, and then either forecloses the land (peaceful) or turns hostile (any other
 * difficulty).
 *
 * Once hostile it fights in melee and, on a cooldown, telegraphs and performs one of several
 * coin attacks.
 */
public class DebtCollector extends PathfinderMob {
    /** Synced so {@link #isHostileNow()} also works on the client. */
    private static final EntityDataAccessor<Boolean> DATA_HOSTILE =
            SynchedEntityData.defineId(DebtCollector.class, EntityDataSerializers.BOOLEAN);

    private UUID debtor;
    private String landName = "";
    private int warningTicks;
    private boolean hostile;
    private int absentTicks;

    /** Every move gets a telegraph first so the player can read it out and step. */
    private int specialCooldown = 100;
    private int windup;
    private Move pending;
    private int rainTicks;   // ticks of coin rain left
    private int waveTicks;   // ticks until the second wave rank
    private long purse;      // in cents
    private Vec3 waveDir;    // where the current wave is headed
    private double damageScale = 1.0;
    /** Which rung of the ladder this collector stands on. Tier 1 is the first knock. */
    private int tier = 1;
    /** The final notice cannot be hurt and kills the debtor on contact. */
    private boolean finalNotice;
    /** One-shot guard: a collector that has already collected can go home. */
    private boolean collected;

    private enum Move { SLAM, VOLLEY, RAIN, BURST, BIG_COIN, WAVE }

    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.translatable("entity.torletra.debt_collector"),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

    public DebtCollector(EntityType<? extends DebtCollector> type, Level level) {
        super(type, level);
        // This keeps the collector from despawning. The zero drop chance means the axe is never
        // dropped.
        this.setPersistenceRequired();
        this.xpReward = 0;
        this.setDropChance(EquipmentSlot.MAINHAND, 0.0f);
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_AXE));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1000.0)
                .add(Attributes.ATTACK_DAMAGE, 50.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.ARMOR, 30.0)
                .add(Attributes.ARMOR_TOUGHNESS, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HOSTILE, false);
    }

    public boolean isHostileNow() {
        return entityData.get(DATA_HOSTILE);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.3, true));
        this.goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 16.0f));
    }

    /**
     * Set up the warning and the strength of the fight.
     *
     * {@code health} is what the debt asked for. The mob itself is capped at
     * {@link Attributes#MAX_HEALTH}'s ceiling (1024 if it can't be read), and the
     * difference comes off as a damage multiplier instead of being thrown away.
     */
    public void configure(ServerPlayer debtor, String landName, double health, double damage, int warningSeconds) {
        this.debtor = debtor.getUUID();
        this.landName = landName;
        this.warningTicks = warningSeconds * 20;

        // Read the real ceiling from the attribute when it is a RangedAttribute.
        double cap = Attributes.MAX_HEALTH.value() instanceof RangedAttribute r
                ? r.getMaxValue() : 1024.0;
        double applied = Math.min(health, cap);
        // Health above the attribute's ceiling is turned into damage reduction. For example, a
        // debt asking 4096 against a 1024 cap gives a scale of 0.25, so each hit in hurt() lands
        // at a quarter strength and the fight lasts as long as 4096 health would.
        this.damageScale = health > cap ? cap / health : 1.0;

        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(applied);
        this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(Math.max(1.0, damage));
        // This must follow the max-health change, because setHealth clamps to the current maximum
        // and would otherwise cut the value down to the old base.
        this.setHealth((float) applied);

        this.setCustomName(Component.translatable("entity.torletra.debt_collector")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        this.setCustomNameVisible(true);
        this.bossBar.setName(Component.translatable("torletra.collector.bar", landName));
    }

    /**
     * Set where this collector sits on the ladder, and whether it is the final notice.
     * The final notice gets its own name and bar, and moves faster over a longer range.
     */
    public void setTier(int tier, boolean finalNotice) {
        // Tiers below 1 are raised to 1. Tier 1 keeps the plain bar name.
        this.tier = Math.max(1, tier);
        this.finalNotice = finalNotice;
        if (finalNotice) {
            this.setCustomName(Component.translatable("torletra.collector.final.name")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD, ChatFormatting.UNDERLINE));
            this.bossBar.setColor(BossEvent.BossBarColor.PURPLE);
            this.bossBar.setName(Component.translatable("torletra.collector.final.bar", landName)
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
            // It will not be out-walked.
            this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.42);
            this.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(128.0);
        } else if (tier > 1) {
            this.bossBar.setName(Component.translatable("torletra.collector.bar_tier", landName, tier));
        }
    }

    public int tier() {
        return tier;
    }

    public boolean isFinalNotice() {
        return finalNotice;
    }

    public void beginFinalNotice(ServerPlayer target) {
        DebtOmen.finalNotice(target);
        turnHostile(target, "torletra.collector.final.arrives");
    }

    /**
     * Seize everything from the debtor and kill them. One collector collects once; creative
     * and spectator players and anyone other than the debtor are ignored.
     */
    public void collect(ServerPlayer victim) {
        if (collected) return;
        if (victim.isCreative() || victim.isSpectator() || !(level() instanceof ServerLevel server)) return;
        if (debtor == null || !debtor.equals(victim.getUUID())) return;
        // The flag is set only after every check passes, so a creative or wrong-player contact
        // does not use up the collection. Setting it before seizing means a second contact in the
        // same tick cannot seize twice.
        collected = true;

        AccountData.Account land = AccountData.get(server.getServer()).get(landName);
        long taken = DebtService.seizeEverything(victim, land);
        victim.sendSystemMessage(Component.translatable("torletra.collector.final.seized", Money.format(taken))
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        level().playSound(null, victim.blockPosition(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 1.5f, 0.5f);

        // Force the kill, even through anything that would otherwise keep the victim alive.
        DamageSource src = DebtOmen.collectedDamage(this);
        // The cooldown is cleared first so that a hit taken moments earlier cannot make this one
        // be ignored.
        victim.invulnerableTime = 0;
        victim.hurt(src, Float.MAX_VALUE);
        // Anything that survives the hurt call, such as a totem, is killed by zeroing health and
        // calling die directly.
        if (victim.isAlive()) {
            victim.setHealth(0f);
            victim.die(src);
        }
    }

    public long purse() {
        return purse;
    }

    public void setPurse(long cents) {
        // A negative amount is stored as zero.
        this.purse = Math.max(0, cents);
        bossBar.setName(Component.translatable("torletra.collector.bar_purse",
                landName, Money.format(purse)));
    }

    public String landName() {
        return landName;
    }

    public UUID debtor() {
        return debtor;
    }

    @Override
    public void tick() {
        super.tick();
        // Nothing runs client-side or before a debtor is set.
        if (!(level() instanceof ServerLevel server) || debtor == null) return;

        // No longer tracked by the debt service: go away.
        if (!DebtService.isTracked(this)) { vanish(); return; }

        ServerPlayer target = server.getServer().getPlayerList().getPlayer(debtor);
        AccountData.Account land = AccountData.get(server.getServer()).get(landName);
        // A missing account or a non-negative balance counts as paid.
        if (land == null || land.balance >= 0) { leave("torletra.collector.leave_paid"); return; }

        // Debtor offline or dead: give up after a minute.
        if (target == null || !target.isAlive()) {
            // After 1200 ticks in a row with the debtor absent, the collector leaves silently.
            if (++absentTicks > 20 * 60) leave(null);
            return;
        }
        // This resets the counter, so only a continuous minute of absence counts.
        absentTicks = 0;
        // The debtor changed dimension.
        if (target.level() != level()) { leave(null); return; }

        // Closing the gap should feel inevitable, not like a thing you can stand next to.
        if (distanceToSqr(target) > (finalNotice ? 24 * 24 : 32 * 32)) teleportNear(target);

        bossBar.setProgress(getHealth() / getMaxHealth());

        if (hostile) {
            tickSpecial(server, target);
        }
        // This check keeps the debtor from being added to the bar again on every tick.
        if (!bossBar.getPlayers().contains(target)) bossBar.addPlayer(target);

        if (!hostile) {
            getNavigation().moveTo(target, 1.0);
            // The collector stops within 3 blocks (9 is 3²) so it waits beside the debtor instead
            // of pushing into them.
            if (distanceToSqr(target) < 9) getNavigation().stop();
            getLookControl().setLookAt(target);

            warningTicks--;
            // Countdown messages appear every 10 seconds, then at 5, 3 and 1 second. For a
            // 30-second warning, the messages read 20, 10, 5, 3 and 1, because the decrement runs
            // before the first check.
            if (warningTicks > 0 && (warningTicks % 200 == 0 || warningTicks == 100 || warningTicks == 60 || warningTicks == 20)) {
                target.displayClientMessage(Component.translatable("torletra.collector.countdown",
                                warningTicks / 20, Money.format(land.debt()))
                        .withStyle(ChatFormatting.RED), true);
            }
            if (warningTicks <= 0) {
                // On peaceful the debt ends in foreclosure rather than a fight.
                if (server.getDifficulty() == Difficulty.PEACEFUL) {
                    LandService.foreclose(server.getServer(), land, target);
                    leave("torletra.collector.leave_foreclosed");
                } else {
                    turnHostile(target, "torletra.collector.refused");
                }
            }
            return;
        }

        // The target is reasserted every hostile tick.
        setTarget(target);
    }

    void turnHostile(ServerPlayer target, String messageKey) {
        // The message, roar and bar colour are applied only once per collector.
        if (hostile) return;
        hostile = true;
        // This keeps the client-side copy of the flag in step.
        entityData.set(DATA_HOSTILE, true);
        setTarget(target);
        bossBar.setColor(BossEvent.BossBarColor.PURPLE);
        target.sendSystemMessage(Component.translatable(messageKey).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        level().playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.2f, 0.6f);
    }

    /** Try up to 16 random spots around the target. */
    private void teleportNear(ServerPlayer target) {
        for (int i = 0; i < 16; i++) {
            // Each try lands within ±4 blocks on both axes at the target's height. If all 16 fail,
            // the collector stays put and tries again next tick, since it is still too far away.
            double x = target.getX() + (random.nextDouble() - 0.5) * 8;
            double z = target.getZ() + (random.nextDouble() - 0.5) * 8;
            if (randomTeleport(x, target.getY(), z, true)) return;
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Client-side calls and unconfigured collectors just report success and do nothing.
        if (!(player instanceof ServerPlayer sp) || debtor == null) return InteractionResult.sidedSuccess(level().isClientSide());
        // Only the debtor can settle.
        if (!sp.getUUID().equals(debtor)) {
            sp.displayClientMessage(Component.translatable("torletra.collector.not_you"), true);
            return InteractionResult.SUCCESS;
        }

        AccountData.Account land = AccountData.get(sp.server).get(landName);
        // A missing account is treated like a successful payment and sends the collector away.
        if (land != null && !LandService.payDebt(sp, land)) {
            sp.sendSystemMessage(Component.translatable("torletra.collector.short", Money.format(land.debt()))
                    .withStyle(ChatFormatting.RED));
            turnHostile(sp, "torletra.collector.cant_pay");
        } else {
            leave("torletra.collector.leave_paid");
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // The final notice doesn't deal damage: any hit on a player collects.
        if (finalNotice && target instanceof ServerPlayer sp) {
            swing(InteractionHand.MAIN_HAND);
            collect(sp);
            return true;
        }
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity victim && level() instanceof ServerLevel) {
            // Part of the damage comes through as magic, ignoring armour.
            float pierce = (float) (getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.2);
            // This clears the hurt cooldown left by the melee hit that just landed, so the magic
            // portion is not swallowed as a repeat hit.
            victim.invulnerableTime = 0;
            victim.hurt(damageSources().indirectMagic(this, this), pierce);

            // Knocked back and slowed.
            Vec3 away = victim.position().subtract(position()).multiply(1, 0, 1).normalize();
            victim.push(away.x * 1.4, 0.45, away.z * 1.4);
            // This flag makes the velocity change reach the client.
            victim.hurtMarked = true;

            // This applies Slowness II and Weakness I, each for 60 ticks, which is three seconds.
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1), this);
            victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0), this);
            level().playSound(null, victim.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.7f, 0.55f);
        }
        return hit;
    }

    private void tickSpecial(ServerLevel server, ServerPlayer target) {
        int every = TorleTraConfig.COLLECTOR_SPECIAL_SECONDS.get() * 20;
        // A zero or negative config value switches off every special, and this check returns
        // before any wave rank or rain still in progress is processed.
        if (every <= 0) return;

        if (waveTicks > 0) {
            waveTicks--;
            if (waveTicks == 0) waveRank(1.0); // second rank, one block further back
        }

        // A rain drops a coin every third tick until it runs out.
        if (rainTicks > 0) {
            rainTicks--;
            // With rainTicks at 40, coins fall on ticks 39, 36 and so on down to 0, which makes 14
            // coins.
            if (rainTicks % 3 == 0) rainCoin(server, target);
        }

        // While a move is winding up, nothing new is picked and the cooldown does not run. The
        // cooldown restarts only once the move has fired.
        if (pending != null) {
            windupEffects(server, target);
            if (--windup <= 0) {
                Move m = pending;
                pending = null;
                execute(server, target, m);
                specialCooldown = every;
            }
            return;
        }
        // The first special after turning hostile comes no earlier than the initial 100 ticks,
        // which is five seconds.
        if (specialCooldown > 0) { specialCooldown--; return; }

        double d = distanceTo(target);
        // The cooldown stays at zero here, so a move is picked on the first tick the target is
        // within 28 blocks and in sight.
        if (d > 28 || !hasLineOfSight(target)) return;

        // Pick by range.
        int r = random.nextInt(100);
        Move m;
        // Within 6 blocks the odds are slam 30%, burst 25%, and rain, wave and volley 15% each.
        if (d < 6) {
            m = r < 30 ? Move.SLAM : r < 55 ? Move.BURST : r < 70 ? Move.RAIN : r < 85 ? Move.WAVE : Move.VOLLEY;
        } else {
            // Beyond 6 blocks the odds are volley 30%, big coin 25% and rain 20%. The last 25%
            // goes to wave under 20 blocks and to volley from 20 blocks out.
            m = r < 30 ? Move.VOLLEY : r < 55 ? Move.BIG_COIN : r < 75 ? Move.RAIN
                    : d < 20 ? Move.WAVE : Move.VOLLEY;
        }
        // A slam needs the collector on the ground, so an airborne roll becomes a burst.
        if (m == Move.SLAM && !onGround()) m = Move.BURST; // can't hammer from the air

        pending = m;
        // The values are windup ticks. Twenty ticks is one second.
        windup = switch (m) {
            case SLAM -> 20;             // one second to be called out
            case VOLLEY -> 12;
            case RAIN -> 16;
            case BURST -> 14;
            case BIG_COIN -> 24;
            case WAVE -> 30;             // longest warning
        };
        String key = switch (m) {
            case SLAM -> "torletra.collector.slam";
            case VOLLEY -> "torletra.collector.move.volley";
            case RAIN -> "torletra.collector.move.rain";
            case BURST -> "torletra.collector.move.burst";
            case BIG_COIN -> "torletra.collector.move.big";
            case WAVE -> "torletra.collector.move.wave";
        };
        // actionbar, not chat
        target.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.DARK_RED), true);

        if (m == Move.WAVE) {
            // Commit to the line now, not when it lands
            waveDir = target.position().subtract(position()).multiply(1, 0, 1).normalize();
            level().playSound(null, blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 1.0f, 0.6f);
            level().playSound(null, blockPosition(), SoundEvents.GENERIC_SPLASH, SoundSource.HOSTILE, 1.5f, 0.5f);
        } else {
            // different sound, so you can tell a slam is coming without looking at it
            if (m == Move.SLAM) {
                level().playSound(null, blockPosition(), SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 1.2f, 0.5f);
            } else {
                level().playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.5f, 0.5f);
                level().playSound(null, blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 1.0f, 0.6f);
            }
        }
    }

    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(
                    new Vector3f(1.0f, 0.8f, 0.2f), 1.4f);

    /** Every attack is announced by something visible, so reactive play is always an option. */
    private void windupEffects(ServerLevel server, ServerPlayer target) {
        getLookControl().setLookAt(target);
        // These moves are wound up standing still.
        if (pending == Move.SLAM || pending == Move.BIG_COIN || pending == Move.BURST
                || pending == Move.WAVE) {
            getNavigation().stop();
        }

        if (pending == Move.WAVE && waveDir != null) {
            // a rising line of gold dust along the whole front
            Vec3 side = new Vec3(-waveDir.z, 0, waveDir.x);
            // Seven puffs spaced 2 blocks apart span 12 blocks.
            for (int i = -6; i <= 6; i += 2) {
                Vec3 p = position().subtract(waveDir.scale(1.5)).add(side.scale(i));
                // The height rises as the windup counts down, and it assumes WAVE winds up for 30
                // ticks. The first tick sits at +0.2 and the last, at 1, sits at +0.2 + 29 × 0.08
                // = 2.52. Change both if the WAVE windup changes.
                server.sendParticles(GOLD_DUST, p.x, getY() + 0.2 + (30 - windup) * 0.08, p.z,
                        3, 0.4, 0.3, 0.4, 0.0);
            }
            if (windup % 6 == 0) {
                level().playSound(null, blockPosition(), SoundEvents.AMETHYST_CLUSTER_FALL,
                        SoundSource.HOSTILE, 1.2f, 0.6f);
            }
            return;
        }

        if (pending == Move.SLAM) {
            server.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.2, getZ(),
                    6, 0.6, 0.1, 0.6, 0.01);
        } else {
            // gold swirls, not smoke
            server.sendParticles(GOLD_DUST, getX(), getY() + 1.6, getZ(),
                    8, 0.6, 0.6, 0.6, 0.02);
            if (pending == Move.RAIN) {
                // mark where it's about to fall
                server.sendParticles(GOLD_DUST, target.getX(), target.getY() + 6.0, target.getZ(),
                        10, 2.5, 0.3, 2.5, 0.0);
            }
        }
    }

    /** Launch point for a throw, in front of the collector at hand height. */
    private Vec3 hand() {
        return position().add(0, 1.7, 0).add(getLookAngle().multiply(0.6, 0, 0.6));
    }

    /** A fraction of the melee attack damage. */
    private float atk(double fraction) {
        return (float) (getAttributeValue(Attributes.ATTACK_DAMAGE) * fraction);
    }

    /**
     * The index is used directly. Callers use indices 2 to 5, so COINS must hold at least six
     * entries.
     */
    private Item coin(int t) {
        return ModItems.COINS.get(t).get();
    }

    private void execute(ServerLevel server, ServerPlayer target, Move m) {
        swing(InteractionHand.MAIN_HAND);
        var thrown = ModEntities.THROWN_COIN.get();
        switch (m) {
            case SLAM -> slam(server, target);

            case VOLLEY -> {
                // fanned rather than stacked, so the gaps between them are a real lane
                Vec3 from = hand();
                Vec3 aim = target.getEyePosition().subtract(from);
                double flat = Math.sqrt(aim.x * aim.x + aim.z * aim.z);
                for (int i = -2; i <= 2; i++) {
                    // Each coin is lifted by 6% of the horizontal distance to offset drop. The
                    // five coins are turned by -0.32 to 0.32 radians, about ±18°, in steps of
                    // roughly 9°.
                    Vec3 dir = aim.add(0, flat * 0.06, 0).normalize().yRot(i * 0.16f);
                    CoinProjectile.launch(thrown, this, from, dir.scale(1.7),
                            coin(random.nextBoolean() ? 2 : 3), atk(0.15), false, 0.02);
                }
                level().playSound(null, blockPosition(), SoundEvents.SNOWBALL_THROW, SoundSource.HOSTILE, 1.2f, 0.7f);
            }

            case RAIN -> rainTicks = 40; // coins drop over the next two seconds

            case BURST -> {
                // a ring of coins around the collector itself
                Vec3 from = position().add(0, 1.5, 0);
                // Sixteen directions are 22.5° apart, each tilted slightly upward.
                for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI * 2 / 16;
                    Vec3 dir = new Vec3(Math.cos(a), 0.12, Math.sin(a));
                    CoinProjectile.launch(thrown, this, from.add(dir.scale(0.6)),
                            dir.scale(1.2), coin(4), atk(0.25), true, 0.015);
                }
                level().playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.7f, 1.6f);
            }

            case WAVE -> {
                if (waveDir == null) waveDir = target.position().subtract(position())
                        .multiply(1, 0, 1).normalize();
                waveRank(0);
                waveTicks = 8; // second rank 0.4s later
                level().playSound(null, blockPosition(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED,
                        SoundSource.HOSTILE, 2.0f, 0.5f);
                level().playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.HOSTILE, 0.6f, 1.4f);
            }

            case BIG_COIN -> {
                // Lob it, don't aim it.
                Vec3 from = hand().add(0, 0.6, 0);
                Vec3 aim = target.position().add(0, 1.0, 0).subtract(from);
                // The value t is the flight time in ticks at 0.9 blocks per tick. For an 18-block
                // gap, t is 20: the coin covers the aim in 20 ticks and gets an extra 0.2 upward.
                double t = aim.length() / 0.9;
                Vec3 v = aim.scale(1 / t).add(0, 0.01 * t, 0); // partial gravity comp
                CoinProjectile.launch(ModEntities.BIG_COIN.get(), this, from, v,
                        coin(5), atk(0.7), true, 0.02);
                level().playSound(null, blockPosition(), SoundEvents.WITHER_SHOOT, SoundSource.HOSTILE, 1.0f, 0.5f);
            }
        }
    }

    /**
     * One rank of coin moving along {@link #waveDir}: two rows of big coins at waist and head
     * height across the front, with small coins rolling along the top.
     *
     * {@code back} starts the rank further behind the collector.
     */
    private void waveRank(double back) {
        if (waveDir == null) return;
        Vec3 dir = waveDir;
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // The rank starts 0.5 blocks behind the collector, plus the value of back.
        Vec3 origin = position().subtract(dir.scale(0.5 + back));

        Vec3 vel = dir.scale(0.7);
        var big = ModEntities.BIG_COIN.get();
        var small = ModEntities.THROWN_COIN.get();
        float dmg = atk(0.35);

        // Nine columns, 1.5 blocks apart, each with a coin at waist and at head height.
        for (int i = -4; i <= 4; i++) {
            for (double up : new double[]{0.35, 1.45}) {
                Vec3 p = origin.add(side.scale(i * 1.5)).add(0, up, 0);
                CoinProjectile.launch(big, this, p, vel, coin(5), dmg, false, 0.0).asWave();
            }
        }
        // A few small ones rolling along the tops, so the column reads as a column from up close
        for (int i = -6; i <= 6; i++) {
            Vec3 p = origin.add(side.scale(i + (random.nextDouble() - 0.5) * 0.4))
                    .add(0, 2.5 + random.nextDouble() * 0.4, 0);
            CoinProjectile.launch(small, this, p, vel.add(0, -0.01, 0),
                    coin(random.nextBoolean() ? 4 : 3), dmg, false, 0.0).asWave();
        }
        swing(InteractionHand.MAIN_HAND);
    }

    /** One coin out of the sky, onto wherever they are standing right now. */
    private void rainCoin(ServerLevel server, ServerPlayer target) {
        if (target.level() != level()) return;
        // The coin lands within ±3.5 blocks of the target on each axis.
        double x = target.getX() + (random.nextDouble() - 0.5) * 7;
        double z = target.getZ() + (random.nextDouble() - 0.5) * 7;
        // climb through up to nine blocks of open air above the target
        BlockPos.MutableBlockPos p = BlockPos.containing(x, target.getY() + 1, z).mutable();
        int up = 0;
        while (up < 9 && level().getBlockState(p.above()).getCollisionShape(level(), p.above()).isEmpty()) {
            p.move(0, 1, 0); up++;
        }
        // Under a roof lower than two clear blocks, this coin is skipped rather than spawned
        // inside the ceiling.
        if (up < 2) return; // too little room under a roof
        Vec3 from = new Vec3(x, p.getY() + 0.5, z);
        CoinProjectile.launch(ModEntities.THROWN_COIN.get(), this, from, new Vec3(0, -0.7, 0),
                coin(random.nextInt(3) == 0 ? 4 : 3), atk(0.15), false, 0.05);

        // This is only reached on multiples of 3, so the sound plays on every third coin.
        if (rainTicks % 9 == 0) {
            // so you can hear it coming at you from above
            level().playSound(null, target.blockPosition(), SoundEvents.AMETHYST_CLUSTER_FALL, SoundSource.HOSTILE, 0.8f, 1.6f);
        }
    }

    private void slam(ServerLevel server, ServerPlayer target) {
        server.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.1, getZ(), 6, 2, 0.1, 2, 0);
        server.sendParticles(ParticleTypes.SWEEP_ATTACK, getX(), getY() + 0.3, getZ(), 12, 2.5, 0.1, 2.5, 0);
        level().playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.0f, 0.6f);

        // The final notice collects anyone within reach, airborne or not.
        if (finalNotice && distanceToSqr(target) < 6 * 6) {
            collect(target);
            return;
        }

        // Only a grounded target is hit, so jumping at the right moment dodges the slam. The final
        // notice above ignores this.
        if (distanceToSqr(target) < 6 * 6 && target.onGround()) {
            target.hurt(damageSources().mobAttack(this), atk(0.6));
            Vec3 away = target.position().subtract(position()).multiply(1, 0, 1).normalize();
            target.push(away.x * 0.8, 1.1, away.z * 0.8);
            target.hurtMarked = true;
            // This applies Slowness III for 80 ticks, which is four seconds.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 2), this);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // `/kill` has to work — admins need an escape hatch that isn't "go bankrupt first".
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurt(source, amount);
        }
        // The final notice cannot be hurt; a player's hit just clangs.
        if (finalNotice) {
            if (source.getEntity() instanceof ServerPlayer && level() instanceof ServerLevel) {
                level().playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.6f, 0.4f);
            }
            return false;
        }
        // Damage counts only when its causing entity is the debtor, so environmental damage, mobs
        // and other players are ignored. A projectile counts through its owner.
        if (debtor == null || source.getEntity() == null || !debtor.equals(source.getEntity().getUUID())) {
            // by anyone else, or nobody: no
            return false;
        }
        // If you attack it, that *is* the player deciding to fight — so turn hostile rather
        // than take the hit and stand still.
        if (!hostile && source.getEntity() instanceof ServerPlayer sp) {
            turnHostile(sp, "torletra.collector.attacked");
        }
        return super.hurt(source, (float) (amount * damageScale));
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!(level() instanceof ServerLevel server)) return;
        bossBar.removeAllPlayers();
        // The bounty is paid only when the kill is credited to the debtor. The defeat is reported
        // whoever landed the blow.
        if (debtor != null && source.getEntity() instanceof ServerPlayer killer && debtor.equals(killer.getUUID())) {
            DebtService.payBounty(this, killer);
        }
        DebtService.collectorDefeated(server.getServer(), this);
    }

    /** Business done with dignity — the opposite of how it arrived. */
    public void leave(String messageKey) {
        // A message is sent only when a key is given and the debtor is online. The collector
        // leaves either way.
        if (level() instanceof ServerLevel server && messageKey != null && debtor != null) {
            var p = server.getServer().getPlayerList().getPlayer(debtor);
            if (p != null) p.sendSystemMessage(Component.translatable(messageKey).withStyle(ChatFormatting.GOLD));
        }
        vanish();
    }

    private void vanish() {
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1, getZ(), 30, 0.4, 0.8, 0.4, 0.02);
            server.playSound(null, blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0f, 0.5f);
        }
        bossBar.removeAllPlayers();
        // Tell the tracker we are gone.
        DebtService.forget(this);
        discard();
    }

    // --- a collector is the consequence, not somebody to farm ----------------------------

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false; // never despawns
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    // --- persistence ----------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // With no debtor set, the key is omitted. The read side checks for it.
        if (debtor != null) tag.putUUID("Debtor", debtor);
        tag.putString("Land", landName);
        tag.putLong("Purse", purse);
        tag.putInt("Tier", tier);
        tag.putBoolean("FinalNotice", finalNotice);
        tag.putInt("WarningTicks", warningTicks);
        tag.putBoolean("Hostile", hostile);
        tag.putDouble("DamageScale", damageScale);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Debtor")) debtor = tag.getUUID("Debtor");
        landName = tag.getString("Land");
        purse = tag.getLong("Purse");
        // A missing tag reads as 0 and becomes tier 1.
        tier = Math.max(1, tag.getInt("Tier"));
        finalNotice = tag.getBoolean("FinalNotice");
        warningTicks = tag.getInt("WarningTicks");
        hostile = tag.getBoolean("Hostile");
        entityData.set(DATA_HOSTILE, hostile);
        if (tag.contains("DamageScale")) damageScale = tag.getDouble("DamageScale");
    }
}
