// Stand-in for Minecraft: the loaded chunks of a level, generating them on first use.
package net.minecraft.world.level.chunk;

import java.util.Collection;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;
    private final ChunkGenerator generator;
    private final Long2ObjectLinkedOpenHashMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();

    public ChunkSource(Level level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    public Level getLevel() { return level; }
    public ChunkGenerator getGenerator() { return generator; }

    /** The chunk if it is loaded, else null. */
    public LevelChunk getChunkNow(int x, int z) { return chunks.get(ChunkPos.asLong(x, z)); }

    /** The chunk, loading (generating) it if needed. */
    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk c = chunks.get(key);
        if (c == null) {
            c = new LevelChunk(level, new ChunkPos(x, z));
            if (generator != null) generator.fill(c);
            chunks.put(key, c);
        }
        return c;
    }

    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.asLong(x, z)); }
    public Collection<LevelChunk> loadedChunks() { return chunks.values(); }
    public int getLoadedChunksCount() { return chunks.size(); }
}
