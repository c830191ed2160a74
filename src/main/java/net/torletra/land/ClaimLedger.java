package net.torletra.land;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Every chunk TorleTra tracks as held, mapped to the provider that holds it
 * and the land it belongs to. Persisted with the overworld's saved data.
 */
public class ClaimLedger extends SavedData {
    /**
     * Name of the saved-data file. Changing it leaves existing ledgers unread.
     */
    private static final String NAME = "torletra_claim_ledger";

    /** One row: the chunk, who runs it, and which land it belongs to. */
    public record Entry(String dim, int x, int z, String provider, String landKey) {
        String key() {
            return keyOf(dim, x, z);
        }
    }

    /**
     * Keyed by keyOf, so each chunk has at most one row, and put replaces any earlier owner.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    public static ClaimLedger get(MinecraftServer server) {
        // Always stored with the overworld, so one ledger covers every dimension. The dimension is
        // part of each key.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ClaimLedger::new, ClaimLedger::load, null), NAME);
    }

    static String keyOf(String dim, int x, int z) {
        // For example, dim "minecraft:overworld", x 3, z -7 gives "minecraft:overworld|3|-7".
        return dim + "|" + x + "|" + z;
    }

    @Nullable
    public Entry get(String dim, int x, int z) {
        return entries.get(keyOf(dim, x, z));
    }

    public void put(Entry e) {
        entries.put(e.key(), e);
        // Marks the data dirty so the change is written on the next save.
        setDirty();
    }

    /** Removes and returns a row (null if it wasn't tracked). */
    @Nullable
    public Entry remove(String dim, int x, int z) {
        Entry e = entries.remove(keyOf(dim, x, z));
        // Only a real removal marks the data dirty.
        if (e != null) setDirty();
        return e;
    }

    /** How many tracked chunks belong to a land. */
    public int countFor(String landKey) {
        int n = 0;
        // These lookups scan every row, so their cost grows with the total number of tracked
        // chunks.
        for (Entry e : entries.values()) if (e.landKey.equals(landKey)) n++;
        return n;
    }

    /** Every tracked chunk for a land. */
    public List<Entry> chunksOf(String landKey) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries.values()) if (e.landKey.equals(landKey)) out.add(e);
        return out;
    }

    /** Every tracked chunk held through a given provider. */
    public List<Entry> byProvider(String provider) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries.values()) if (e.provider.equals(provider)) out.add(e);
        return out;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Entry e : entries.values()) {
            CompoundTag c = new CompoundTag();
            c.putString("dim", e.dim);
            c.putInt("x", e.x);
            c.putInt("z", e.z);
            c.putString("provider", e.provider);
            c.putString("land", e.landKey);
            list.add(c);
        }
        tag.put("chunks", list);
        return tag;
    }

    private static ClaimLedger load(CompoundTag tag, HolderLookup.Provider registries) {
        ClaimLedger l = new ClaimLedger();
        // A missing "chunks" list loads as an empty ledger.
        for (Tag t : tag.getList("chunks", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            Entry e = new Entry(c.getString("dim"), c.getInt("x"), c.getInt("z"),
                    c.getString("provider"), c.getString("land"));
            // If the saved list repeats a chunk, the last row wins.
            l.entries.put(e.key(), e);
        }
        return l;
    }
}
