// Stand-in for Minecraft: a list of weighted entries to pick from at random.
package net.minecraft.util.random;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;

public class WeightedRandomList<E extends WeightedEntry> {
    private final List<E> items;
    private final int totalWeight;

    private WeightedRandomList(List<E> items) {
        this.items = List.copyOf(items);
        int sum = 0;
        // Sums as int with no overflow check, while Minecraft's total-weight helper throws when
        // the weights add up past Integer.MAX_VALUE.
        for (E e : items) sum += e.getWeight().asInt();
        this.totalWeight = sum;
    }

    public static <E extends WeightedEntry> WeightedRandomList<E> create() { return new WeightedRandomList<>(List.of()); }
    @SafeVarargs
    public static <E extends WeightedEntry> WeightedRandomList<E> create(E... items) { return new WeightedRandomList<>(List.of(items)); }
    public static <E extends WeightedEntry> WeightedRandomList<E> create(List<E> items) { return new WeightedRandomList<>(items); }

    public boolean isEmpty() { return items.isEmpty(); }
    public List<E> unwrap() { return items; }

    public Optional<E> getRandom(RandomSource random) {
        if (totalWeight <= 0) return Optional.empty();
        int n = random.nextInt(totalWeight);
        for (E e : items) {
            n -= e.getWeight().asInt();
            if (n < 0) return Optional.of(e);
        }
        return Optional.empty();
    }
}
