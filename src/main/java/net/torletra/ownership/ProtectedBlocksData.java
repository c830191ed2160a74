/*
 * Persists block ownership per level as SavedData, in a map from a BlockPos packed to a long to
 * the owner's UUID and name. get loads or creates the instance from the level's data storage under
 * one name. protect and remove change the map and mark it dirty so that save writes it, and load
 * rebuilds the map from the "blocks" list.
 */
package net.torletra.ownership;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.torletra.component.OwnerData;

/** Owned blocks, keyed by {@code BlockPos.asLong()} → {@link OwnerData}. */
public class ProtectedBlocksData extends SavedData {

    private static final String NAME = "torletra_owned_blocks";

    /**
     * Primitive long keys avoid boxing. There is one entry per position, so protecting a position
     * again replaces its owner.
     */
    private final Long2ObjectOpenHashMap<OwnerData> blocks = new Long2ObjectOpenHashMap<>();

    public static ProtectedBlocksData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(ProtectedBlocksData::new, ProtectedBlocksData::load, null), NAME);
    }

    @Nullable
    public OwnerData owner(BlockPos pos) {
        return blocks.get(pos.asLong());
    }

    public void protect(BlockPos pos, OwnerData owner) {
        blocks.put(pos.asLong(), owner);
        setDirty();
    }

    @Nullable
    public OwnerData remove(BlockPos pos) {
        OwnerData removed = blocks.remove(pos.asLong());
        // The data is marked dirty only when an entry was actually removed, so removing an unowned
        // position does not force a save.
        if (removed != null) setDirty();
        return removed;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        blocks.long2ObjectEntrySet().forEach(e -> {
            CompoundTag one = new CompoundTag();
            // Each entry becomes a compound with the packed position, the UUID and the stored
            // name; load reads back the same three keys.
            one.putLong("pos", e.getLongKey());
            one.putUUID("id", e.getValue().id());
            one.putString("name", e.getValue().name());
            list.add(one);
        });
        tag.put("blocks", list);
        return tag;
    }

    private static ProtectedBlocksData load(CompoundTag tag, HolderLookup.Provider registries) {
        ProtectedBlocksData data = new ProtectedBlocksData();
        // getList with TAG_COMPOUND yields an empty list when the key is missing or holds another
        // type, so a blank tag loads as no owned blocks.
        for (Tag t : tag.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag one = (CompoundTag) t;
            data.blocks.put(one.getLong("pos"), new OwnerData(one.getUUID("id"), one.getString("name")));
        }
        return data;
    }
}
