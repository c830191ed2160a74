// Stand-in for Minecraft: net.minecraft.world.item.DiggerItem.
package net.minecraft.world.item;

public class DiggerItem extends Item {
    public DiggerItem(Properties properties) {
        super(properties);
    }
}
