// Stand-in for Minecraft: net.minecraft.commands.arguments.item.ItemInput.
package net.minecraft.commands.arguments.item;

import net.minecraft.world.item.Item;

/** The item named in a command. */
public class ItemInput {
    private final Item item;

    public ItemInput(Item item) { this.item = item; }

    public Item getItem() { return item; }
}
