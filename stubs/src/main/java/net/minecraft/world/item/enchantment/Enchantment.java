// Stand-in for Minecraft: net.minecraft.world.item.enchantment.Enchantment (an enchantment's definition).
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public record Enchantment(Component description, EnchantmentDefinition definition, List<Holder<Enchantment>> exclusiveSet) {

    /** Cost at a level: base + perLevelAboveFirst * (level - 1). */
    public record Cost(int base, int perLevelAboveFirst) {
        public int calculate(int level) { return base + perLevelAboveFirst * (level - 1); }
    }

    /** Which items take it, how often it comes up, its levels and costs. */
    public record EnchantmentDefinition(TagKey<Item> supportedTag, int weight, int maxLevel, Cost minCost, Cost maxCost, int anvilCost) {
        /** The items of the supported tag, read from the item registry. */
        public List<Holder<Item>> supportedItems() {
            List<Holder<Item>> out = new ArrayList<>();
            for (Item item : BuiltInRegistries.ITEM) {
                Holder<Item> h = item.builtInRegistryHolder();
                if (h.is(supportedTag)) out.add(h);
            }
            return out;
        }
    }

    public int getWeight() { return definition.weight(); }
    public int getMaxLevel() { return definition.maxLevel(); }
    public int getMinLevel() { return 1; }
    public int getMinCost(int level) { return definition.minCost().calculate(level); }
    public int getMaxCost(int level) { return definition.maxCost().calculate(level); }
    public int getAnvilCost() { return definition.anvilCost(); }

    public boolean canEnchant(net.minecraft.world.item.ItemStack stack) {
        return stack.getItem().builtInRegistryHolder().is(definition.supportedTag());
    }

    public static boolean areCompatible(Holder<Enchantment> a, Holder<Enchantment> b) {
        return !a.equals(b) && !a.value().exclusiveSet().contains(b) && !b.value().exclusiveSet().contains(a);
    }

    /** The name with its level in roman numerals when it has more than one level. */
    public static Component getFullname(Holder<Enchantment> h, int level) {
        Component name = h.value().description();
        if (level == 1 && h.value().getMaxLevel() == 1) return name;
        return Component.translatable("%s %s", name, Component.translatable("enchantment.level." + level));
    }
}
