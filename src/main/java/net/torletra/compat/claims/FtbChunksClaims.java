/*
 * Bills FTB Chunks claims through LandService, reaching every FTB Chunks class only by reflection.
 * install attaches proxy listeners to the AFTER_CLAIM and AFTER_UNCLAIM event fields and registers
 * a provider instance. afterClaim charges through LandService.onClaimed and, when the claim is
 * unpaid, queues an unclaim for a later tick. afterUnclaim releases the ledger entry. release and
 * reconcile fetch the FTB Chunks manager through FTBChunksAPI to foreclose one chunk or to bring
 * the ClaimLedger in line with existing claims. Each member lookup goes through callAny, which
 * takes the first public method whose name and argument types fit, so differing API shapes are
 * accepted.
 */
package net.torletra.compat.claims;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.torletra.TorleTra;
import net.torletra.config.TorleTraConfig;
import net.torletra.land.ClaimLedger;
import net.torletra.land.ClaimProvider;
import net.torletra.land.LandService;

/**
 * FTB Chunks integration, done entirely through reflection. Listeners are attached to FTB Chunks'
 * claim/unclaim events; claims that aren't paid for are unclaimed again on the next server tick.
 */
public final class FtbChunksClaims implements ClaimProvider {
    public static final String MOD_ID = "ftbchunks";
    /** The event holder class has lived in different packages; the first one found is used. */
    private static final String[] EVENT_CLASSES = {"dev.ftb.mods.ftbchunks.api.event.ClaimedChunkEvent",
            "dev.ftb.mods.ftbchunks.event.ClaimedChunkEvent"};
    /**
     * Shared by all install calls; it becomes true only after both listen calls have succeeded, so
     * an install that fails before that point attaches listeners again next time.
     */
    private static boolean listening;

    private FtbChunksClaims() {}

    /**
     * Each call makes a new provider instance. Any Throwable from the class lookup, the listener
     * setup or registration is caught and logged as a warning, and LandService.register is skipped
     * when the failure comes before it.
     */
    public static void install(MinecraftServer server) {
        FtbChunksClaims self = new FtbChunksClaims();
        try {
            // Event listeners are static; attach them only once per JVM.
            if (!listening) {
                Class<?> events = firstClass(EVENT_CLASSES);
                listen(events, "AFTER_CLAIM", FtbChunksClaims::afterClaim);
                listen(events, "AFTER_UNCLAIM", FtbChunksClaims::afterUnclaim);
                listening = true;
            }
            LandService.register(self);
        } catch (Throwable t) {
            TorleTra.LOGGER.warn("Quest Bridge: FTB Chunks found, but its API didn't match ({}). Claims made with FTB Chunks won't be charged. Please report the FTB Chunks version.",
                    t.toString());
        }
    }

    /**
     * The land account is keyed "ftbteam:<team id>", so every member of a team bills to one
     * account. The owner UUID is the team owner if one is exposed, else the acting player, else
     * the team id. The name is the player's profile name, or the team name when there is no
     * player, as with a console or server source.
     */
    private static void afterClaim(CommandSourceStack source, Object chunk) throws Exception {
        if (!TorleTraConfig.CHARGE_OTHER_CLAIM_MODS.get()) return;
        MinecraftServer server = source.getServer();
        Pos pos = pos(chunk);
        Object teamData = call(chunk, "getTeamData");
        Team team = team(teamData);
        ServerPlayer player = source.getPlayer();
        UUID ownerUUID = team.owner != null ? team.owner : (player != null ? player.getUUID() : team.id);
        String ownerName = player != null ? player.getGameProfile().getName() : team.name;
        boolean paid = LandService.onClaimed(server, "ftbchunks", pos.dim, pos.x, pos.z, "ftbteam:" + team.id, player,
                ownerUUID, ownerName, team.name + " Land");
        if (!paid) {
            // Unpaid: undo the claim once the current event has finished.
            Object rawPos = call(chunk, "getPos");
            // A TickTask for the current tick count runs from the server's task queue after this
            // listener returns; its own catch is needed because it runs outside the proxy's error
            // handling.
            server.tell(new TickTask(server.getTickCount(), () -> {
                try {
                    callUnclaim(teamData, source, rawPos);
                } catch (Exception e) {
                    TorleTra.LOGGER.warn("Could not revert unpaid FTB Chunks claim: {}", e.toString());
                }
            }));
        }
    }

