// Stand-in for Open Parties and Claims: the server's claims, kept in the world folder.
package xaero.pac.common.server.claims;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import xaero.pac.common.claims.action.api.ClaimingAction;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.claims.player.api.IPlayerClaimInfoAPI;
import xaero.pac.common.claims.player.api.IPlayerClaimPosListAPI;
import xaero.pac.common.claims.player.api.IPlayerDimensionClaimsAPI;
import xaero.pac.common.server.claims.action.listener.api.IClaimActionListenerAPI;
import xaero.pac.common.server.claims.action.listener.override.api.ClaimActionPermissionOverride;
import xaero.pac.common.server.claims.action.listener.override.api.ClaimActionPermissionOverrideType;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

/** Claims per dimension and chunk, owner names, and the action listeners. */
public final class ServerClaimsManager implements IServerClaimsManagerAPI, IServerClaimsManagerAPI.ActionListenerManager {
    private record Claim(UUID getPlayerId) implements IPlayerChunkClaimAPI {
    }

    private record Key(ResourceLocation dimension, int x, int z) {
    }

    private MinecraftServer server;
    private final Map<Key, Claim> claims = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final List<IClaimActionListenerAPI> listeners = new CopyOnWriteArrayList<>();

    public ServerClaimsManager(MinecraftServer server) {
        setServer(server);
    }

    /** The server running this world now: the claims are read from the world folder (one line a claim: dimension x z
     *  player name), while the mods register their listeners anew. */
    public void setServer(MinecraftServer server) {
        if (this.server == server) return;
        this.server = server;
        listeners.clear();
        claims.clear();
        try {
            if (Files.exists(file())) for (String line : Files.readAllLines(file())) {
                String[] w = line.split(" ", 5);
                names.put(UUID.fromString(w[3]), w[4]);
                claims.put(new Key(ResourceLocation.parse(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2])), new Claim(UUID.fromString(w[3])));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file() { return server.getWorldPath(LevelResource.ROOT).resolve("openpartiesandclaims/claims.txt"); }

    private void save() {
        try {
            Files.createDirectories(file().getParent());
            Files.write(file(), claims.entrySet().stream().map(e -> e.getKey().dimension() + " " + e.getKey().x() + " " + e.getKey().z()
                    + " " + e.getValue().getPlayerId() + " " + names.get(e.getValue().getPlayerId())).toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Nullable
    @Override
    public IPlayerChunkClaimAPI get(ResourceLocation dimension, int x, int z) {
        return claims.get(new Key(dimension, x, z));
    }

    @Override
    public void unclaim(ResourceLocation dimension, int x, int z) {
        claims.remove(new Key(dimension, x, z));
        save();
    }

    @Override
    public Stream<IPlayerClaimInfoAPI> getPlayerInfoStream() {
        return claims.values().stream().map(Claim::getPlayerId).distinct().map(this::getPlayerInfo);
    }

    @Override
    public IPlayerClaimInfoAPI getPlayerInfo(UUID playerId) {
        return new IPlayerClaimInfoAPI() {
            @Override
            public UUID getPlayerId() {
                return playerId;
            }

            @Override
            public String getPlayerUsername() {
                return names.getOrDefault(playerId, playerId.toString());
            }

            @Nullable
            @Override
            public IPlayerDimensionClaimsAPI getDimension(ResourceLocation dimension) {
                List<ChunkPos> owned = new ArrayList<>();
                claims.forEach((k, c) -> {
                    if (k.dimension().equals(dimension) && c.getPlayerId().equals(playerId)) owned.add(new ChunkPos(k.x(), k.z()));
                });
                if (owned.isEmpty()) return null;
                // Every chunk the owner holds in this dimension goes into one single list in this
                // stub, while Open Parties and Claims splits a dimension's claims into one list
                // per claim state.
                IPlayerClaimPosListAPI list = owned::stream;
                return () -> Stream.of(list);
            }
        };
    }

    @Override
    public ActionListenerManager getActionListenerManager() {
        return this;
    }

    @Override
    public void register(IClaimActionListenerAPI listener) {
        listeners.add(listener);
    }

    /** Puts a claim without asking listeners (loading saved claims, server claims). */
    public void claim(ResourceLocation dimension, UUID playerId, String playerName, int x, int z) {
        names.put(playerId, playerName);
        claims.put(new Key(dimension, x, z), new Claim(playerId));
        save();
    }

    @Nullable
    @Override
    public Component tryToClaim(ResourceLocation dimension, UUID playerId, String playerName, int x, int z) {
        IPlayerChunkClaimAPI existing = get(dimension, x, z);
        if (existing != null) return Component.literal(existing.getPlayerId().equals(playerId) ? "Already claimed by you." : "Already claimed.");
        Component refused = ask(playerId, dimension, x, z, ClaimingAction.CLAIM);
        if (refused != null) return refused;
        claim(dimension, playerId, playerName, x, z);
        for (IClaimActionListenerAPI l : listeners) l.handleSuccessfulClaimingAction(playerId, dimension, x, z, ClaimingAction.CLAIM, this, server);
        return null;
    }

    @Nullable
    @Override
    public Component tryToUnclaim(ResourceLocation dimension, UUID playerId, int x, int z) {
        IPlayerChunkClaimAPI existing = get(dimension, x, z);
        if (existing == null || !existing.getPlayerId().equals(playerId)) return Component.literal("Not your claim.");
        Component refused = ask(playerId, dimension, x, z, ClaimingAction.UNCLAIM);
        if (refused != null) return refused;
        unclaim(dimension, x, z);
        for (IClaimActionListenerAPI l : listeners) l.handleSuccessfulClaimingAction(playerId, dimension, x, z, ClaimingAction.UNCLAIM, this, server);
        return null;
    }

    @Nullable
    private Component ask(UUID playerId, ResourceLocation dimension, int x, int z, ClaimingAction action) {
        ClaimActionPermissionOverride current = ClaimActionPermissionOverride.NONE;
        for (IClaimActionListenerAPI l : listeners) {
            current = l.overrideClaimingActionPermission(playerId, dimension, x, z, action, this, current, server);
        }
        if (current.getType() != ClaimActionPermissionOverrideType.INTERRUPT) return null;
        return Objects.requireNonNullElse(current.getMessage(), Component.literal("Not allowed."));
    }
}
