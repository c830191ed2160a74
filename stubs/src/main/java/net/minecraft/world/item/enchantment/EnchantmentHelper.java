// Stand-in for Minecraft: net.minecraft.world.item.enchantment.EnchantmentHelper (enchanting as a table does).
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    private record Pick(Holder<Enchantment> enchantment, int level) {}

    /** Enchants the stack at the given power; a book becomes an enchanted book. */
    public static ItemStack enchantItem(RandomSource random, ItemStack stack, int power, RegistryAccess access,
                                        Optional<? extends Iterable<Holder<Enchantment>>> options) {
        List<Holder<Enchantment>> pool = new ArrayList<>();
        if (options.isPresent()) options.get().forEach(pool::add);
        else access.registryOrThrow(Registries.ENCHANTMENT).holders().forEach(pool::add);
        List<Pick> picks = select(random, stack, power, pool);
        if (stack.is(Items.BOOK)) {
            ItemStack book = new ItemStack(Items.ENCHANTED_BOOK, stack.getCount());
            stack = book;
        }
        boolean stored = stack.is(Items.ENCHANTED_BOOK);
        var type = stored ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(stack.getOrDefault(type, ItemEnchantments.EMPTY));
        for (Pick p : picks) m.upgrade(p.enchantment(), p.level());
        stack.set(type, m.toImmutable());
        return stack;
    }

    private static List<Pick> select(RandomSource random, ItemStack stack, int power, List<Holder<Enchantment>> pool) {
        List<Pick> out = new ArrayList<>();
        // An item whose enchantment value is zero or less is treated as 1 and can still be
        // enchanted here; Minecraft returns no enchantments at all for such an item.
        int value = Math.max(1, stack.getItem().getEnchantmentValue(stack));
        power += 1 + random.nextInt(value / 4 + 1) + random.nextInt(value / 4 + 1);
        float spread = (random.nextFloat() + random.nextFloat() - 1.0F) * 0.15F;
        power = Math.max(1, Math.round(power + power * spread));
        boolean book = stack.is(Items.BOOK);
        List<Pick> available = new ArrayList<>();
        for (Holder<Enchantment> h : pool) {
            Enchantment e = h.value();
            // Candidates are checked against the supported-item tag here; Minecraft's table checks
            // the primary items, which an enchantment may set narrower than its supported items.
            if (!book && !e.canEnchant(stack)) continue;
            for (int lvl = e.getMaxLevel(); lvl >= 1; lvl--) {
                if (power >= e.getMinCost(lvl) && power <= e.getMaxCost(lvl)) { available.add(new Pick(h, lvl)); break; }
            }
        }
        while (!available.isEmpty()) {
            Pick p = weighted(random, available);
            out.add(p);
            available.removeIf(o -> !Enchantment.areCompatible(o.enchantment(), p.enchantment()));
            if (random.nextInt(50) > power) break;
            power /= 2;
        }
        return out;
    }

    private static Pick weighted(RandomSource random, List<Pick> picks) {
        int total = 0;
        for (Pick p : picks) total += Math.max(1, p.enchantment().value().getWeight());
        int r = random.nextInt(total);
        for (Pick p : picks) {
            r -= Math.max(1, p.enchantment().value().getWeight());
            if (r < 0) return p;
        }
        return picks.get(picks.size() - 1);
    }
}