    /**
     * Unlike afterClaim, this does not check CHARGE_OTHER_CLAIM_MODS, so ledger entries are
     * released even while charging is off.
     */
    private static void afterUnclaim(CommandSourceStack source, Object chunk) throws Exception {
        Pos pos = pos(chunk);
        LandService.onReleased(source.getServer(), pos.dim, pos.x, pos.z, source.getPlayer());
    }

    @Override public String id() { return "ftbchunks"; }
    @Override public String displayName() { return "FTB Chunks"; }

    /**
     * Forecloses a chunk by calling FTB Chunks' own server-side unclaim with {@code sync=true}, so the
     * change is broadcast to clients.
     */
    @Override public boolean release(MinecraftServer server, String dim, int x, int z) {
        // Returns false only when a reflective step throws; the exception is logged with the
        // dimension and coordinates.
        try {
            Object manager = manager();
            Object cdp = chunkDimPos(dim, x, z);
            Object chunk = callAny(manager, new String[]{"getChunk"}, cdp);
            if (chunk == null) return true;     // nothing claimed there: already free.
            // The unclaim goes through the current claimant's own team data, run with the server's
            // command source.
            callUnclaim(call(chunk, "getTeamData"), server.createCommandSourceStack(), cdp);
            return true;
        } catch (Exception e) {
            TorleTra.LOGGER.warn("FTB Chunks foreclosure failed for {} {},{}: {}", dim, x, z, e.toString());
            return false;
        }
    }

    /**
     * Adopts existing FTB Chunks claims into the ledger (team-keyed, "ftbteam:&lt;id&gt;") and drops
     * ledger entries whose chunk is no longer claimed.
     */
    @Override public void reconcile(MinecraftServer server) {
        // Returns without changing the ledger when charging is off or when the claim list can't be
        // read.
        if (!TorleTraConfig.CHARGE_OTHER_CLAIM_MODS.get()) return;
        Collection<?> claims;
        try {
            // Tries getAllClaimedChunks first, then getClaimedChunks; the result must be a
            // Collection or the cast throws into the catch.
            claims = (Collection<?>) callAny(manager(), new String[]{"getAllClaimedChunks", "getClaimedChunks"});
        } catch (Exception e) {
            TorleTra.LOGGER.info("Quest Bridge: can't list existing FTB Chunks claims ({}); only new claims will pay rent", e.toString());
            return;
        }
        ClaimLedger ledger = ClaimLedger.get(server);
        // Keys have the form "dim|x|z", e.g. "minecraft:overworld|3|-7", and are matched against
        // ledger entries in the pruning step below.
        Set<String> live = new HashSet<>();
        // Pruning runs only when every claim was read; otherwise a claim that failed to parse
        // would be missing from live, and its ledger entry would be removed.
        boolean complete = true;
        for (Object chunk : claims) {
            try {
                Pos p = pos(chunk);
                live.add(p.dim + "|" + p.x + "|" + p.z);
                // A chunk that already has any ledger entry is left as it is; only unrecorded
                // claims are adopted.
                if (ledger.get(p.dim, p.x, p.z) != null) continue;
                Team team = team(call(chunk, "getTeamData"));
                String key = "ftbteam:" + team.id;
                // The account owner falls back to the team id when the team exposes no owner.
                LandService.landAccount(server, key, team.owner != null ? team.owner : team.id, team.name, team.name + " Land");
                ledger.put(new ClaimLedger.Entry(p.dim, p.x, p.z, "ftbchunks", key));
            } catch (Exception ex) {
                complete = false;
                TorleTra.LOGGER.warn("Quest Bridge: couldn't read an existing FTB Chunks claim: {}", ex.toString());
            }
        }
        // Only entries recorded under the "ftbchunks" provider are checked, and each one whose
        // chunk is not in live is removed.
        if (complete) for (ClaimLedger.Entry e : ledger.byProvider("ftbchunks"))
            if (!live.contains(e.dim() + "|" + e.x() + "|" + e.z())) ledger.remove(e.dim(), e.x(), e.z());
    }

