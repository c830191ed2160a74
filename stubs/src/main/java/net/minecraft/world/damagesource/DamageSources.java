// Stand-in for Minecraft: net.minecraft.world.damagesource.DamageSources (common damage sources of a world).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class DamageSources {
    private final Registry<DamageType> types;

    public DamageSources(RegistryAccess access) {
        this.types = access.registryOrThrow(Registries.DAMAGE_TYPE);
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(types.getHolderOrThrow(key)); }
    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(types.getHolderOrThrow(key), entity); }

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(id));
    }

    public DamageSource fellOutOfWorld() { return source(key("out_of_world")); }
    /**
     * Each call here builds a new DamageSource, while Minecraft creates the argument-free ones,
     * such as generic and magic, once and returns the same object.
     */
    public DamageSource generic() { return source(key("generic")); }
    public DamageSource magic() { return source(key("magic")); }
    public DamageSource mobAttack(Entity mob) { return source(key("mob_attack"), mob); }
    public DamageSource thrown(Entity projectile, Entity thrower) { return new DamageSource(types.getHolderOrThrow(key("thrown")), projectile, thrower); }
    public DamageSource indirectMagic(Entity direct, Entity cause) { return new DamageSource(types.getHolderOrThrow(key("indirect_magic")), direct, cause); }
    public DamageSource playerAttack(Entity player) { return source(key("player_attack"), player); }
}
