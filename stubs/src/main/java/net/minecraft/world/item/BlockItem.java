// Stand-in for Minecraft: net.minecraft.world.item.BlockItem (the item that places a block).
package net.minecraft.world.item;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private static final List<BlockItem> ALL = new CopyOnWriteArrayList<>();
    private final Supplier<Block> block;

    public BlockItem(Block block, Properties properties) {
        this(() -> block, properties);
    }

    /** The block is looked up when first asked for, so items can be made before their blocks. */
    BlockItem(Supplier<Block> block, Properties properties) {
        super(properties);
        this.block = block;
        ALL.add(this);
    }

    public Block getBlock() { return block.get(); }

    @Override public String getDescriptionId() {
        Block b = getBlock();
        return b != null ? b.getDescriptionId() : super.getDescriptionId();
    }

    /** The item placing this block, or AIR when there is none. */
    static Item forBlock(Block block) {
        for (BlockItem i : ALL) if (i.getBlock() == block) return i;
        return Items.AIR;
    }
}