    /** Receives the command source and the {@code ClaimedChunk} of one FTB Chunks event. */
    private interface Handler { void handle(CommandSourceStack source, Object chunk) throws Exception; }

    /**
     * dim holds the dimension id in string form, e.g. "minecraft:overworld"; x and z are chunk
     * coordinates.
     */
    private record Pos(String dim, int x, int z) {}
    /** {@code owner} = the FTB team's owner, when the team exposes one. */
    private record Team(UUID id, @Nullable UUID owner, String name) {}

    /**
     * Reads the dimension key from the chunk's position object. It first tries chunkPos or
     * getChunkPos and casts the result to ChunkPos; if that lookup or cast throws, it reads x/getX
     * and z/getZ as Numbers instead.
     */
    private static Pos pos(Object claimedChunk) throws Exception {
        Object chunkPos = call(claimedChunk, "getPos");
        Object dimKey = callAny(chunkPos, new String[]{"dimension", "getDimension"});
        String dim = ((ResourceKey<?>) dimKey).location().toString();
        try {
            ChunkPos chunkPosObj = (ChunkPos) callAny(chunkPos, new String[]{"chunkPos", "getChunkPos"});
            return new Pos(dim, chunkPosObj.x, chunkPosObj.z);
        } catch (Exception noChunkPos) {
            int x = ((Number) callAny(chunkPos, new String[]{"x", "getX"})).intValue();
            int z = ((Number) callAny(chunkPos, new String[]{"z", "getZ"})).intValue();
            return new Pos(dim, x, z);
        }
    }

    /**
     * Name sources are tried in the order short name, display name, name, and a Component result
     * is flattened with getString. If none exists, the name is "Team " plus the first 8 characters
     * of the id, e.g. "Team 1a2b3c4d". A missing getOwner leaves owner null instead of failing.
     */
    private static Team team(Object chunkTeamData) throws Exception {
        Object team = call(chunkTeamData, "getTeam");
        UUID id = (UUID) callAny(team, new String[]{"getId", "getTeamId"});
        UUID owner = null;
        try { owner = (UUID) callAny(team, new String[]{"getOwner"}); } catch (Exception noOwner) { }
        String name;
        try {
            Object n = callAny(team, new String[]{"getShortName", "getDisplayName", "getName"});
            name = n instanceof Component c ? c.getString() : String.valueOf(n);
        } catch (Exception e) { name = "Team " + id.toString().substring(0, 8); }
        return new Team(id, owner, name);
    }

    /** {@code FTBChunksAPI.api().getManager()}. */
    private static Object manager() throws Exception {
        // getMethod("api").invoke(null) requires api to be a public static method.
        Class<?> apiClass = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI");
        Object api = apiClass.getMethod("api").invoke(null);
        return call(api, "getManager");
    }

