// Stand-in for NeoForge: net.neoforged.neoforge.common.loot.IGlobalLootModifier.
package net.neoforged.neoforge.common.loot;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Changes the items a loot table generated, after the table rolled. */
public interface IGlobalLootModifier {
    /** Serializer codecs by id, filled as the loot modifier serializer registry's entries are registered. */
    Map<ResourceLocation, MapCodec<? extends IGlobalLootModifier>> SERIALIZERS = new ConcurrentHashMap<>();

    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = LootItemCondition.DIRECT_CODEC.listOf()
            .xmap(l -> l.toArray(new LootItemCondition[0]), List::of);

    /** Any modifier, as {"type": id, ...fields}. */
    Codec<IGlobalLootModifier> DIRECT_CODEC = Codec.STRING.xmap(ResourceLocation::parse, ResourceLocation::toString).dispatch("type",
            m -> SERIALIZERS.entrySet().stream().filter(e -> e.getValue() == m.codec()).map(Map.Entry::getKey)
                    .findFirst().orElseThrow(() -> new IllegalStateException("Unregistered loot modifier " + m)),
            id -> {
                MapCodec<? extends IGlobalLootModifier> c = SERIALIZERS.get(id);
                if (c == null) throw new IllegalArgumentException("Unknown loot modifier type " + id);
                return c;
            });

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    MapCodec<? extends IGlobalLootModifier> codec();
}
