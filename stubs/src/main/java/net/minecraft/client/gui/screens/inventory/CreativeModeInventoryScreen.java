// Stand-in for Minecraft: net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen, the creative inventory.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public CreativeModeInventoryScreen(Player player) {
        // Shows the player's inventory menu, without the real creative tabs.
        super(player.inventoryMenu, player.getInventory(), Component.translatable("itemGroup.inventory"));
        this.imageWidth = 195;
        this.imageHeight = 136;
    }
}