    /**
     * Builds a {@code ChunkDimPos} for {@code (dim, x, z)} via reflection, accepting either the
     * {@code (ResourceKey, int, int)} or the {@code (ResourceKey, ChunkPos)} constructor.
     */
    private static Object chunkDimPos(String dim, int x, int z) throws Exception {
        // ResourceLocation.parse throws on a malformed dimension id; the constructors are scanned
        // in getConstructors order, and the first one of either accepted shape is used.
        Class<?> cdp = Class.forName("dev.ftb.mods.ftblibrary.math.ChunkDimPos");
        ResourceKey<Level> dk = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dim));
        for (Constructor<?> ctor : cdp.getConstructors()) {
            Class<?>[] p = ctor.getParameterTypes();
            if (p.length == 3 && p[0].isAssignableFrom(ResourceKey.class) && p[1] == int.class && p[2] == int.class) {
                return ctor.newInstance(dk, x, z);
            }
            if (p.length == 2 && p[0].isAssignableFrom(ResourceKey.class) && p[1] == ChunkPos.class) {
                return ctor.newInstance(dk, new ChunkPos(x, z));
            }
        }
        throw new NoSuchMethodException("ChunkDimPos(ResourceKey, int, int)");
    }

    /** Calls the first 3-arg {@code ChunkTeamData.unclaim(source, pos, sync)} with {@code sync=true}. */
    private static void callUnclaim(Object chunkTeamData, CommandSourceStack source, Object chunkDimPos) throws Exception {
        // Only the name and the count of 3 parameters are checked, so the first such method in
        // getMethods order is invoked with (source, pos, true).
        for (Method m : chunkTeamData.getClass().getMethods()) {
            if (m.getName().equals("unclaim") && m.getParameterCount() == 3) {
                m.invoke(chunkTeamData, source, chunkDimPos, true);
                return;
            }
        }
        throw new NoSuchMethodException("ChunkTeamData.unclaim(source, pos, sync)");
    }

    /**
     * Tries names in array order and returns the first that loads; when none loads, the exception
     * message lists all of them joined by " / ".
     */
    private static Class<?> firstClass(String[] names) throws ClassNotFoundException {
        for (String name : names) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException keepLooking) { }
        }
        throw new ClassNotFoundException(String.join(" / ", names));
    }

    /**
     * Registers a dynamic proxy of the event's listener type (read from the field's generic type) that
     * forwards any call with a {@link CommandSourceStack} first argument to {@code handler}.
     */
    private static void listen(Class<?> events, String fieldName, Handler handler) throws Exception {
        // The field must be public and static, and its generic type must be parameterized with the
        // listener interface as its first type argument, otherwise the casts throw to install.
        Field f = events.getField(fieldName);
        Object event = f.get(null);
        Type generic = f.getGenericType();
        Class<?> listenerType = (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0];
        Object listener = Proxy.newProxyInstance(FtbChunksClaims.class.getClassLoader(), new Class<?>[]{listenerType},
                (proxy, method, args) -> {
            // equals and hashCode use the proxy's identity so the event's listener storage can
            // compare this listener. Any other call whose first argument is a CommandSourceStack
            // and that has at least two arguments passes args[1] to the handler as the chunk.
            // Handler failures are logged, not thrown into FTB Chunks' event dispatch.
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "TorleTra:" + fieldName;
                default:
                    if (args != null && args.length >= 2 && args[0] instanceof CommandSourceStack source) {
                        try {
                            handler.handle(source, args[1]);
                        } catch (Throwable t) {
                            TorleTra.LOGGER.warn("Quest Bridge FTB Chunks hook {} failed: {}", fieldName, t.toString());
                        }
                    }
                    return null;
            }
        });
        // The first public one-argument register method is used to attach the proxy.
        for (Method m : event.getClass().getMethods()) {
            if (m.getName().equals("register") && m.getParameterCount() == 1) {
                m.invoke(event, listener);
                return;
            }
        }
        throw new NoSuchMethodException(fieldName + ".register(listener)");
    }

    /**
     * Shorthand for a zero-argument callAny with a single candidate name.
     */
    private static Object call(Object target, String method) throws Exception {
        return callAny(target, new String[]{method});
    }

    /** Invokes the first public method with one of {@code methods}' names whose parameters accept {@code args}. */
    private static Object callAny(Object target, String[] methods, Object... args) throws Exception {
        for (String method : methods) {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    boolean ok = true;
                    Class<?>[] p = m.getParameterTypes();
                    for (int i = 0; i < p.length; i++) {
                        if (args[i] != null && !wrap(p[i]).isInstance(args[i])) ok = false;
                    }
                    if (ok) return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getSimpleName() + "." + String.join("/", methods));
    }

    /**
     * Maps only int, boolean and long to their wrapper classes; any other primitive comes back
     * unchanged, and isInstance on a primitive class is false for every argument.
     */
    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == boolean.class) return Boolean.class;
        if (c == long.class) return Long.class;
        return c;
    }
}
