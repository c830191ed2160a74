// Stand-in for Open Parties and Claims: xaero.pac.common.server.api.OpenPACServerAPI.
package xaero.pac.common.server.api;

import java.util.Map;
import java.util.HashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import xaero.pac.common.server.claims.ServerClaimsManager;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

/** Entry point to one server's claims. */
public final class OpenPACServerAPI {
    /** One per world folder; a new server of the world reads its claims from the folder again. */
    private static final Map<String, OpenPACServerAPI> APIS = new HashMap<>();

    private final ServerClaimsManager claims;

    private OpenPACServerAPI(MinecraftServer server) {
        this.claims = new ServerClaimsManager(server);
    }

    public static synchronized OpenPACServerAPI get(MinecraftServer server) {
        String world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().toString();
        OpenPACServerAPI api = APIS.computeIfAbsent(world, w -> new OpenPACServerAPI(server));
        api.claims.setServer(server);
        return api;
    }

    public IServerClaimsManagerAPI getServerClaimsManager() {
        return claims;
    }
}
