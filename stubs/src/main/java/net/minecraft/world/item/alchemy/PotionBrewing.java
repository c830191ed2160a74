// Stand-in for Minecraft: net.minecraft.world.item.alchemy.PotionBrewing (the brewing stand's mixes).
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

public class PotionBrewing {
    public static final PotionBrewing EMPTY = new PotionBrewing(List.of(), List.of());

    /** One mix: from + ingredient gives to. */
    public record Mix<T>(Holder<T> from, Ingredient ingredient, Holder<T> to) {}

    private final List<Mix<Potion>> potionMixes;
    private final List<Mix<Item>> containerMixes;

    PotionBrewing(List<Mix<Potion>> potionMixes, List<Mix<Item>> containerMixes) {
        this.potionMixes = potionMixes;
        this.containerMixes = containerMixes;
    }

    public boolean isIngredient(ItemStack stack) {
        for (Mix<Potion> m : potionMixes) if (m.ingredient().test(stack)) return true;
        for (Mix<Item> m : containerMixes) if (m.ingredient().test(stack)) return true;
        return false;
    }

    /** The result of brewing the ingredient into the potion stack, or the potion unchanged. */
    public ItemStack mix(ItemStack ingredient, ItemStack potion) {
        PotionContents pc = potion.get(net.minecraft.core.component.DataComponents.POTION_CONTENTS);
        if (pc == null || pc.potion().isEmpty()) return potion;
        for (Mix<Item> m : containerMixes) {
            if (potion.is(m.from().value()) && m.ingredient().test(ingredient)) {
                return PotionContents.createItemStack(m.to().value(), pc.potion().get());
            }
        }
        for (Mix<Potion> m : potionMixes) {
            if (pc.is(m.from()) && m.ingredient().test(ingredient)) {
                return PotionContents.createItemStack(potion.getItem(), m.to());
            }
        }
        return potion;
    }

    public static class Builder {
        private final List<Mix<Potion>> potionMixes = new ArrayList<>();
        private final List<Mix<Item>> containerMixes = new ArrayList<>();

        public Builder addMix(Holder<Potion> from, Item ingredient, Holder<Potion> to) {
            potionMixes.add(new Mix<>(from, Ingredient.of(ingredient), to));
            return this;
        }

        public Builder addContainerRecipe(Item from, Item ingredient, Item to) {
            containerMixes.add(new Mix<>(from.builtInRegistryHolder(), Ingredient.of(ingredient), to.builtInRegistryHolder()));
            return this;
        }

        public PotionBrewing build() { return new PotionBrewing(List.copyOf(potionMixes), List.copyOf(containerMixes)); }
    }

    /** The vanilla mixes among the items the stand-in has. */
    public static PotionBrewing bootstrap() {
        // Unlike Minecraft's bootstrap, this takes no feature flags and leaves out the long and
        // strong variants made with redstone and glowstone; Minecraft also turns water plus each
        // awkward-potion ingredient into mundane, so water with, say, sugar comes back unchanged
        // here.
        return new Builder()
                .addContainerRecipe(Items.POTION, Items.GUNPOWDER, Items.SPLASH_POTION)
                .addContainerRecipe(Items.SPLASH_POTION, Items.DRAGON_BREATH, Items.LINGERING_POTION)
                .addMix(Potions.WATER, Items.NETHER_WART, Potions.AWKWARD)
                .addMix(Potions.WATER, Items.REDSTONE, Potions.MUNDANE)
                .addMix(Potions.WATER, Items.GLOWSTONE_DUST, Potions.THICK)
                .addMix(Potions.AWKWARD, Items.GOLDEN_CARROT, Potions.NIGHT_VISION)
                .addMix(Potions.AWKWARD, Items.MAGMA_CREAM, Potions.FIRE_RESISTANCE)
                .addMix(Potions.AWKWARD, Items.SUGAR, Potions.SWIFTNESS)
                .addMix(Potions.AWKWARD, Items.GLISTERING_MELON_SLICE, Potions.HEALING)
                .addMix(Potions.AWKWARD, Items.SPIDER_EYE, Potions.POISON)
                .addMix(Potions.AWKWARD, Items.GHAST_TEAR, Potions.REGENERATION)
                .addMix(Potions.AWKWARD, Items.BLAZE_POWDER, Potions.STRENGTH)
                .addMix(Potions.WATER, Items.FERMENTED_SPIDER_EYE, Potions.WEAKNESS)
                .addMix(Potions.SWIFTNESS, Items.FERMENTED_SPIDER_EYE, Potions.SLOWNESS)
                .addMix(Potions.HEALING, Items.FERMENTED_SPIDER_EYE, Potions.HARMING)
                .addMix(Potions.POISON, Items.FERMENTED_SPIDER_EYE, Potions.HARMING)
                .build();
    }
}
