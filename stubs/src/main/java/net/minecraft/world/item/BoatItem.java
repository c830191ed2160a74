// Stand-in for Minecraft: net.minecraft.world.item.BoatItem.
package net.minecraft.world.item;

public class BoatItem extends Item {
    public BoatItem(Properties properties) {
        super(properties);
    }
}
