// Stand-in for Minecraft: net.minecraft.world.item.FishingRodItem.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    /**
     * Using it casts no bobber here, unlike Minecraft.
     */
    public FishingRodItem(Properties properties) {
        super(properties);
    }
}
