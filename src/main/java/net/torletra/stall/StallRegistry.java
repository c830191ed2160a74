/*
 * Keeps a persisted map from a dimension-and-position key to a snapshot of each stall (dimension
 * id, position, owner name, priced listings), stored in overworld data storage. update rebuilds
 * one stall's entry from its block entity and replaces any earlier one, remove drops it, and all
 * returns an unmodifiable copy of the entries in insertion order. Items are saved by registry id
 * and resolved through the item registry on load.
 */
package net.torletra.stall;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-wide snapshot of every shop stall and its priced listings — the backing data
 * for the stall directory. Block entities push their state here on change, so the
 * directory never has to scan loaded chunks (unloaded stalls stay listed).
 */
public class StallRegistry extends SavedData {

    private static final String NAME = "torletra_stalls";

    /**
     * Count is the stack size at the time of the snapshot.
     */
    public record Listing(Item item, long price, int count) {
    }

    public record Entry(String dim, BlockPos pos, String owner, List<Listing> listings) {
    }

    private final Map<String, Entry> stalls = new LinkedHashMap<>();

    public static StallRegistry get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(new Factory<>(StallRegistry::new, StallRegistry::load, null), NAME);
    }

    private static String key(String dim, BlockPos pos) {
        // Example: "minecraft:overworld|" followed by the packed position long, so each block in
        // each dimension has at most one entry.
        return dim + "|" + pos.asLong();
    }

    /** Call after any stall change (stock, price, ownership). */
    public void update(ShopStallBlockEntity stall) {
        // Without a level there is no dimension to key the entry by.
        if (stall.getLevel() == null) {
            return;
        }
        String dim = stall.getLevel().dimension().location().toString();
        List<Listing> listings = new ArrayList<>();
        for (int i = 0; i < ShopStallBlockEntity.SLOTS; i++) {
            ItemStack s = stall.stock().getItem(i);
            // Goes through price(i), so stacks whose price was set for a different item are not
            // listed.
            long price = stall.price(i);
            if (!s.isEmpty() && price > 0) {
                listings.add(new Listing(s.getItem(), price, s.getCount()));
            }
        }
        // The position is copied with immutable() so a mutable BlockPos is not kept; replacing an
        // existing key leaves its place in the map's order unchanged.
        stalls.put(key(dim, stall.getBlockPos()), new Entry(dim, stall.getBlockPos().immutable(), stall.ownerName(), listings));
        setDirty();
    }

    public void remove(String dim, BlockPos pos) {
        // Only dirties the data when an entry was actually removed.
        if (stalls.remove(key(dim, pos)) != null) {
            setDirty();
        }
    }

    public List<Entry> all() {
        // Callers get an unmodifiable copy, so they cannot change the registry through it.
        return List.copyOf(stalls.values());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Entry e : stalls.values()) {
            CompoundTag c = new CompoundTag();
            c.putString("dim", e.dim());
            c.putLong("pos", e.pos().asLong());
            c.putString("owner", e.owner());
            ListTag ls = new ListTag();
            for (Listing l : e.listings()) {
                CompoundTag lc = new CompoundTag();
                lc.putString("item", BuiltInRegistries.ITEM.getKey(l.item()).toString());
                lc.putLong("price", l.price());
                lc.putInt("count", l.count());
                ls.add(lc);
            }
            c.put("listings", ls);
            list.add(c);
        }
        tag.put("stalls", list);
        return tag;
    }

    private static StallRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        StallRegistry r = new StallRegistry();
        for (Tag t : tag.getList("stalls", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            List<Listing> listings = new ArrayList<>();
            for (Tag lt : c.getList("listings", Tag.TAG_COMPOUND)) {
                CompoundTag lc = (CompoundTag) lt;
                ResourceLocation id = ResourceLocation.tryParse(lc.getString("item"));
                // Listings whose id no longer parses or is not registered are dropped rather than
                // loaded as another item.
                if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                    listings.add(new Listing(BuiltInRegistries.ITEM.get(id), lc.getLong("price"), lc.getInt("count")));
                }
            }
            BlockPos pos = BlockPos.of(c.getLong("pos"));
            // The key is rebuilt from the stored dimension and position, so it matches keys
            // produced later by update and remove.
            r.stalls.put(key(c.getString("dim"), pos), new Entry(c.getString("dim"), pos, c.getString("owner"), listings));
        }
        return r;
    }
}
