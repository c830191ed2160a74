// Stand-in for Minecraft: console lines that move the player and make the world act as the game would (teleport, walk,
// set a block, an explosion, a piston push, a mob spawn) and claim chunks through the stand-in claim mods.
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.claims.ServerClaimsManager;

/**
 * tp x y z; walk x z (a quarter block a tick along the ground, ticking, so claim borders are crossed as on foot);
 * setblock x y z block; explode x y z [power] [entity] (an entity other than a player asks the mob-griefing event,
 * as a creeper does); piston x y z [dir]; spawn type x y z [spawn type, default natural];
 * opac claim|unclaim and ftbchunks claim|unclaim for the chunk the player stands in.
 */
final class StandInWorldLines {
    static final List<String> WORDS = List.of("tp", "walk", "setblock", "explode", "piston", "spawn", "opac", "ftbchunks");

    private final ServerLevel level;
    private final Supplier<ServerPlayer> me;
    private final Consumer<String> out;
    private final Function<String, Entity> entity;
    private final Consumer<Entity> moved;
    private final Runnable tick;

    StandInWorldLines(ServerLevel level, Supplier<ServerPlayer> me, Consumer<String> out, Function<String, Entity> entity,
                      Consumer<Entity> moved, Runnable tick) {
        this.level = level;
        this.me = me;
        this.out = out;
        this.entity = entity;
        this.moved = moved;
        this.tick = tick;
    }

