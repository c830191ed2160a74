// Stand-in for Minecraft: a 16-wide column of sections plus its block entities.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Where blocks were set since the chunk was generated: what a save keeps. */
    private final Set<BlockPos> changed = new LinkedHashSet<>();
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new LevelChunkSection[level.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    public LevelChunkSection[] getSections() { return sections; }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
    public Set<BlockPos> changedBlocks() { return changed; }
    public boolean isUnsaved() { return unsaved; }
    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }

    private LevelChunkSection section(int y) {
        int i = (y - level.getMinBuildHeight()) >> 4;
        return i < 0 || i >= sections.length ? null : sections[i];
    }

    public BlockState getBlockState(BlockPos p) {
        LevelChunkSection s = section(p.getY());
        return s == null ? Blocks.AIR.defaultBlockState() : s.getBlockState(p.getX(), p.getY(), p.getZ());
    }

    /** Stores the state and returns the old one, or null when y is outside the build height. */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        LevelChunkSection s = section(p.getY());
        if (s == null) return null;
        // Marks the chunk unsaved and returns the old state even when it equals the new one;
        // Minecraft's LevelChunk returns null when the state is unchanged.
        unsaved = true;
        changed.add(p.immutable());
        // Neither heightmaps nor block entities are updated, unlike Minecraft's LevelChunk.
        return s.setBlockState(p.getX(), p.getY(), p.getZ(), state);
    }

    public BlockEntity getBlockEntity(BlockPos p) { return blockEntities.get(p); }

    public void setBlockEntity(BlockEntity be) {
        BlockEntity old = blockEntities.put(be.getBlockPos(), be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(level);
        be.clearRemoved();
        unsaved = true;
    }

    public BlockEntity removeBlockEntity(BlockPos p) {
        BlockEntity be = blockEntities.remove(p);
        if (be != null) { be.setRemoved(); unsaved = true; }
        return be;
    }
}
