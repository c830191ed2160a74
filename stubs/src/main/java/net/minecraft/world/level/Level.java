// Stand-in for Minecraft: a world: its chunks of block states and block entities, entities, time and sounds.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    /** setBlock flags. */
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_ALL = 3;

    /** A sound that was played (recorded, never heard). */
    public record PlayedSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                              float volume, float pitch) {}

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final ChunkSource chunkSource;
    private final List<Entity> entities = new ArrayList<>();
    private final List<PlayedSound> sounds = new ArrayList<>();
    private DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;

    public Level(ResourceKey<Level> dimension, DimensionType type, RegistryAccess registryAccess,
                 boolean isClientSide, ChunkGenerator generator) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.chunkSource = new ChunkSource(this, generator);
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public MinecraftServer getServer() { return null; }
    @Override public boolean isClientSide() { return isClientSide; }
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    // --- time ---
    @Override public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { this.dayTime = time; }
    public void setGameTime(long time) { this.gameTime = time; }
    /**
     * Only the time of day is tested here, whereas Minecraft's isDay is false in a fixed-time
     * dimension and otherwise checks how dark the sky is.
     */
    public boolean isDay() { return dayTime % 24000L < 12000L; }
    public boolean isNight() { return !isDay(); }

    // --- heights ---
    @Override public int getMinBuildHeight() { return dimensionType.minY(); }
    @Override public int getHeight() { return dimensionType.height(); }
    /**
     * Fixed at 63 here, whereas a Minecraft server level takes its sea level from its chunk
     * generator.
     */
    public int getSeaLevel() { return 63; }

    // --- chunks and blocks ---
    public ChunkSource getChunkSource() { return chunkSource; }
    public LevelChunk getChunk(int x, int z) { return chunkSource.getChunk(x, z); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean isLoaded(BlockPos pos) { return chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean hasChunkAt(BlockPos pos) { return isLoaded(pos); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this gives plain air, where Minecraft gives void air.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? null : getChunkAt(pos).getBlockEntity(pos);
    }

    /**
     * Puts the state at pos. When the block changes, the old block's onRemove runs (it drops its block
     * entity), a new block entity is made for an entity block, and the new block's onPlace runs.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state);
        if (old == null || old == state) return false;
        BlockBehaviour.callOnRemove(old, this, pos, state, false);
        if (!(state.getBlock() instanceof EntityBlock)) chunk.removeBlockEntity(pos);
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = chunk.getBlockEntity(pos);
            if (be == null || !be.getType().isValid(state)) {
                be = eb.newBlockEntity(pos, state);
                if (be != null) {
                    chunk.setBlockEntity(be);
                    be.onLoad();
                }
            } else {
                be.setBlockState(state);
            }
        }
        // Unlike Minecraft, neighbours get no neighborChanged or shape updates, light is not
        // recalculated and the client flag is ignored; only the event below is posted.
        BlockBehaviour.callOnPlace(state, this, pos, old, false);
        // The game tells the neighbours of a changed block on the server, firing NeighborNotifyEvent (fire spreading is one).
        if ((flags & UPDATE_NEIGHBORS) != 0 && !isClientSide)
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.NeighborNotifyEvent(this, pos, state));
        return true;
    }

    public boolean setBlock(BlockPos pos, BlockState state) { return setBlock(pos, state, UPDATE_ALL); }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, UPDATE_ALL); }

    @Override
    public boolean removeBlock(BlockPos pos, boolean moving) {
        // moving is ignored here, while Minecraft adds the moved-by-piston flag to the update.
        return setBlock(pos, getFluidState(pos).createLegacyBlock().isAir()
                ? Blocks.AIR.defaultBlockState() : getFluidState(pos).createLegacyBlock(), UPDATE_ALL);
    }

    /** Breaks the block (no drops are made here; the caller spawns them). */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // Plain air replaces even a waterlogged block here, where Minecraft leaves the fluid
        // behind, and no break effect or block-destroy game event is sent.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
    }

    public void setBlockEntity(BlockEntity be) {
        if (!isOutsideBuildHeight(be.getBlockPos())) getChunkAt(be.getBlockPos()).setBlockEntity(be);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).removeBlockEntity(pos);
    }

    /** A block entity's data changed: its chunk needs saving. */
    public void blockEntityChanged(BlockPos pos) {
        LevelChunk c = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (c != null) c.setUnsaved(true);
    }

    /** Sends a block event to the block entity at pos. */
    public boolean blockEvent(BlockPos pos, Block block, int id, int param) {
        BlockEntity be = getBlockEntity(pos);
        // The block entity is called directly and its result returned, whereas Minecraft's
        // blockEvent returns nothing, goes through the block's triggerEvent, and a server level
        // queues it to run later in the tick.
        return getBlockState(pos).is(block) && be != null && be.triggerEvent(id, param);
    }

    /** Runs the tickers of every block entity in the loaded chunks. */
    public void tickBlockEntities() {
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk c : chunkSource.loadedChunks()) all.addAll(c.getBlockEntities().values());
        for (BlockEntity be : all) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock eb) tick(eb, state, be);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tick(EntityBlock eb, BlockState state, T be) {
        BlockEntityTicker<T> ticker = eb.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    public boolean canSeeSky(BlockPos pos) {
        // Minecraft decides this from the sky light level at pos rather than by scanning the
        // column above for occluding blocks.
        if (!dimensionType.hasSkyLight()) return false;
        for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
            BlockState s = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (!s.isAir() && s.canOcclude()) return false;
        }
        return true;
    }

    /** The first y above the highest block that matches the heightmap's rule, in x/z's column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    // --- entities ---
    /** Adds the entity; EntityJoinLevelEvent fires first and may keep it out. */
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return true;
        entity.setLevel(this);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.add(entity);
        return true;
    }

    /** Drops entities that were removed. */
    public void pruneEntities() { entities.removeIf(Entity::isRemoved); }

    public List<Entity> getAllEntities() { return entities; }

    public static AABB boxOf(Entity e) {
        double w = e.getBbWidth() / 2.0;
        return new AABB(e.getX() - w, e.getY(), e.getZ() - w, e.getX() + w, e.getY() + e.getBbHeight(), e.getZ() + w);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (!e.isRemoved() && cls.isInstance(e) && boxOf(e).intersects(box)) {
                T t = cls.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) { return getEntitiesOfClass(cls, box, e -> true); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntitiesOfClass(Entity.class, box, filter)) if (e != except) out.add(e);
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }

    // --- sounds ---
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new PlayedSound(except, x, y, z, sound, source, volume, pitch));
        if (sounds.size() > 256) sounds.remove(0);
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source) {
        playSound(except, pos, sound, source, 1.0F, 1.0F);
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playSound(Player except, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos, sound.value(), source, volume, pitch);
    }

    /** The sounds played so far (the most recent 256). */
    public List<PlayedSound> playedSounds() { return sounds; }

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
