/*
 * Keeps each player's mailbox as world saved data, keyed by recipient UUID, where each letter
 * carries a send time, sender, note, held cents and an item. get returns the one instance stored
 * in the overworld's data storage, creating it if absent. send appends a letter and set replaces a
 * whole box; both call setDirty so save writes the change. load rebuilds the map from the "boxes"
 * compound, skipping keys that are not valid UUIDs and boxes that hold no letters.
 */
package net.torletra.mail;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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

/** Per-player mail boxes — money, money+item, or plain notes ride along. */
public class MailData extends SavedData {

    /**
     * Storage key for this data; with a different key, get would start from an empty store instead
     * of reading saved mail.
     */
    private static final String NAME = "torletra_mail";

    /**
     * cents is money still owed to the recipient and item is ItemStack.EMPTY for a money-only
     * letter.
     */
    public record Mail(long time, String from, String note, long cents, ItemStack item) { }

    /**
     * LinkedHashMap keeps recipients in first-mail order, which is also the order save writes
     * them.
     */
    private final Map<UUID, List<Mail>> boxes = new LinkedHashMap<>();

    public static MailData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(MailData::new, MailData::load, null), NAME);
    }

    public void send(UUID to, Mail mail) {
        boxes.computeIfAbsent(to, k -> new ArrayList<>()).add(mail);
        setDirty();
    }

    public List<Mail> of(UUID player) {
        // Returns an unmodifiable copy, so every change must go through send or set, which are the
        // methods that call setDirty.
        return List.copyOf(boxes.getOrDefault(player, List.of()));
    }

    /** {@code {letters, total escrowed cents}} across every recipient. */
    public long[] totals() {
        // Sums in long across all boxes. Example: one box with letters of 500 and 0 cents and
        // another with one of 250 cents gives {3, 750}.
        long n = 0, cents = 0;
        for (List<Mail> l : boxes.values()) {
            n += l.size();
            for (Mail m : l) cents += m.cents();
        }
        return new long[] {n, cents};
    }

    /** Replace a box outright; an empty list removes it. */
    public void set(UUID player, List<Mail> left) {
        // Dropping the key instead of keeping an empty list means save writes no empty box.
        if (left.isEmpty()) boxes.remove(player);
        else boxes.put(player, new ArrayList<>(left));
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        boxes.forEach((id, list) -> {
            ListTag l = new ListTag();
            for (Mail m : list) {
                CompoundTag c = new CompoundTag();
                c.putLong("t", m.time());
                c.putString("from", m.from());
                c.putString("note", m.note());
                c.putLong("cents", m.cents());
                // Empty stacks get no "item" key, and load reads a missing key back as
                // ItemStack.EMPTY.
                if (!m.item().isEmpty()) c.put("item", m.item().save(registries));
                l.add(c);
            }
            all.put(id.toString(), l);
        });
        tag.put("boxes", all);
        return tag;
    }

    private static MailData load(CompoundTag tag, HolderLookup.Provider registries) {
        MailData d = new MailData();
        CompoundTag all = tag.getCompound("boxes");
        for (String k : all.getAllKeys()) {
            UUID id;
            // A key that is not a UUID is skipped along with all its letters.
            try { id = UUID.fromString(k); } catch (IllegalArgumentException e) { continue; }
            List<Mail> list = new ArrayList<>();
            for (Tag t : all.getList(k, Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) t;
                ItemStack item = c.contains("item")
                        ? ItemStack.parseOptional(registries, c.getCompound("item")) : ItemStack.EMPTY;
                list.add(new Mail(c.getLong("t"), c.getString("from"), c.getString("note"),
                        c.getLong("cents"), item));
            }
            if (!list.isEmpty()) d.boxes.put(id, list);
        }
        return d;
    }
}
