// Stand-in for Open Parties and Claims: xaero.pac.common.server.api.OpenPACServerAPI.
package xaero.pac.common.server.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import xaero.pac.common.server.claims.ServerClaimsManager;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

/** Entry point to one server's claims. */
public final class OpenPACServerAPI {
    private static final Map<MinecraftServer, OpenPACServerAPI> APIS = new WeakHashMap<>();

    private final ServerClaimsManager claims;

    private OpenPACServerAPI(MinecraftServer server) {
        this.claims = new ServerClaimsManager(server);
    }

    public static synchronized OpenPACServerAPI get(MinecraftServer server) {
        return APIS.computeIfAbsent(server, OpenPACServerAPI::new);
    }

    public IServerClaimsManagerAPI getServerClaimsManager() {
        return claims;
    }
}
