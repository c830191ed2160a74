// Stand-in for Minecraft: net.minecraft.world.item.component.ItemAttributeModifiers (attribute changes while held or worn).
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record ItemAttributeModifiers(List<Entry> modifiers, boolean showInTooltip) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of(), true);

    /**
     * Lacks Minecraft's equipment slot group.
     */
    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier) {}

    public ItemAttributeModifiers withModifierAdded(Holder<Attribute> attribute, AttributeModifier modifier) {
        // Always appends; Minecraft first drops an entry with the same attribute and modifier id.
        List<Entry> l = new ArrayList<>(modifiers);
        l.add(new Entry(attribute, modifier));
        return new ItemAttributeModifiers(List.copyOf(l), showInTooltip);
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder add(Holder<Attribute> attribute, AttributeModifier modifier) {
            entries.add(new Entry(attribute, modifier));
            return this;
        }

        public ItemAttributeModifiers build() { return new ItemAttributeModifiers(List.copyOf(entries), true); }
    }
}
