// Stand-in for Minecraft: net.minecraft.world.item.SpyglassItem.
package net.minecraft.world.item;

/**
 * Adds nothing to Item in this stub, unlike Minecraft's spyglass, which zooms while held.
 */
public class SpyglassItem extends Item {
    public SpyglassItem(Properties properties) {
        super(properties);
    }
}
