/*
 * Registers the codecs for two global loot modifier types, linking each datapack "type" id to the
 * codec that reads that modifier's fields. The register must be on the mod bus before loot
 * modifier files are parsed.
 */
package net.torletra.registry;

import com.mojang.serialization.MapCodec;

import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.torletra.compat.AddItemLootModifier;
import net.torletra.compat.QuestRewardLootModifier;

public final class ModLootModifiers {

    /**
     * These ids are the "type" values in global loot modifier datapack files, such as
     * "torletra:add_item". Renaming one breaks existing files.
     */
    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "torletra");

    /**
     * Files of type "torletra:add_item" are decoded with AddItemLootModifier.CODEC, so its field
     * names are the keys those files use.
     */
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<AddItemLootModifier>> ADD_ITEM =
            SERIALIZERS.register("add_item", () -> AddItemLootModifier.CODEC);

    /**
     * Files of type "torletra:quest_reward" are decoded with QuestRewardLootModifier.CODEC in the
     * same way.
     */
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<QuestRewardLootModifier>> QUEST_REWARD =
            SERIALIZERS.register("quest_reward", () -> QuestRewardLootModifier.CODEC);

    private ModLootModifiers() {}
}
