// Stand-in for Minecraft: fills new chunks; this one lays flat layers from the bottom up.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkGenerator {
    /** One layer: a block repeated for a number of levels. */
    public record Layer(BlockState state, int height) {}

    private final BiomeSource biomeSource;
    private final List<Layer> layers;

    public ChunkGenerator(BiomeSource biomeSource, List<Layer> layers) {
        this.biomeSource = biomeSource;
        this.layers = List.copyOf(layers);
    }

    /** Classic superflat: bedrock, two dirt, grass on top (surface at minY + 4). */
    public static ChunkGenerator flat(BiomeSource biomes) {
        return new ChunkGenerator(biomes, List.of(
                new Layer(net.minecraft.world.level.block.Blocks.BEDROCK.defaultBlockState(), 1),
                new Layer(net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState(), 2),
                new Layer(net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState(), 1)));
    }

    public BiomeSource getBiomeSource() { return biomeSource; }
    public List<Layer> layers() { return layers; }

    public void fill(LevelChunk chunk) {
        int y = chunk.getLevel().getMinBuildHeight();
        int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
        for (Layer l : layers) {
            for (int i = 0; i < l.height(); i++, y++) {
                for (int x = 0; x < 16; x++)
                    for (int z = 0; z < 16; z++)
                        chunk.setBlockState(new BlockPos(x0 + x, y, z0 + z), l.state());
            }
        }
        chunk.setUnsaved(false);
        chunk.changedBlocks().clear();
    }

    /** Top of the generated ground (the first free y). */
    public int surfaceY(int minY) {
        int y = minY;
        for (Layer l : layers) y += l.height();
        return y;
    }
}
