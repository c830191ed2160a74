// Stand-in for Minecraft: net.minecraft.world.item.SpawnEggItem.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_TYPE = new LinkedHashMap<>();
    private final EntityType<?> type;

    public SpawnEggItem(EntityType<?> type, Properties properties) {
        super(properties);
        this.type = type;
        BY_TYPE.put(type, this);
    }

    /**
     * Ignores the stack; Minecraft first reads an entity id from the stack's entity data.
     */
    public EntityType<?> getType(ItemStack stack) { return type; }

    public static SpawnEggItem byId(EntityType<?> type) { return BY_TYPE.get(type); }

    public static Iterable<SpawnEggItem> eggs() { return BY_TYPE.values(); }
}
