// Stand-in for Minecraft: net.minecraft.server.level.ServerLevel (a level on the server: its players, saved data, particles).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerLevel extends Level {
    /** A particle burst sent to clients, recorded instead of drawn. */
    public record SentParticles(ParticleOptions type, double x, double y, double z, int count,
                                double xDist, double yDist, double zDist, double speed) {}

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final List<SentParticles> particles = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type,
                       ChunkGenerator generator, DimensionDataStorage dataStorage) {
        super(dimension, type, server.registryAccess(), false, generator);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    @Override public MinecraftServer getServer() { return server; }
    public Difficulty getDifficulty() { return server.getDifficulty(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    public void addPlayer(ServerPlayer player) { addFreshEntity(player); }
    public void removePlayer(ServerPlayer player) { getAllEntities().remove(player); }

    public Entity getEntity(UUID id) {
        for (Entity e : getAllEntities()) if (e.getUUID().equals(id)) return e;
        return null;
    }

    public ServerPlayer getPlayerByUUID(UUID id) {
        for (ServerPlayer p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** Ticks every entity (players between PlayerTickEvent.Pre and Post) and drops the removed ones. */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(getAllEntities())) {
            if (e.isRemoved()) continue;
            if (e instanceof ServerPlayer p) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
                p.tick();
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
            } else {
                e.tick();
            }
        }
        pruneEntities();
    }

    public int sendParticles(ParticleOptions type, double x, double y, double z, int count,
                             double xDist, double yDist, double zDist, double speed) {
        particles.add(new SentParticles(type, x, y, z, count, xDist, yDist, zDist, speed));
        // Counts every player in the level whatever the distance, where Minecraft counts only the
        // players near enough to be sent the particles.
        return players().size();
    }

    public boolean sendParticles(ServerPlayer player, ParticleOptions type, boolean force, double x, double y, double z,
                                 int count, double xDist, double yDist, double zDist, double speed) {
        // The force flag is ignored and no distance is checked here, unlike Minecraft, which sends
        // only within a range that force widens.
        if (player.level() != this) return false;
        particles.add(new SentParticles(type, x, y, z, count, xDist, yDist, zDist, speed));
        return true;
    }

    /** Every particle burst sent so far, oldest first. */
    public List<SentParticles> sentParticles() { return particles; }
}
