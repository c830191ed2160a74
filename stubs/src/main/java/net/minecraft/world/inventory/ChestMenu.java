// Stand-in for Minecraft: net.minecraft.world.inventory.ChestMenu (rows of a container over the player's inventory).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public ChestMenu(int id, Inventory playerInventory, Container container, int rows) {
        super(id);
        this.container = container;
        this.rows = rows;
        // Minecraft checks that the container holds at least rows × 9 slots; this stub does not.
        container.startOpen(playerInventory.player);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < 9; c++) addSlot(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        int top = 18 + rows * 18 + 13;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) addSlot(new Slot(playerInventory, c + r * 9 + 9, 8 + c * 18, top + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(playerInventory, c, 8 + c * 18, top + 58));
    }

    public static ChestMenu threeRows(int id, Inventory inv) { return new ChestMenu(id, inv, new SimpleContainer(27), 3); }
    public static ChestMenu threeRows(int id, Inventory inv, Container c) { return new ChestMenu(id, inv, c, 3); }
    public static ChestMenu sixRows(int id, Inventory inv, Container c) { return new ChestMenu(id, inv, c, 6); }

    public Container getContainer() { return container; }
    public int getRowCount() { return rows; }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack in = slot.getItem();
        ItemStack before = in.copy();
        int own = rows * 9;
        boolean moved = index < own ? moveItemStackTo(in, own, slots.size(), true) : moveItemStackTo(in, 0, own, false);
        if (!moved) return ItemStack.EMPTY;
        if (in.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return before;
    }

    @Override public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
