// Stand-in for Minecraft: a saved block arrangement, with one or more palettes of blocks.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final List<Palette> palettes = new ArrayList<>();
    private BlockPos size = BlockPos.ZERO;

    public BlockPos getSize() { return size; }
    public void setSize(BlockPos size) { this.size = size; }

    public void addPalette(List<StructureBlockInfo> blocks) { palettes.add(new Palette(blocks)); }

    /** The palettes; the game-test runner places the first. */
    public List<Palette> palettes() { return java.util.Collections.unmodifiableList(palettes); }

    public static final class Palette {
        private final List<StructureBlockInfo> blocks;

        public Palette(List<StructureBlockInfo> blocks) { this.blocks = List.copyOf(blocks); }

        public List<StructureBlockInfo> blocks() { return blocks; }
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}
}
