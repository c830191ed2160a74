/*
 * Persists, as one saved-data record named torletra_claims, which owner holds each chunk in each
 * dimension, whom each owner trusts and at what level, and each owner's flag overrides. Chunks are
 * keyed by dimension id string, then by ChunkPos.toLong(). Trust comes from two maps: a plain set
 * read as BUILD, and a level map that trustOf consults first. Mutators mark the data dirty so
 * save() writes all four maps as NBT lists, and load() rebuilds them, dropping trust-level and
 * flag rows that fail to parse.
 */
package net.torletra.claims;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.torletra.component.OwnerData;
import net.torletra.config.TorleTraConfig;

/**
 * Quest Bridge's internal claim store: chunk owners per dimension, trust
 * between players and per-owner protection flags.
 */
public class ClaimData extends SavedData {
    private static final String NAME = "torletra_claims";

    /**
     * Declaration order is meaningful: ClaimService.canAct compares ordinals, so MANAGE also
     * satisfies BUILD and ACCESS. Levels are saved by name(), so renaming a constant makes older
     * rows fail to load.
     */
    public enum Trust { ACCESS, BUILD, MANAGE }

    /** Per-claim protections an owner can toggle. Explosions fall back to the
     *  global config; the rest use their own default. */
    public enum Flag {
        EXPLOSIONS(false),
        MOB_GRIEFING(false),
        HOSTILE_SPAWNS(true),
        PVP(true),
        PUBLIC_DOORS(false),
        FIRE_SPREAD(false);

        /**
         * Used by flag() only when the owner has no explicit setting. For EXPLOSIONS, flag() reads
         * the config first, so this value is not reached.
         */
        public final boolean byDefault;
        Flag(boolean byDefault) { this.byDefault = byDefault; }
        /**
         * Lower-cased with Locale.ROOT so the result does not depend on the server locale, e.g.
         * PUBLIC_DOORS gives "public_doors".
         */
        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /** dimension -> chunk long key -> owner */
    private final Map<String, Long2ObjectOpenHashMap<OwnerData>> claims = new HashMap<>();
    /** plain trust, counted as BUILD */
    private final Map<UUID, Set<UUID>> trust = new HashMap<>();
    /** full trust levels: owner -> (player -> level) */
    private final Map<UUID, Map<UUID, Trust>> levels = new HashMap<>();
    /** owner -> (flag -> enabled) */
    private final Map<UUID, Map<Flag, Boolean>> flags = new HashMap<>();

    /**
     * An explicit owner setting wins. Otherwise EXPLOSIONS is the inverse of the global config:
     * with CLAIMS_BLOCK_EXPLOSIONS true, it returns false. Every other flag returns its byDefault,
     * e.g. an owner who never touched PVP gets true.
     */
    public boolean flag(UUID owner, Flag f) {
        Map<Flag, Boolean> m = flags.get(owner);
        Boolean v = m == null ? null : m.get(f);
        if (v != null) return v;
        // fall back to the global config
        if (f == Flag.EXPLOSIONS) return !TorleTraConfig.CLAIMS_BLOCK_EXPLOSIONS.get();
        return f.byDefault;
    }

    public void setFlag(UUID owner, Flag f, boolean on) {
        // Each owner gets an EnumMap on first use, and a later call for the same flag overwrites
        // the earlier value.
        flags.computeIfAbsent(owner, k -> new EnumMap<>(Flag.class)).put(f, on);
        setDirty();
    }

    /** The trust level a player holds on `owner`'s claims, or null. */
    @Nullable
    public Trust trustOf(UUID owner, UUID player) {
        // A level entry takes precedence even if the player also sits in the plain set.
        Map<UUID, Trust> m = levels.get(owner);
        if (m != null && m.containsKey(player)) return m.get(player);
        // plain-trusted players count as BUILD
        return isTrusted(owner, player) ? Trust.BUILD : null;
    }

