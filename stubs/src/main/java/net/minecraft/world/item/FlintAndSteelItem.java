// Stand-in for Minecraft: net.minecraft.world.item.FlintAndSteelItem.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    /**
     * Using it on a block lights no fire here, unlike Minecraft.
     */
    public FlintAndSteelItem(Properties properties) {
        super(properties);
    }
}
