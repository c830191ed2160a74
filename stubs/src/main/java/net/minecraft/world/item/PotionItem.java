// Stand-in for Minecraft: net.minecraft.world.item.PotionItem.
package net.minecraft.world.item;

public class PotionItem extends Item {
    public PotionItem(Properties properties) {
        super(properties);
    }
}
