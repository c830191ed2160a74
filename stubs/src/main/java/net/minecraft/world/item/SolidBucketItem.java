// Stand-in for Minecraft: net.minecraft.world.item.SolidBucketItem (a bucket that places a solid block, e.g. powder snow).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class SolidBucketItem extends BlockItem {
    public SolidBucketItem(Block block, Properties properties) {
        super(block, properties);
    }
}
