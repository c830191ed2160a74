// Stand-in for Minecraft: net.minecraft.world.inventory.AbstractContainerMenu (an open menu's slots).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<BiConsumer<Integer, ItemStack>> listeners = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    /** Listener told (slot index, new stack) whenever broadcastChanges finds a slot changed. */
    public void addSlotListener(BiConsumer<Integer, ItemStack> listener) { listeners.add(listener); }

    /** Sends every slot whose contents changed since the last call to the listeners. */
    public void broadcastChanges() {
        // Only slot contents are compared here; Minecraft's version also syncs the carried stack
        // and data slots.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            ItemStack before = remoteSlots.get(i);
            if (!ItemStack.matches(before, now)) {
                ItemStack copy = now.copy();
                remoteSlots.set(i, copy);
                for (BiConsumer<Integer, ItemStack> l : listeners) l.accept(i, copy);
            }
        }
    }

    public abstract boolean stillValid(Player player);
    public abstract ItemStack quickMoveStack(Player player, int index);

    public void removed(Player player) {}

    /** Moves the stack into slots [start, end); returns true when anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        // Minecraft merges into partial stacks only when the stack is stackable, and it fills at
        // most one empty slot before stopping; this stub spreads the remainder over every empty
        // slot in range.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack in = slot.getItem();
                if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                    int move = Math.min(stack.getCount(), slot.getMaxStackSize(in) - in.getCount());
                    if (move > 0) { in.grow(move); stack.shrink(move); slot.setChanged(); moved = true; }
                } else if (pass == 1 && in.isEmpty() && slot.mayPlace(stack)) {
                    int move = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                    slot.set(stack.split(move));
                    moved = true;
                }
            }
        }
        return moved;
    }

    public static boolean stillValidContainer(Container c, Player p) { return c.stillValid(p); }
}
