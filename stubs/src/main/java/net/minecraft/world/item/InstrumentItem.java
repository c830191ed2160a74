// Stand-in for Minecraft: net.minecraft.world.item.InstrumentItem.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;

public class InstrumentItem extends Item {
    public InstrumentItem(Properties properties) {
        super(properties);
    }

    /** A stack of this item playing the given instrument. */
    public static ItemStack create(Item item, Holder<Instrument> instrument) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.INSTRUMENT, instrument);
        return stack;
    }
}
