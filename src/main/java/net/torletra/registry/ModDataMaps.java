/*
 * Declares a data map attaching a double to each item under the id TorleTra.id("item_value"), and
 * registers it when the registration event fires.
 */
package net.torletra.registry;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;
import net.torletra.TorleTra;

/** NeoForge data map holding a numeric value per item. */
public final class ModDataMaps {

    public static final DataMapType<Item, Double> ITEM_VALUE =
            DataMapType.builder(TorleTra.id("item_value"), Registries.ITEM, Codec.DOUBLE).build();

    /**
     * Must be hooked to RegisterDataMapTypesEvent; unless it is registered, the game does not load
     * datapack entries for this map.
     */
    public static void register(RegisterDataMapTypesEvent event) {
        event.register(ITEM_VALUE);
    }

    private ModDataMaps() {}
}
