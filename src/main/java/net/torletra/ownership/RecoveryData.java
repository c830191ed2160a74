/*
 * Holds confiscated stacks per owner UUID until they are taken back. They are stored in the
 * overworld's data storage, so the whole server shares one crate map. add appends a stack and
 * marks the data dirty, count reports how many stacks wait, and takeAll removes and returns an
 * owner's whole list. save and load convert the map to and from an "owners" list of compounds.
 */
package net.torletra.ownership;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Crate-recovery: confiscated items waiting for their owner, kept in
 * overworld saved data.
 */
public class RecoveryData extends SavedData {

    private static final String NAME = "torletra_recovery";

    /**
     * Each list keeps stacks in the order they were confiscated; the stack objects are stored as
     * given.
     */
    private final Map<UUID, List<ItemStack>> pending = new HashMap<>();

    public static RecoveryData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(RecoveryData::new, RecoveryData::load, null), NAME);
    }

    public void add(UUID owner, ItemStack stack) {
        // The owner's list is created on their first confiscation.
        pending.computeIfAbsent(owner, id -> new ArrayList<>()).add(stack);
        setDirty();
    }

    public int count(UUID owner) {
        List<ItemStack> list = pending.get(owner);
        return list == null ? 0 : list.size();
    }

    /** Drains {@code owner}'s crate, returning the stacks for immediate hand-back. */
    public List<ItemStack> takeAll(UUID owner) {
        List<ItemStack> list = pending.remove(owner);
        if (list != null) setDirty();
        // Gives back the removed list itself, or an immutable empty list when nothing is pending,
        // so callers must not add to the result.
        return list == null ? List.of() : list;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag owners = new ListTag();
        pending.forEach((id, stacks) -> {
            CompoundTag one = new CompoundTag();
            one.putUUID("owner", id);
            ListTag items = new ListTag();
            for (ItemStack s : stacks) {
                // Empty stacks are left out, since ItemStack.save cannot encode an empty stack.
                if (!s.isEmpty()) items.add(s.save(registries));
            }
            one.put("items", items);
            owners.add(one);
        });
        tag.put("owners", owners);
        return tag;
    }

    private static RecoveryData load(CompoundTag tag, HolderLookup.Provider registries) {
        RecoveryData data = new RecoveryData();
        for (Tag t : tag.getList("owners", Tag.TAG_COMPOUND)) {
            CompoundTag one = (CompoundTag) t;
            List<ItemStack> stacks = new ArrayList<>();
            for (Tag it : one.getList("items", Tag.TAG_COMPOUND)) {
                // Stacks that fail to parse, for example because their item is no longer
                // registered, are skipped.
                ItemStack.parse(registries, it).ifPresent(stacks::add);
            }
            // Owners with no parsable stacks get no entry, so count returns 0 for them and takeAll
            // returns the empty list.
            if (!stacks.isEmpty()) data.pending.put(one.getUUID("owner"), stacks);
        }
        return data;
    }
}
