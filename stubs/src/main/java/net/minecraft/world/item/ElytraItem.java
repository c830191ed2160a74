// Stand-in for Minecraft: net.minecraft.world.item.ElytraItem.
package net.minecraft.world.item;

public class ElytraItem extends Item {
    public ElytraItem(Properties properties) {
        super(properties);
    }
}
