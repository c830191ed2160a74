// Stand-in for Minecraft: net.minecraft.world.item.MapItem.
package net.minecraft.world.item;

public class MapItem extends Item {
    public MapItem(Properties properties) {
        super(properties);
    }
}
