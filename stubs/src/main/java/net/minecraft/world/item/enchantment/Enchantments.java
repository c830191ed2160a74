// Stand-in for Minecraft: net.minecraft.world.item.enchantment.Enchantments (keys and definitions of vanilla enchantments).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * Defines only eleven enchantment keys, while Minecraft declares many more, such as fire aspect
 * and feather falling.
 */
public final class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency");
    public static final ResourceKey<Enchantment> SILK_TOUCH = key("silk_touch");
    public static final ResourceKey<Enchantment> FORTUNE = key("fortune");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> POWER = key("power");
    public static final ResourceKey<Enchantment> LOOTING = key("looting");
    public static final ResourceKey<Enchantment> MENDING = key("mending");
    public static final ResourceKey<Enchantment> BINDING_CURSE = key("binding_curse");
    public static final ResourceKey<Enchantment> VANISHING_CURSE = key("vanishing_curse");

    private Enchantments() {}

    private static ResourceKey<Enchantment> key(String id) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(id));
    }

    /** The vanilla enchantments, for whoever builds the enchantment registry (exclusive sets left empty). */
    public static Map<ResourceKey<Enchantment>, Enchantment> bootstrap() {
        Map<ResourceKey<Enchantment>, Enchantment> m = new LinkedHashMap<>();
        put(m, PROTECTION, "enchantable/armor", 10, 4, 1, 11, 12, 11, 1);
        put(m, SHARPNESS, "enchantable/sharp_weapon", 10, 5, 1, 11, 21, 11, 1);
        put(m, EFFICIENCY, "enchantable/mining", 10, 5, 1, 10, 51, 10, 1);
        put(m, SILK_TOUCH, "enchantable/mining_loot", 1, 1, 15, 0, 65, 0, 8);
        put(m, FORTUNE, "enchantable/mining_loot", 2, 3, 15, 9, 65, 9, 4);
        put(m, UNBREAKING, "enchantable/durability", 5, 3, 5, 8, 55, 8, 2);
        put(m, POWER, "enchantable/bow", 10, 5, 1, 10, 16, 10, 1);
        put(m, LOOTING, "enchantable/sword", 2, 3, 15, 9, 65, 9, 4);
        put(m, MENDING, "enchantable/durability", 2, 1, 25, 25, 75, 25, 4);
        put(m, BINDING_CURSE, "enchantable/equippable", 1, 1, 25, 0, 50, 0, 8);
        put(m, VANISHING_CURSE, "enchantable/vanishing", 1, 1, 25, 0, 50, 0, 8);
        return m;
    }

    private static void put(Map<ResourceKey<Enchantment>, Enchantment> m, ResourceKey<Enchantment> key, String tag, int weight, int max,
                            int minBase, int minPer, int maxBase, int maxPer, int anvil) {
        TagKey<Item> supported = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(tag));
        // The built enchantments carry no effects or equipment slots, unlike Minecraft's, so here
        // they only describe items, weight, levels and costs.
        m.put(key, new Enchantment(Component.translatable("enchantment.minecraft." + key.location().getPath()),
                new Enchantment.EnchantmentDefinition(supported, weight, max,
                        new Enchantment.Cost(minBase, minPer), new Enchantment.Cost(maxBase, maxPer), anvil),
                List.of()));
    }
}