    public void setTrust(UUID owner, UUID player, @Nullable Trust t) {
        // drop any plain trust so the level map alone decides
        Set<UUID> s = trust.computeIfAbsent(owner, k -> new HashSet<>());
        s.remove(player);
        Map<UUID, Trust> m = levels.computeIfAbsent(owner, k -> new HashMap<>());
        // Passing null, combined with the removal above, leaves the player with no trust at all.
        if (t == null) m.remove(player); else m.put(player, t);
        setDirty();
    }

    /**
     * Returns a new map, so callers can change it without touching the store. Plain entries go in
     * first and putAll then overwrites them, so a player with both kinds shows their level entry.
     */
    public Map<UUID, Trust> trustedBy(UUID owner) {
        Map<UUID, Trust> out = new LinkedHashMap<>();
        Set<UUID> s = trust.get(owner);
        if (s != null) for (UUID u : s) out.put(u, Trust.BUILD);
        Map<UUID, Trust> m = levels.get(owner);
        if (m != null) out.putAll(m);
        return out;
    }

    /** True if `owner` holds the claim containing `chunk`. */
    public boolean claimedBy(String dimension, long chunk, UUID owner) {
        Long2ObjectOpenHashMap<OwnerData> m = claims.get(dimension);
        OwnerData o = m == null ? null : m.get(chunk);
        return o != null && o.isOwner(owner);
    }

    public static ClaimData get(MinecraftServer server) {
        // Anchor on the overworld so all dimensions share one store.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(ClaimData::new, ClaimData::load, null), NAME);
    }

    @Nullable public OwnerData owner(String dimension, ChunkPos chunk) {
        Long2ObjectOpenHashMap<OwnerData> m = claims.get(dimension);
        return m == null ? null : m.get(chunk.toLong());
    }

    public void claim(String dimension, ChunkPos chunk, OwnerData owner) {
        // Replaces any existing owner without checking; ClaimService.buy checks ownership before
        // calling this.
        claims.computeIfAbsent(dimension, k -> new Long2ObjectOpenHashMap<>()).put(chunk.toLong(), owner);
        setDirty();
    }

    public void unclaim(String dimension, ChunkPos chunk) {
        Long2ObjectOpenHashMap<OwnerData> m = claims.get(dimension);
        // The data is marked dirty only when a claim was actually removed, so unclaiming free land
        // writes nothing.
        if (m != null && m.remove(chunk.toLong()) != null) setDirty();
    }

    /** Snapshot of every claim (dimension + chunk + owner). */
    public List<Map.Entry<String, Map.Entry<ChunkPos, OwnerData>>> allClaims() {
        List<Map.Entry<String, Map.Entry<ChunkPos, OwnerData>>> out = new ArrayList<>();
        // Builds a fresh list, turning each long key back into a ChunkPos.
        claims.forEach((dim, m) -> m.long2ObjectEntrySet().forEach(e ->
                out.add(Map.entry(dim, Map.entry(new ChunkPos(e.getLongKey()), e.getValue())))));
        return out;
    }

    /** How many chunks `owner` has claimed (for the per-player claim limit). */
    public int countFor(UUID owner) {
        int n = 0;
        // Scans every claim in every dimension, so the cost grows with the total number of claims
        // on the server.
        for (Long2ObjectOpenHashMap<OwnerData> m : claims.values())
            for (OwnerData o : m.values()) if (o.isOwner(owner)) n++;
        return n;
    }

    /** Human-readable coordinates + dimension of every claim `owner` holds. */
    public List<String> describeClaims(UUID owner) {
        List<String> out = new ArrayList<>();
        claims.forEach((dim, m) -> m.long2ObjectEntrySet().forEach(e -> {
            if (e.getValue().isOwner(owner)) {
                ChunkPos c = new ChunkPos(e.getLongKey());
                // For chunk x=2, z=-1 in the overworld this gives "minecraft:overworld [2, -1]
                // (blocks 32, -16)", since the minimum block coordinate is the chunk coordinate
                // times 16.
                out.add(dim + " [" + c.x + ", " + c.z + "] (blocks "
                        + c.getMinBlockX() + ", " + c.getMinBlockZ() + ")");
            }
        }));
        return out;
    }

