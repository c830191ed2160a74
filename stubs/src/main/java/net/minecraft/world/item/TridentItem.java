// Stand-in for Minecraft: net.minecraft.world.item.TridentItem.
package net.minecraft.world.item;

/**
 * Adds nothing to Item in this stub, unlike Minecraft's trident, which can be charged and thrown.
 */
public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }
}
