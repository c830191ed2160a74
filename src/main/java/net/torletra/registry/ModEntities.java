/*
 * Registers three entity types: a large fire-immune mob and two coin projectiles. The two
 * projectiles share the CoinProjectile class but differ in hitbox, 0.3 against 0.8 blocks, and
 * both send position updates every 5 ticks. The mob's attributes come through attributes(). That
 * method must be wired to the attribute creation event, because the game requires attributes for
 * living entity types.
 */
package net.torletra.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.torletra.entity.CoinProjectile;
import net.torletra.entity.DebtCollector;

public final class ModEntities {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "torletra");

    /**
     * Hitbox 0.9 wide and 2.8 tall, with eyes at 2.3. Clients track it within a range of 10.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DebtCollector>> DEBT_COLLECTOR =
            ENTITY_TYPES.register("debt_collector", () -> EntityType.Builder
                    .of(DebtCollector::new, MobCategory.MISC)
                    .sized(0.9f, 2.8f)
                    .eyeHeight(2.3f)
                    .fireImmune()
                    .clientTrackingRange(10)
                    .build("debt_collector"));

    /** Small coin projectile. */
    public static final DeferredHolder<EntityType<?>, EntityType<CoinProjectile>> THROWN_COIN =
            ENTITY_TYPES.register("thrown_coin", () -> EntityType.Builder
                    .<CoinProjectile>of(CoinProjectile::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f).clientTrackingRange(6).updateInterval(5)
                    .build("thrown_coin"));
    /** Larger coin projectile. */
    public static final DeferredHolder<EntityType<?>, EntityType<CoinProjectile>> BIG_COIN =
            ENTITY_TYPES.register("big_coin", () -> EntityType.Builder
                    .<CoinProjectile>of(CoinProjectile::new, MobCategory.MISC)
                    .sized(0.8f, 0.8f).clientTrackingRange(6).updateInterval(5)
                    .build("big_coin"));

    /**
     * Builds the attribute set from DebtCollector.createAttributes() when the event fires.
     * DEBT_COLLECTOR.get() resolves here because entity types are registered before this event.
     */
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(DEBT_COLLECTOR.get(), DebtCollector.createAttributes().build());
    }

    private ModEntities() {}
}
