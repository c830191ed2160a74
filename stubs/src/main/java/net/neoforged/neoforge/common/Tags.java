// Stand-in for NeoForge: net.neoforged.neoforge.common.Tags.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The shared "c" tags the mod reads. */
public final class Tags {
    /**
     * Holds only ORES here, while NeoForge's Tags.Blocks declares many more common block tags.
     */
    public static final class Blocks {
        public static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, c("ores"));

        private Blocks() {
        }
    }

    public static final class Items {
        public static final TagKey<Item> ORES = TagKey.create(Registries.ITEM, c("ores"));

        private Items() {
        }
    }

    public static final class EntityTypes {
        public static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE, c("bosses"));

        private EntityTypes() {
        }
    }

    private static ResourceLocation c(String path) {
        return ResourceLocation.fromNamespaceAndPath("c", path);
    }

    private Tags() {
    }
}