    /** Runs the line; true when it ticked by itself. */
    boolean run(String[] a) {
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "tp" -> {
                ServerPlayer p = me.get();
                p.teleportTo(d(a, 1), d(a, 2), d(a, 3));
                moved.accept(p);
                out.accept("Moved " + p.getScoreboardName() + " to " + p.blockPosition().toShortString());
            }
            case "walk" -> {
                walk(me.get(), d(a, 1), d(a, 2));
                return true;
            }
            case "setblock" -> {
                BlockPos pos = pos(a, 1);
                Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(arg(a, 4, "block")));
                if (b == Blocks.AIR && !a[4].endsWith("air")) throw new StandInLauncher.ConsoleError("Unknown block " + a[4]);
                level.setBlock(pos, b.defaultBlockState(), Level.UPDATE_ALL);
                out.accept("Set " + pos.toShortString() + " to " + a[4] + "; it is now " + id(level.getBlockState(pos)));
            }
            case "explode" -> explode(pos(a, 1), a.length > 4 ? Float.parseFloat(a[4]) : 4f,
                    a.length > 5 ? entity.apply(a[5]) : null);
            case "piston" -> piston(pos(a, 1), a.length > 4 ? Direction.byName(a[4].toLowerCase(Locale.ROOT)) : null);
            case "spawn" -> spawn(arg(a, 1, "entity type"), d(a, 2), d(a, 3), d(a, 4),
                    a.length > 5 ? MobSpawnType.valueOf(a[5].toUpperCase(Locale.ROOT)) : MobSpawnType.NATURAL);
            case "opac" -> opac(me.get(), arg(a, 1, "claim|unclaim"));
            case "ftbchunks" -> ftb(me.get(), arg(a, 1, "claim|unclaim"));
            default -> throw new StandInLauncher.ConsoleError("Unknown line " + a[0]);
        }
        return false;
    }

    private void walk(ServerPlayer p, double x, double z) {
        int ticks = 0;
        while (ticks < 4000) {
            double dx = x - p.getX(), dz = z - p.getZ(), dist = Math.sqrt(dx * dx + dz * dz);
            double step = Math.min(0.25, dist);
            double nx = dist == 0 ? x : p.getX() + dx / dist * step, nz = dist == 0 ? z : p.getZ() + dz / dist * step;
            // Each step is a teleport onto the motion-blocking surface of the new column. There is
            // no collision, falling or step-height limit, as there would be with real player
            // movement.
            p.teleportTo(nx, level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(nx), (int) Math.floor(nz)), nz);
            moved.accept(p);
            tick.run();
            ticks++;
            if (dist <= 0.25) break;
        }
        out.accept(p.getScoreboardName() + " walked to " + p.blockPosition().toShortString() + " in " + ticks + " ticks");
    }

    /** The blocks within the power's radius that can be blown up, and the entities within twice that. */
    private void explode(BlockPos at, float power, Entity by) {
        List<BlockPos> blocks = new ArrayList<>();
        boolean keep = false;
        if (by != null && !(by instanceof Player)) {
            keep = !NeoForge.EVENT_BUS.post(new EntityMobGriefingEvent(by, true)).canGrief();
        }
        // Blocks are chosen geometrically: every breakable, non-air block within a sphere of
        // radius power whose explosion resistance is below 1200. Vanilla explosions instead cast
        // rays whose strength falls with distance, blast resistance and a random factor, so
        // ordinary blocks near the edge or behind sturdy ones can survive there.
        int r = (int) Math.ceil(power);
        for (int i = 0; !keep && i < (2 * r + 1) * (2 * r + 1) * (2 * r + 1); i++) {
            BlockPos p = at.offset(i % (2 * r + 1) - r, i / (2 * r + 1) % (2 * r + 1) - r, i / ((2 * r + 1) * (2 * r + 1)) - r);
            BlockState s = level.getBlockState(p);
            if (p.distSqr(at) > power * power || s.isAir() || s.getDestroySpeed(level, p) < 0
                    || s.getBlock().getExplosionResistance() >= 1200f) continue;
            blocks.add(p);
        }
        List<Entity> entities = level.getEntities(by, new AABB(at).inflate(power * 2));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, blocks, entities));
        // Blocks are removed without drops, and the entities caught are only counted: none is
        // damaged or knocked back. A vanilla explosion hurts and pushes nearby entities.
        for (BlockPos p : blocks) level.destroyBlock(p, false);
        out.accept("Explosion at " + at.toShortString() + (by == null ? "" : " by " + by.getName().getString())
                + (keep ? " (mob griefing is off here)" : "") + ": " + blocks.size() + " blocks destroyed, "
                + entities.size() + " entities caught");
    }

    private void piston(BlockPos pos, Direction dir) {
        BlockState state = level.getBlockState(pos);
        if (dir == null) {
            if (!(state.getBlock() instanceof PistonBaseBlock)) throw new StandInLauncher.ConsoleError("No piston at " + pos.toShortString() + " (give a direction)");
            dir = state.getValue(PistonBaseBlock.FACING);
        }
        PistonStructureResolver helper = new PistonStructureResolver(level, pos, dir, true);
        if (NeoForge.EVENT_BUS.post(new PistonEvent.Pre(level, pos, state, helper)).isCanceled()) {
            out.accept("The piston at " + pos.toShortString() + " was stopped");
            return;
        }
        if (!helper.resolve()) {
            out.accept("The piston at " + pos.toShortString() + " is blocked");
            return;
        }
        // The blocks move to their new places at once, and no piston head is placed; only the
        // base's EXTENDED property is set. A vanilla piston moves blocks as moving-piston block
        // entities over a few ticks and puts a head block in front of itself.
        for (BlockPos p : helper.getToDestroy()) level.destroyBlock(p, false);
        List<BlockPos> push = helper.getToPush();
        for (int i = push.size() - 1; i >= 0; i--) {
            BlockPos p = push.get(i);
            level.setBlock(p.relative(dir), level.getBlockState(p), Level.UPDATE_ALL);
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Level.UPDATE_ALL);
        }
        if (state.getBlock() instanceof PistonBaseBlock) level.setBlock(pos, state.setValue(PistonBaseBlock.EXTENDED, true), Level.UPDATE_ALL);
        out.accept("The piston at " + pos.toShortString() + " pushed " + push.size() + " blocks " + dir.getName()
                + (helper.getToDestroy().isEmpty() ? "" : " and broke " + helper.getToDestroy().size()));
    }

    private void spawn(String type, double x, double y, double z, MobSpawnType how) {
        ResourceLocation id = ResourceLocation.parse(type);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) throw new StandInLauncher.ConsoleError("Unknown entity type " + id);
        EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.get(id);
        Entity e = t.create(level);
        if (e == null) throw new StandInLauncher.ConsoleError(id + " can't be spawned");
        e.moveTo(x, y, z, 0f, 0f);
        if (e instanceof Mob m && NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(m, level, x, y, z, how)).isSpawnCancelled()) {
            out.accept("The " + how.name().toLowerCase(Locale.ROOT) + " spawn of " + id + " at " + e.blockPosition().toShortString() + " was stopped");
            return;
        }
        boolean added = level.addFreshEntity(e);
        out.accept(added ? "Spawned " + id + " #" + e.getId() + " at " + e.blockPosition().toShortString() : "The spawn of " + id + " was refused");
    }

    private void opac(ServerPlayer p, String what) {
        if (!ModList.get().isLoaded("openpartiesandclaims")) throw new StandInLauncher.ConsoleError("Open Parties and Claims is not loaded (standin.mods)");
        ServerClaimsManager claims = (ServerClaimsManager) OpenPACServerAPI.get(p.server).getServerClaimsManager();
        ChunkPos c = p.chunkPosition();
        ResourceLocation dim = p.level().dimension().location();
        Component refused = switch (what) {
            case "claim" -> claims.tryToClaim(dim, p.getUUID(), p.getScoreboardName(), c.x, c.z);
            case "unclaim" -> claims.tryToUnclaim(dim, p.getUUID(), c.x, c.z);
            default -> throw new StandInLauncher.ConsoleError("opac claim|unclaim");
        };
        out.accept(refused == null ? "Open Parties and Claims: " + what + "ed chunk " + c.x + ", " + c.z
                : "Open Parties and Claims refused: " + refused.getString());
    }

    private void ftb(ServerPlayer p, String what) {
        if (!ModList.get().isLoaded("ftbchunks")) throw new StandInLauncher.ConsoleError("FTB Chunks is not loaded (standin.mods)");
        ChunkPos c = p.chunkPosition();
        boolean ok = switch (what) {
            case "claim" -> ClaimedChunkManager.claim(p, c);
            case "unclaim" -> ClaimedChunkManager.unclaim(p, c);
            default -> throw new StandInLauncher.ConsoleError("ftbchunks claim|unclaim");
        };
        out.accept("FTB Chunks: " + (ok ? what + "ed chunk " + c.x + ", " + c.z : "could not " + what + " chunk " + c.x + ", " + c.z));
    }

    private static String id(BlockState s) {
        return BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString();
    }

    private static String arg(String[] a, int i, String what) {
        if (a.length <= i) throw new StandInLauncher.ConsoleError("Missing " + what);
        return a[i];
    }

    private static double d(String[] a, int i) {
        return Double.parseDouble(arg(a, i, "coordinate"));
    }

    private static BlockPos pos(String[] a, int i) {
        return BlockPos.containing(d(a, i), d(a, i + 1), d(a, i + 2));
    }
}
