// Stand-in for Minecraft: net.minecraft.world.item.BannerPatternItem.
package net.minecraft.world.item;

public class BannerPatternItem extends Item {
    /**
     * Minecraft also takes the tag of patterns the item provides; none here.
     */
    public BannerPatternItem(Properties properties) {
        super(properties);
    }
}
