/*
 * Keeps each player's JUNK or LOCKED mark per item in saved world data held in the overworld's
 * storage, and pushes that player's marks to their client after every change. get returns the one
 * shared instance, and the static helpers read or edit its per-player maps through it. set edits
 * the map, flags it for saving, then calls sync. save writes each player as two lists of item
 * registry ids, and load rebuilds the maps from them. The reads in of and sync catch any failure
 * and then report no mark or empty sets.
 */
package net.torletra.wallet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;
import net.torletra.network.payload.SellMarksPayload;

/**
 * Server-side, per-player, persistent item marks, saved in the overworld's
 * data storage and keyed by player UUID. Two kinds: JUNK and LOCKED.
 * An item carries at most one mark per player.
 */
public class SellMarks extends SavedData {

    private static final String NAME = "torletra_sell_marks";

    public enum Mark { JUNK, LOCKED }

    /**
     * Each item maps to one mark, so marking a JUNK item LOCKED replaces the old mark. set and
     * load fill these maps as LinkedHashMaps, so items keep the order they were added in.
     */
    private final Map<UUID, Map<Item, Mark>> marks = new HashMap<>();

    public static SellMarks get(MinecraftServer server) {
        // On the first call this builds the instance through load if saved data exists, or through
        // the empty constructor if not. Later calls return that same instance.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(SellMarks::new, SellMarks::load, null), NAME);
    }

    /** This player's mark on an item, or null. */
    public static Mark of(ServerPlayer player, Item item) {
        // Any Throwable, including one from get, gives null, which callers treat as unmarked.
        try {
            return get(player.server).marks.getOrDefault(player.getUUID(), Map.of()).get(item);
        } catch (Throwable t) {
            return null;
        }
    }

    /** True if this player has the item marked LOCKED. */
    public static boolean locked(ServerPlayer player, Item item) {
        return of(player, item) == Mark.LOCKED;
    }

    /** Set (or, with a null mark, clear) a player's mark on an item. */
    public static void set(ServerPlayer player, Item item, Mark mark) {
        SellMarks d = get(player.server);
        // Clearing a mark still creates an empty map for the player. save writes it as two empty
        // lists, and load drops it.
        Map<Item, Mark> mine = d.marks.computeIfAbsent(player.getUUID(), k -> new LinkedHashMap<>());
        if (mark == null) mine.remove(item);
        else if (mine.size() < SellMarksPayload.MAX || mine.containsKey(item)) mine.put(item, mark);
        d.setDirty();
        sync(player);
    }

    /** Items this player currently marks JUNK. */
    public static List<Item> junk(ServerPlayer player) {
        List<Item> out = new ArrayList<>();
        get(player.server).marks.getOrDefault(player.getUUID(), Map.of())
                .forEach((i, m) -> { if (m == Mark.JUNK) out.add(i); });
        return out;
    }

    /** Push this player's full mark set to the client. */
    public static void sync(ServerPlayer player) {
        List<Item> junk = new ArrayList<>();
        List<Item> locked = new ArrayList<>();
        try {  // a failure here just leaves the sent sets empty
            get(player.server).marks.getOrDefault(player.getUUID(), Map.of())
                    .forEach((i, m) -> (m == Mark.JUNK ? junk : locked).add(i));
        } catch (Throwable ignored) {}
        PacketDistributor.sendToPlayer(player, new SellMarksPayload(junk, locked));
    }

    // --- persistence ---

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag players = new CompoundTag();
        marks.forEach((uuid, m) -> {
            CompoundTag p = new CompoundTag();
            ListTag junk = new ListTag();
            ListTag locked = new ListTag();
            m.forEach((item, mark) -> (mark == Mark.JUNK ? junk : locked)
                    .add(StringTag.valueOf(BuiltInRegistries.ITEM.getKey(item).toString())));
            p.put("junk", junk);
            p.put("locked", locked);
            players.put(uuid.toString(), p);
        });
        tag.put("players", players);
        return tag;
    }

    private static SellMarks load(CompoundTag tag, HolderLookup.Provider registries) {
        SellMarks d = new SellMarks();
        CompoundTag players = tag.getCompound("players");
        for (String k : players.getAllKeys()) {
            UUID uuid;
            // Keys that do not parse as a UUID are skipped, not treated as an error.
            try { uuid = UUID.fromString(k); } catch (IllegalArgumentException e) { continue; }
            CompoundTag p = players.getCompound(k);
            Map<Item, Mark> m = new LinkedHashMap<>();
            read(p.getList("junk", Tag.TAG_STRING), Mark.JUNK, m);
            // locked is read after junk, so an item found in both lists ends up LOCKED.
            read(p.getList("locked", Tag.TAG_STRING), Mark.LOCKED, m);
            if (!m.isEmpty()) d.marks.put(uuid, m);
        }
        return d;
    }

    private static void read(ListTag list, Mark mark, Map<Item, Mark> into) {
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
            // Ids that do not parse or are no longer registered are dropped silently.
            if (id != null && BuiltInRegistries.ITEM.containsKey(id))
                into.put(BuiltInRegistries.ITEM.get(id), mark);
        }
    }
}
