// Stand-in for Minecraft: net.minecraft.server.ReloadableServerRegistries (the data-pack registries: loot tables).
package net.minecraft.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    public static class Holder {
        private final Map<ResourceLocation, LootTable> lootTables = new LinkedHashMap<>();

        public void putLootTable(ResourceLocation id, LootTable table) { lootTables.put(id, table); }

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key.location(), LootTable.EMPTY);
        }

        /** The ids of everything in the given reloadable registry (only loot tables are held). */
        public Collection<ResourceLocation> getKeys(ResourceKey<? extends net.minecraft.core.Registry<?>> registry) {
            // Other registries give an empty set here; Minecraft lists their ids, or throws for a
            // registry it does not hold.
            return registry.equals(Registries.LOOT_TABLE) ? Collections.unmodifiableSet(lootTables.keySet()) : Collections.emptySet();
        }
    }

    private ReloadableServerRegistries() {}
}
