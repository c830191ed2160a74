// Stand-in for FTB Chunks: the claims of one world, kept in its folder, and its teams.
package dev.ftb.mods.ftbchunks.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;

/** One per world folder, its teams kept for the JVM's life; a new server of the world reads the claims from the folder again. */
public final class ClaimedChunkManager {
    private static final Map<String, ClaimedChunkManager> BY_WORLD = new HashMap<>();

    private final Map<ChunkDimPos, ClaimedChunk> claims = new LinkedHashMap<>();
    /** Each player's team data: a personal team unless the player joined another's. */
    private final Map<UUID, ChunkTeamData> teams = new HashMap<>();
    private final Map<UUID, ChunkTeamData> personal = new HashMap<>();

    private MinecraftServer server;

    private ClaimedChunkManager() {}

    public static synchronized ClaimedChunkManager of(@Nullable MinecraftServer server) {
        String world = server == null ? "" : server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().toString();
        ClaimedChunkManager m = BY_WORLD.computeIfAbsent(world, w -> new ClaimedChunkManager());
        if (server != null && m.server != server) m.load(server);
        return m;
    }

    /** One line a claim: dimension x z team-id owner-id short-name; each team is its owner's personal team. */
    private Path file() { return server.getWorldPath(LevelResource.ROOT).resolve("ftbchunks/claims.txt"); }

    private synchronized void load(MinecraftServer server) {
        this.server = server;
        claims.clear();
        try {
            if (Files.exists(file())) for (String line : Files.readAllLines(file())) {
                String[] w = line.split(" ", 6);
                ChunkTeamData data = personal.computeIfAbsent(UUID.fromString(w[4]),
                        id -> new ChunkTeamData(this, new ChunkTeamData.Team(UUID.fromString(w[3]), id, w[5])));
                ChunkDimPos pos = new ChunkDimPos(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(w[0])), Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                claims.put(pos, new ClaimedChunk(data, pos));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void save() {
        if (server == null) return;
        try {
            Files.createDirectories(file().getParent());
            Files.write(file(), claims.values().stream().map(c -> c.getPos().dimension().location() + " " + c.getPos().x() + " " + c.getPos().z()
                    + " " + c.getTeamData().getTeam().getId() + " " + c.getTeamData().getTeam().getOwner() + " " + c.getTeamData().getTeam().getShortName()).toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Nullable
    public synchronized ClaimedChunk getChunk(ChunkDimPos pos) { return claims.get(pos); }

    public synchronized Collection<ClaimedChunk> getAllClaimedChunks() { return List.copyOf(claims.values()); }

    /** The team data the player claims with. */
    public synchronized ChunkTeamData getOrCreateData(ServerPlayer player) {
        return teams.computeIfAbsent(player.getUUID(), id -> personalData(player));
    }

    synchronized boolean put(ClaimedChunk chunk) {
        if (claims.putIfAbsent(chunk.getPos(), chunk) != null) return false;
        save();
        return true;
    }

    @Nullable
    synchronized ClaimedChunk remove(ChunkDimPos pos, ChunkTeamData owner) {
        ClaimedChunk c = claims.get(pos);
        if (c == null || c.getTeamData() != owner) return null;
        claims.remove(pos);
        save();
        return c;
    }

    private ChunkTeamData personalData(ServerPlayer player) {
        return personal.computeIfAbsent(player.getUUID(), id -> new ChunkTeamData(this, new ChunkTeamData.Team(
                UUID.nameUUIDFromBytes(("ftbteam:" + id).getBytes(StandardCharsets.UTF_8)), id, player.getGameProfile().getName())));
    }

    // Entry points for the console and tests: what a player does in the claim map.

    /** The player claims the chunk at {@code pos} in their current dimension; false if it is already claimed. */
    public static boolean claim(ServerPlayer player, ChunkPos pos) {
        return of(player.getServer()).getOrCreateData(player)
                .claim(player.createCommandSourceStack(), new ChunkDimPos(player.level().dimension(), pos.x, pos.z), true);
    }

    /** The player frees the chunk at {@code pos} in their current dimension; false if their team doesn't hold it. */
    public static boolean unclaim(ServerPlayer player, ChunkPos pos) {
        return of(player.getServer()).getOrCreateData(player)
                .unclaim(player.createCommandSourceStack(), new ChunkDimPos(player.level().dimension(), pos.x, pos.z), true);
    }

    /** {@code member} joins {@code owner}'s team (their own team when the same player); later claims are the team's. */
    public static void joinTeam(ServerPlayer member, ServerPlayer owner) {
        ClaimedChunkManager m = of(member.getServer());
        synchronized (m) {
            m.teams.put(member.getUUID(), member == owner ? m.personalData(member) : m.getOrCreateData(owner));
        }
    }
}
