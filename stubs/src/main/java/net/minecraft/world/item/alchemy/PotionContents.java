// Stand-in for Minecraft: net.minecraft.world.item.alchemy.PotionContents (which potion a stack holds).
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());

    public PotionContents(Holder<Potion> potion) { this(Optional.of(potion), Optional.empty(), List.of()); }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack s = new ItemStack(item);
        s.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return s;
    }

    public boolean is(Holder<Potion> p) { return potion.isPresent() && potion.get().equals(p); }
    public boolean hasEffects() { return !customEffects.isEmpty() || potion.map(p -> !p.value().getEffects().isEmpty()).orElse(false); }

    public List<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> out = new ArrayList<>();
        potion.ifPresent(p -> out.addAll(p.value().getEffects()));
        out.addAll(customEffects);
        return out;
    }

    public PotionContents withPotion(Holder<Potion> p) { return new PotionContents(Optional.of(p), customColor, customEffects); }
}