    public boolean isTrusted(UUID owner, UUID player) {
        Set<UUID> s = trust.get(owner);
        return s != null && s.contains(player);
    }

    public boolean setTrusted(UUID owner, UUID player, boolean trusted) {
        Set<UUID> s = trust.computeIfAbsent(owner, k -> new HashSet<>());
        // Set.add and Set.remove report whether the set changed, so a repeated call returns false
        // and leaves the data clean. Entries in the level map are untouched, so trustOf still
        // prefers them.
        boolean changed = trusted ? s.add(player) : s.remove(player);
        if (changed) setDirty();
        return changed;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // One compound per claimed chunk, holding the owner's name alongside the UUID so OwnerData
        // can be rebuilt without a profile lookup.
        ListTag list = new ListTag();
        claims.forEach((dim, m) -> m.long2ObjectEntrySet().forEach(e -> {
            CompoundTag c = new CompoundTag();
            c.putString("dim", dim);
            c.putLong("chunk", e.getLongKey());
            c.putUUID("id", e.getValue().id());
            c.putString("name", e.getValue().name());
            list.add(c);
        }));
        tag.put("claims", list);

        ListTag trustList = new ListTag();
        trust.forEach((owner, set) -> {
            CompoundTag c = new CompoundTag();
            c.putUUID("owner", owner);
            ListTag members = new ListTag();
            // Each UUID is stored as an int-array tag, which load() reads back with TAG_INT_ARRAY.
            for (UUID u : set) members.add(NbtUtils.createUUID(u));
            c.put("trusted", members);
            trustList.add(c);
        });
        tag.put("trust", trustList);

        ListTag lv = new ListTag();
        levels.forEach((owner, m) -> m.forEach((who, t) -> {
            CompoundTag c = new CompoundTag();
            c.putUUID("owner", owner);
            c.putUUID("player", who);
            // Stored by constant name; load() maps it back with valueOf.
            c.putString("level", t.name());
            lv.add(c);
        }));
        tag.put("trustLevels", lv);

        ListTag fl = new ListTag();
        flags.forEach((owner, m) -> m.forEach((f, on) -> {
            CompoundTag c = new CompoundTag();
            c.putUUID("owner", owner);
            c.putString("flag", f.name());
            c.putBoolean("on", on);
            fl.add(c);
        }));
        tag.put("flags", fl);
        return tag;
    }

    private static ClaimData load(CompoundTag tag, HolderLookup.Provider registries) {
        ClaimData data = new ClaimData();
        // getList returns an empty list if the key is missing or holds another type.
        for (Tag t : tag.getList("claims", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            data.claims.computeIfAbsent(c.getString("dim"), k -> new Long2ObjectOpenHashMap<>())
                    .put(c.getLong("chunk"), new OwnerData(c.getUUID("id"), c.getString("name")));
        }
        for (Tag t : tag.getList("trust", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            Set<UUID> set = new HashSet<>();
            // NbtUtils.createUUID writes int-array tags.
            for (Tag u : c.getList("trusted", Tag.TAG_INT_ARRAY))
                set.add(NbtUtils.loadUUID(u));
            // An owner whose "trusted" list is missing or mistyped loads with an empty set.
            data.trust.put(c.getUUID("owner"), set);
        }
        for (Tag t : tag.getList("trustLevels", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            // Trust.valueOf throws for an unknown name; the catch drops only that row, so one bad
            // entry does not stop the rest from loading.
            try {
                data.levels.computeIfAbsent(c.getUUID("owner"), k -> new HashMap<>())
                        .put(c.getUUID("player"), Trust.valueOf(c.getString("level")));
            } catch (Exception ignored) {}
        }
        for (Tag t : tag.getList("flags", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            try {
                // Unknown flag names are dropped the same way.
                data.flags.computeIfAbsent(c.getUUID("owner"), k -> new EnumMap<>(Flag.class))
                        .put(Flag.valueOf(c.getString("flag")), c.getBoolean("on"));
            } catch (Exception ignored) {}
        }
        return data;
    }
}
