// Stand-in for Minecraft: net.minecraft.world.item.MobBucketItem (a bucket of fluid holding a mob).
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.material.Fluid;

public class MobBucketItem extends BucketItem {
    private final EntityType<?> type;

    public MobBucketItem(EntityType<?> type, Fluid content, Properties properties) {
        super(content, properties);
        this.type = type;
    }

    public EntityType<?> getEntityType() { return type; }
}
