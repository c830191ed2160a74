// Stand-in for Minecraft: net.minecraft.core.component.DataComponents, the game's item stack component types.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    /** Custom data saves as its SNBT text, so every tag type survives the trip through JSON. */
    private static final Codec<CustomData> CUSTOM_DATA_CODEC = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(CustomData.of(TagParser.parseTag(text)));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Bad custom data: " + e.getMessage());
        }
    }, data -> data.copyTag().toString());

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CUSTOM_DATA_CODEC);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", ComponentSerialization.CODEC);
    /**
     * Components given a null codec here are never saved, though Minecraft gives these a codec; no
     * component here gets a network codec either.
     */
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", null);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", null);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", null);
    public static final DataComponentType<Unbreakable> UNBREAKABLE = register("unbreakable", null);
    /** Present when the item survives fire and lava; the value carries nothing. */
    public static final DataComponentType<Boolean> FIRE_RESISTANT = register("fire_resistant", Codec.BOOL);
    public static final DataComponentType<Tool> TOOL = register("tool", null);
    public static final DataComponentType<FoodProperties> FOOD = register("food", null);
    /** Saved as the potion's id (the stand-in's stacks hold a potion only). */
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents",
            BuiltInRegistries.POTION.holderByNameCodec().xmap(PotionContents::new, c -> c.potion().orElseThrow()));
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles", null);
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents", null);
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", null);
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data", CUSTOM_DATA_CODEC);
    public static final DataComponentType<ArmorTrim> TRIM = register("trim", null);
    /** The song a jukebox plays for this item, by id. */
    public static final DataComponentType<net.minecraft.core.Holder<net.minecraft.world.item.Instrument>> INSTRUMENT = register("instrument", null);
    public static final DataComponentType<ResourceLocation> JUKEBOX_PLAYABLE = register("jukebox_playable", ResourceLocation.CODEC);

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name),
                DataComponentType.<T>builder().persistent(codec).build());
    }

    private DataComponents() {
    }
}
