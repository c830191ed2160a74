// Stand-in for Minecraft: net.minecraft.core.HolderSet, an ordered set of holders (a tag's members or a direct list).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default int size() { return contents().size(); }
    default Holder<T> get(int i) { return contents().get(i); }
    default Stream<Holder<T>> stream() { return contents().stream(); }
    default boolean contains(Holder<T> h) { return contents().contains(h); }
    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> list) {
        return new Direct<>(List.copyOf(list));
    }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... list) {
        return new Direct<>(List.of(list));
    }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
    }

    /** The members of a tag. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private List<Holder<T>> contents;

        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = List.copyOf(contents);
        }

        public TagKey<T> key() { return key; }
        public List<Holder<T>> contents() { return contents; }
        void bind(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public String toString() { return "Named(" + key + ")" + contents; }
    }
}
