// Stand-in for Minecraft: net.minecraft.world.item.CompassItem.
package net.minecraft.world.item;

public class CompassItem extends Item {
    /**
     * Using it on a lodestone links nothing here, unlike Minecraft.
     */
    public CompassItem(Properties properties) {
        super(properties);
    }
}
