// Stand-in for Minecraft: net.minecraft.world.entity.EntityType.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = vanilla("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6f, 1.8f));
    public static final EntityType<ItemEntity> ITEM = vanilla("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<Villager> VILLAGER = vanilla("villager", Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6f, 1.95f));
    public static final EntityType<WanderingTrader> WANDERING_TRADER = vanilla("wandering_trader", Builder.<WanderingTrader>of(WanderingTrader::new, MobCategory.CREATURE).sized(0.6f, 1.95f));
    public static final EntityType<Mob> DROWNED = vanilla("drowned", Builder.<Mob>createNothing(MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Mob> MAGMA_CUBE = vanilla("magma_cube", Builder.<Mob>createNothing(MobCategory.MONSTER).sized(0.52f, 0.52f));
    public static final EntityType<Mob> EVOKER = vanilla("evoker", Builder.<Mob>createNothing(MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Mob> WITHER = vanilla("wither", Builder.<Mob>createNothing(MobCategory.MONSTER).sized(0.9f, 3.5f));
    public static final EntityType<Mob> ENDER_DRAGON = vanilla("ender_dragon", Builder.<Mob>createNothing(MobCategory.MONSTER).sized(16f, 8f));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = vanilla("zombie", Builder.<net.minecraft.world.entity.monster.Zombie>of(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f));

    private static <T extends Entity> EntityType<T> vanilla(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), builder.build(id));
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final String id;
    private final float width, height, eyeHeight;
    private final boolean fireImmune;

    EntityType(EntityFactory<T> factory, MobCategory category, String id, float width, float height, float eyeHeight, boolean fireImmune) {
        this.factory = factory;
        this.category = category;
        this.id = id;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.fireImmune = fireImmune;
    }

    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public MobCategory getCategory() { return category; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getEyeHeight() { return eyeHeight; }
    public boolean fireImmune() { return fireImmune; }

    /** The registered id, or minecraft:&lt;build id&gt; before registration. */
    public ResourceLocation key() {
        return BuiltInRegistries.ENTITY_TYPE.getResourceKey(this).map(ResourceKey::location)
                .orElseGet(() -> ResourceLocation.withDefaultNamespace(id));
    }

    public String getDescriptionId() {
        ResourceLocation k = key();
        return "entity." + k.getNamespace() + "." + k.getPath();
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public ResourceKey<LootTable> getDefaultLootTable() {
        ResourceLocation k = key();
        return ResourceKey.create(Registries.LOOT_TABLE,
                ResourceLocation.fromNamespaceAndPath(k.getNamespace(), "entities/" + k.getPath()));
    }

    public boolean is(TagKey<EntityType<?>> tag) { return builtInRegistryHolder().is(tag); }

    public Holder<EntityType<?>> builtInRegistryHolder() {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this);
    }

    @Override
    public String toString() { return "EntityType[" + id + "]"; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6f, height = 1.8f;
        private Float eyeHeight;
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>(null, category);
        }

        public Builder<T> sized(float width, float height) { this.width = width; this.height = height; return this; }
        public Builder<T> eyeHeight(float eyeHeight) { this.eyeHeight = eyeHeight; return this; }
        public Builder<T> fireImmune() { this.fireImmune = true; return this; }
        /**
         * Both clientTrackingRange and updateInterval ignore their argument in this stub, while
         * Minecraft stores them on the built type for entity tracking.
         */
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> updateInterval(int interval) { return this; }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, id, width, height,
                    eyeHeight != null ? eyeHeight : height * 0.85f, fireImmune);
        }
    }
}
